/*
 * Runs a settings screen with two rows, app theme and font size, each opening a bottom-sheet list
 * through DisplayUtils with one shared click listener. The listener gets the string resource id of
 * the chosen label and routes it by that id. A font-size pick is saved through SharedPrefsHelper
 * and applied to the four text views in place. A theme pick is saved and the activity is
 * recreated, so onCreate reads it back and sets the style before inflation. On each creation the
 * stored values are read again to set the text size and fill both description rows.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class OptionsActivity : AppCompatActivity() {

    /**
     * Built lazily once and shared by both bottom sheets, so the branch taken depends only on
     * which label id comes back. An id outside both groups only shows the toast.
     */
    private val settingItemClickListener: SettingBottomSheetDialogFragment.BottomSheetItemClickListener by lazy {
        object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
            override fun onItemClick(idItem: Int) {
                // Every pick, of either kind, first shows its label as a toast.
                Toast.makeText(this@OptionsActivity, getString(idItem), Toast.LENGTH_SHORT).show()
                when (idItem) {
                    R.string.font_size_100, R.string.font_size_125, R.string.font_size_150 -> {
                        // The row text is set here because a font-size change does not recreate
                        // the activity, unlike a theme change.
                        findViewById<AppCompatTextView>(R.id.descFontSize).setText(idItem)
                        handleFontSizeSettingsSelection(idItem)
                    }
                    R.string.app_theme_follow_system, R.string.app_theme_light, R.string.app_theme_dark -> {
                        handleAppThemeSelection(idItem)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps only the night-mode bits of uiMode, which are compared with UI_MODE_NIGHT_YES
        // below.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it. A stored value that matches none of the three constants skips setTheme and
        // leaves the activity's default theme.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            // Following the system gives dark only for UI_MODE_NIGHT_YES; night-no and undefined
            // both fall back to light.
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    setTheme(R.style.ActivityThemeDark)
                }

                else -> {
                    setTheme(R.style.ActivityThemeLight)
                }
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.options)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Reads the saved scale so the rows show the stored size on every creation, including
        // after a theme recreate.
        initFontSize(SharedPrefsHelper.getFontSizeSettings(this))

        findViewById<RelativeLayout>(R.id.layoutAppTheme).setOnClickListener {
            showAppThemeDialog()
        }

        findViewById<RelativeLayout>(R.id.layoutFontSize).setOnClickListener {
            showFontSizeDialog()
        }

        initSettingValues()
    }

    /**
     * Returns true for every item, so all menu selections count as handled, but only the home/up
     * item closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = true.also {
        if (item?.itemId == android.R.id.home) this@OptionsActivity.finish()
    }

    /**
     * getDimension already returns pixels, so the sizes are set in COMPLEX_UNIT_PX to avoid
     * scaling twice. For example, a 14px dimension at scale 1.25 gives 17.5px.
     */
    private fun initFontSize(scale: Float) {
        val txtSize = resources.getDimension(R.dimen.font_size_small) * scale
        findViewById<AppCompatTextView>(R.id.titleAppTheme).setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize)
        findViewById<AppCompatTextView>(R.id.titleFontSize).setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize)
        findViewById<AppCompatTextView>(R.id.descAppTheme).setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize)
        findViewById<AppCompatTextView>(R.id.descFontSize).setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize)
    }

    private fun initSettingValues() {
        findViewById<AppCompatTextView>(R.id.descAppTheme).setText(getCurrentAppTheme())
        findViewById<AppCompatTextView>(R.id.descFontSize).setText(getCurrentFontSize())
    }

    /**
     * Turns the stored theme constant into the label shown under the theme row. Any unrecognised
     * value reads as follow-system.
     */
    private fun getCurrentAppTheme(): Int {
        return when (SharedPrefsHelper.getAppTheme(this)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> R.string.app_theme_light
            SharedPrefsHelper.APP_THEME_DARK -> R.string.app_theme_dark
            else -> R.string.app_theme_follow_system
        }
    }

    /**
     * Compares floats exactly, which matches because handleFontSizeSettingsSelection only stores
     * the literals 1f, 1.25f and 1.5f. Any other stored value shows as 100%.
     */
    private fun getCurrentFontSize(): Int {
        return when (SharedPrefsHelper.getFontSizeSettings(this)) {
            1.25f -> R.string.font_size_125
            1.5f -> R.string.font_size_150
            else -> R.string.font_size_100
        }
    }

    private fun showAppThemeDialog() {
        // The sheet uses a different label array when DeviceUtils.hasQ() is true.
        val arrayId = if (DeviceUtils.hasQ()) R.array.bs_app_theme_for_q_name else R.array.bs_app_theme_name
        DisplayUtils.openSettingBottomSheet(supportFragmentManager, R.string.bs_app_theme_title, null, arrayId, settingItemClickListener)
    }

    private fun showFontSizeDialog() {
        DisplayUtils.openSettingBottomSheet(supportFragmentManager, R.string.font_size, null, R.array.bs_font_size_name, settingItemClickListener)
    }

    /**
     * An id that matches no branch saves the light theme, since appTheme starts as light.
     */
    internal fun handleAppThemeSelection(idItem: Int) {
        var appTheme = SharedPrefsHelper.APP_THEME_LIGHT

        when (idItem) {
            R.string.app_theme_light -> appTheme = SharedPrefsHelper.APP_THEME_LIGHT
            R.string.app_theme_dark -> {
                Toast.makeText(this, "Dark theme will be ready on the next update", Toast.LENGTH_SHORT).show()
                appTheme = SharedPrefsHelper.APP_THEME_DARK
            }
            R.string.app_theme_follow_system -> appTheme = SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM
        }
        SharedPrefsHelper.setAppTheme(this, appTheme)
        // Recreating re-runs onCreate, whose theme switch is the only place the saved choice
        // becomes a style.
        recreate()
    }

    /**
     * The id maps to a scale, which is saved and applied right away. For example, font_size_150
     * gives 1.5f, so every row becomes 1.5 times the small font size.
     */
    internal fun handleFontSizeSettingsSelection(idItem: Int) {
        var fontSize = 1f

        when (idItem) {
            R.string.font_size_100 -> fontSize = 1f
            R.string.font_size_125 -> fontSize = 1.25f
            R.string.font_size_150 -> fontSize = 1.5f
        }
        SharedPrefsHelper.setFontSizeSettings(this, fontSize)
        initFontSize(fontSize)
    }

    companion object {
        /**
         * Intent factory for opening the screen.
         */
        fun newIntent(context: Context) = Intent(context, OptionsActivity::class.java)
    }
}

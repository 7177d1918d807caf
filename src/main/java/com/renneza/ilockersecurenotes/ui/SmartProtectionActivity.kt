/*
 * Shows three on/off settings, each saved as a boolean through SharedPrefsHelper. onCreate first
 * picks a theme from the saved app-theme choice and then calls super.onCreate. It then sets up the
 * toolbar with an up button and scales the text. Next it wires each row so that a click flips its
 * switch and stores the new state, and finally loads the stored values into the switches. Every
 * setting reads as true when nothing has been stored yet.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import androidx.appcompat.app.AppCompatActivity

class SmartProtectionActivity : AppCompatActivity() {

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, SmartProtectionActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Keeps only the night-mode bits of uiMode; these are checked only when the theme follows
        // the system.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // setTheme runs before super.onCreate and setContentView so the views inflate with the
        // chosen theme; a stored value that matches none of the three branches leaves the theme
        // unchanged.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            //Light mode
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                setTheme(R.style.ActivityThemeLight)
            }
            //Night mode
            SharedPrefsHelper.APP_THEME_DARK -> {
                setTheme(R.style.ActivityThemeDark)
            }
            //Auto mode
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> setTheme(R.style.ActivityThemeDark)
                    else -> setTheme(R.style.ActivityThemeLight)
                }
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_protection)

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.smart_protection)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initFontSize()

        // A click anywhere in the row flips the switch first and then saves its new isChecked, so
        // the stored value always matches what the switch shows.
        findViewById<RelativeLayout>(R.id.layoutDeepDetective).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<SwitchCompat>(R.id.swtDeepDetective).isChecked = !findViewById<SwitchCompat>(R.id.swtDeepDetective).isChecked
                toggleSetting(SharedPrefsHelper.ENABLE_DEEP_DETECTIVE, findViewById<SwitchCompat>(R.id.swtDeepDetective).isChecked)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutEnableNotification).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<SwitchCompat>(R.id.swtEnableNotification).isChecked = !findViewById<SwitchCompat>(R.id.swtEnableNotification).isChecked
                toggleSetting(SharedPrefsHelper.ENABLE_NOTIFICATION, findViewById<SwitchCompat>(R.id.swtEnableNotification).isChecked)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutEnableSound).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<SwitchCompat>(R.id.swtEnableSound).isChecked = !findViewById<SwitchCompat>(R.id.swtEnableSound).isChecked
                toggleSetting(SharedPrefsHelper.ENABLE_SOUND, findViewById<SwitchCompat>(R.id.swtEnableSound).isChecked)
            }
        })

        // Setting isChecked here does not fire the row click listeners, so loading the values
        // writes nothing back.
        initSettingValues()
    }

    /**
     * Returns true for every item; only home has an effect, finishing this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    /**
     * One size is computed and applied to all four texts; for example, a 14px base × 1.5 gives
     * 21px.
     */
    private fun initFontSize() {
        val fontSizeSettings = SharedPrefsHelper.getFontSizeSettings(this)
        val fontSize = resources.getDimension(R.dimen.font_size_small) * fontSizeSettings
        findViewById<AppCompatTextView>(R.id.titleDeepDetective).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.descDeepDetective).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titleEnableNotification).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titleEnableSound).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
    }

    /**
     * With nothing stored, the default true turns all three switches on.
     */
    private fun initSettingValues(){
        findViewById<SwitchCompat>(R.id.swtDeepDetective).isChecked = SharedPrefsHelper.getSettings(this, SharedPrefsHelper.ENABLE_DEEP_DETECTIVE, true)
        findViewById<SwitchCompat>(R.id.swtEnableNotification).isChecked = SharedPrefsHelper.getSettings(this, SharedPrefsHelper.ENABLE_NOTIFICATION, true)
        findViewById<SwitchCompat>(R.id.swtEnableSound).isChecked = SharedPrefsHelper.getSettings(this, SharedPrefsHelper.ENABLE_SOUND, true)
    }

    /**
     * Writes the single boolean under the given key; the switch itself is not touched here.
     */
    private fun toggleSetting(settingName: String, value: Boolean) {
        SharedPrefsHelper.setSetting(this, settingName, value)
    }
}

/*
 * Hosts the app-locker screen. It applies the saved light, dark or follow-system theme, then sets
 * up a toolbar with an up button. On every resume it checks whether the accessibility service is
 * enabled and either shows the locker fragment or asks the user to grant that permission.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class AppLockerActivity: AppCompatActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, AppLockerActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps only the night-mode bits of the current configuration; these are read only when
        // the preference is follow-system.
        val nightModeFlags: Int = this.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        // setTheme must run before super.onCreate and setContentView so the inflated views use the
        // chosen theme; a stored value matching none of the three constants leaves the activity's
        // existing theme in place.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_YES -> setTheme(R.style.ActivityThemeDark)
                else -> setTheme(R.style.ActivityThemeLight)
            }
        }

        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.app_listing_activity)

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.app_locker)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, so coming back from the accessibility settings after granting
        // access shows the fragment; replace discards any fragment already in the container, and
        // commitNow applies the change at once.
        if (DeviceUtils.isAccessibilityServiceEnabled(this)) { //Setup fragment if has accessibility permission
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AppLockerFragment.newInstance())
                    .commitNow()
        } else {
            requestAccessibilityPermission()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Only the up arrow is handled, and it closes the activity; true is returned for every item,
     * including null, so no selection reaches the superclass.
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
     * Allow opens the system accessibility settings, and the locker appears on the next resume if
     * access was granted; deny closes the activity.
     */
    private fun requestAccessibilityPermission() {
        DialogManager.alertDialog(
                this, getString(R.string.app_locker),
                getString(R.string.permission_accessibility_rationale),
                getString(R.string.allow),
                getString(R.string.deny),
                { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                { finish() }, false)
    }

}

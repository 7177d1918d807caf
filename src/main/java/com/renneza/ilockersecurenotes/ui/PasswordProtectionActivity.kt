/*
 * Counterpart of the passcode screen for text passwords, hosting PasswordProtectionFragment in the
 * single-fragment container layout. It applies the stored theme before super.onCreate, reads the
 * mode and fingerprint-setup flag from extras, and builds the app-lock fragment for mode 5 or the
 * regular one otherwise. There is no pin length. On cancel it records
 * PasscodeProtectionActivity.CANCELED, so both screens report the same marker to NoteApplication.
 * Of its two intent factories, only the app-lock one adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.renneza.ilockersecurenotes.ActivityFragmentHelper
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class PasswordProtectionActivity : AppCompatActivity() {
    private var mode = 0
    /**
     * Read from the intent in onCreate; it is false when the extra is absent.
     */
    private var duringFingerprintSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_YES -> setTheme(R.style.ActivityThemeDark)
                else -> setTheme(R.style.ActivityThemeLight)
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment_container)
        // Stays empty unless "package_name" was supplied, as newAppLockIntent does.
        var packageNameApplock = ""
        if (intent.hasExtra("package_name")) {
            packageNameApplock = intent.getStringExtra("package_name")
        }
        // Read into a field because onBackPressed checks it later; a missing extra gives 0.
        mode = intent.getIntExtra(EXTRA_MODE, 0)
        duringFingerprintSetup = intent.getBooleanExtra(EXTRA_DURING_FINGERPRINT_SETUP, false)
        // Mode 5: locking another app
        if (mode == 5) {

            // The app-lock fragment gets only the package name; mode and the fingerprint flag are
            // not passed.
            ActivityFragmentHelper.addFragment(
                supportFragmentManager,
                R.id.frame_container,
                PasswordProtectionFragment.newAppLockInstance(packageNameApplock),
                PasswordProtectionFragment.TAG
            )
        } else {
            ActivityFragmentHelper.addFragment(
                supportFragmentManager,
                R.id.frame_container,
                PasswordProtectionFragment.newInstance(mode, duringFingerprintSetup),
                PasswordProtectionFragment.TAG
            )
        }
    }

    /**
     * The up button reuses onBackPressed and always returns true.
     */
    override fun onSupportNavigateUp(): Boolean = true.also { onBackPressed() }

    override fun onBackPressed() {
        // Mode 3 sends the task to the background without recording anything; every other mode
        // records the shared CANCELED marker. super.onBackPressed runs either way.
        if (mode == 3) moveTaskToBack(true)
        else NoteApplication.getInstance().setLastStoppedActivity(PasscodeProtectionActivity.CANCELED)
        super.onBackPressed()
    }

    /**
     * Forwards each user interaction to NoteApplication before the default handling.
     */
    override fun onUserInteraction() {
        (application as NoteApplication).onUserInteraction()
        super.onUserInteraction()
    }

    companion object {
        /**
         * Marker for a password unlock, kept separate from PasscodeProtectionActivity.UNLOCKED.
         */
        const val UNLOCKED = "PasswordActivity_Unlocked"

        private const val EXTRA_MODE = "mode"
        private const val EXTRA_DURING_FINGERPRINT_SETUP = "extra_during_fingerprint_setup"

        /**
         * Sets mode 5 and the package name. FLAG_ACTIVITY_NEW_TASK allows a start from a
         * non-Activity context.
         */
        @JvmStatic
        fun newAppLockIntent(context: Context, packageName: String): Intent {
            val intent = Intent(context, PasswordProtectionActivity::class.java)
            intent.putExtra(EXTRA_MODE, 5)
            intent.putExtra("package_name", packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /**
         * An empty stored password replaces the requested mode with 1. For example, newIntent(ctx,
         * 3) with no password set gives mode 1.
         */
        @JvmStatic
        fun newIntent(context: Context, mode: Int, duringFingerprintSetup: Boolean = false): Intent {
            val intent = Intent(context, PasswordProtectionActivity::class.java)
            // Without a stored password, force mode 1
            if (SharedPrefsHelper.getPassword(context).isEmpty()) intent.putExtra(
                EXTRA_MODE,
                1
            )
            else intent.putExtra(EXTRA_MODE, mode)
            // Unlike newAppLockIntent, this intent adds no task flag, so it is started from an
            // Activity context.
            intent.putExtra(EXTRA_DURING_FINGERPRINT_SETUP, duringFingerprintSetup)
            return intent
        }
    }
}

/*
 * Hosts PincodeProtectionFragment in frame_container and chooses how to build it from intent
 * extras made by the companion factories. Mode 5 builds the app-lock instance with a pin length
 * and package name; every other mode passes mode, pin length and the fingerprint-setup flag. The
 * stored app theme is applied before super.onCreate, using the same rules as the options screen.
 * On back, mode 3 sends the task to the background; any other mode records CANCELED with
 * NoteApplication before the normal back handling. Each user interaction is also passed on to
 * NoteApplication.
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

class PasscodeProtectionActivity : AppCompatActivity() {
    /**
     * Filled from EXTRA_MODE in onCreate and read again by onBackPressed; it is 0 when the extra
     * is missing.
     */
    private var mode = 0
    private var duringSetupFingerprint = false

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
        setContentView(R.layout.activity_passcode_protection)
        mode = intent.getIntExtra(EXTRA_MODE, 0)
        duringSetupFingerprint = intent.getBooleanExtra(EXTRA_DURING_SETUP_FINGERPRINT, false)
        // Stays empty unless the intent carries a "package_name" extra, which only
        // newAppLockIntent sets in this file.
        var packageNameApplock = ""
        if (intent.hasExtra("package_name")) {
            packageNameApplock = intent.getStringExtra("package_name")
        }

        // A missing length extra gives a 4-digit pin.
        val pinLength = intent.getIntExtra(EXTRA_PIN_LENGTH, 4)

        // Mode 5: locking another app
        if (mode == 5) {
            ActivityFragmentHelper.addFragment(
                supportFragmentManager,
                R.id.frame_container,
                PincodeProtectionFragment.newAppLockInstance(pinLength, packageNameApplock),
                PincodeProtectionFragment.TAG
            )
        } else {
            ActivityFragmentHelper.addFragment(
                supportFragmentManager,
                R.id.frame_container,
                PincodeProtectionFragment.newInstance(mode, pinLength, duringSetupFingerprint),
                PincodeProtectionFragment.TAG
            )
        }


    }

    /**
     * The toolbar up button goes through the same back logic and always reports the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean = true.also { onBackPressed() }

    override fun onBackPressed() {
        // In mode 3 the task moves to the background and nothing is recorded. In both branches
        // super.onBackPressed still runs afterwards.
        if (mode == 3)
            moveTaskToBack(true)
        else
            NoteApplication.getInstance()
                .setLastStoppedActivity(CANCELED)
        super.onBackPressed()
    }

    /**
     * Lets NoteApplication see every touch or key event on this screen before the default handling
     * runs.
     */
    override fun onUserInteraction() {
        (application as NoteApplication).onUserInteraction()
        super.onUserInteraction()
    }

    companion object {
        private const val TAG = "PasscodeActivity"
        /**
         * String markers passed to NoteApplication.setLastStoppedActivity. The password screen
         * records CANCELED from here too.
         */
        const val CANCELED = "PasscodeActivity_Cancelled"
        const val UNLOCKED = "PasscodeActivity_Unlocked"

        private const val EXTRA_MODE = "mode"
        private const val EXTRA_PIN_LENGTH = "pin-length"
        private const val EXTRA_DURING_SETUP_FINGERPRINT = "during-setup-fingerprint"

        /**
         * Puts mode 5 and the package name into the intent. FLAG_ACTIVITY_NEW_TASK allows it to be
         * started from a non-Activity context.
         */
        @JvmStatic
        fun newAppLockIntent(context: Context,packageName: String, pinLength: Int): Intent {
            val intent = Intent(context, PasscodeProtectionActivity::class.java)
            intent.putExtra(EXTRA_MODE, 5)
            intent.putExtra(EXTRA_PIN_LENGTH, pinLength)
            intent.putExtra("package_name", packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /**
         * With no stored passcode, the requested mode is replaced by 1. For example,
         * newIntent(ctx, 3, 6) then yields mode 1 with pin length 6.
         */
        @JvmStatic
        fun newIntent(context: Context, mode: Int, pinLength: Int, duringSetupFingerprint: Boolean = false): Intent {
            val intent = Intent(context, PasscodeProtectionActivity::class.java)
            // Without a stored passcode, force mode 1
            if (SharedPrefsHelper.getPassCode(context).isEmpty())
                intent.putExtra(EXTRA_MODE, 1)
            else
                intent.putExtra(EXTRA_MODE, mode)
            intent.putExtra(EXTRA_PIN_LENGTH, pinLength)
            intent.putExtra(EXTRA_DURING_SETUP_FINGERPRINT, duringSetupFingerprint)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}

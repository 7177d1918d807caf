package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity
import com.renneza.ilockersecurenotes.ui.listeners.FingerprintHandler
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import timber.log.Timber

/**
 * Fingerprint screen, with the same mode numbers as PasscodeProtectionActivity. FingerprintHandler
 * runs the prompt and decides what success does; the stored PIN or password can be used instead.
 */
class FingerprintActivity : AppCompatActivity() {
    private var mode = 0
    private var packageNameApplock = ""
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate; codes are 0 light, 1 dark, 2 follow system.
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
        setContentView(R.layout.activity_fingerprint)
        // Mode defaults to 0 when the extra is absent; the package name is only given in mode 5.
        mode = intent.getIntExtra(EXTRA_MODE, 0)
        if (intent.hasExtra("package_name")) {
            packageNameApplock = intent.getStringExtra("package_name") ?: ""
        }

        findViewById<Button>(R.id.btn_use_pin_code).setOnClickListener { launchBackupAuthentication(mode) }
        findViewById<Button>(R.id.btn_use_password).setOnClickListener { launchBackupAuthentication(mode) }

        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        FingerprintHandler(this, mode).startAuth(fingerprintManager, null)
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Shows the button of the backup secret that is stored, the PIN or else the password.
     */
    fun showBackupOption() {
        if (SharedPrefsHelper.getPassCode(this).isNotEmpty())
            findViewById<Button>(R.id.btn_use_pin_code).visibility = View.VISIBLE
        else if (SharedPrefsHelper.getPassword(this).isNotEmpty())
            findViewById<Button>(R.id.btn_use_password).visibility = View.VISIBLE
    }

    /**
     * Replaces this screen with the PIN screen, or the password screen when no PIN is stored, in
     * the same mode. Mode 5 keeps the locked app's package.
     */
    fun launchBackupAuthentication(mode: Int) {
        val passCode = SharedPrefsHelper.getPassCode(this)
        if (passCode.isNotEmpty()) {
            if (mode == 5)
                startActivity(PasscodeProtectionActivity.newAppLockIntent(this, packageNameApplock, passCode.length))
            else
                startActivity(PasscodeProtectionActivity.newIntent(this, mode, passCode.length))
        } else {
            if (mode == 5)
                startActivity(PasswordProtectionActivity.newAppLockIntent(this, packageNameApplock))
            else
                startActivity(PasswordProtectionActivity.newIntent(this, mode))
        }
        finish()
    }

    /**
     * Mode 5: stores now as the locked app's last locked time, as the PIN and password screens do.
     */
    fun updateLockTime() {
        compositeDisposable.add(NoteApplication.getInstance().repository
            .insertAppLockEntity(AppLockEntity(packageNameApplock, Calendar.getInstance().timeInMillis))
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.tag(TAG).i("UPDATED last locked time %s", packageNameApplock)
            }, { throwable ->
                Timber.tag(TAG).e(throwable)
            }))
    }

    /**
     * Mode 3 sends the task to the background and records nothing. Other modes record the
     * passcode screen's CANCELED marker, as the password screen does. super still runs in both
     * cases.
     */
    override fun onBackPressed() {
        if (mode == 3)
            moveTaskToBack(true)
        else
            NoteApplication.getInstance()
                .setLastStoppedActivity(PasscodeProtectionActivity.CANCELED)
        super.onBackPressed()
    }

    /**
     * Every touch or key event is reported to NoteApplication before default handling.
     */
    override fun onUserInteraction() {
        (application as NoteApplication).onUserInteraction()
        super.onUserInteraction()
    }

    companion object {
        private const val TAG = "FingerprintActivity"

        private const val EXTRA_MODE = "mode"

        @JvmStatic
        fun newAppLockIntent(context: Context, packageName: String): Intent {
            val intent = Intent(context, FingerprintActivity::class.java)
            intent.putExtra(EXTRA_MODE, 5)
            intent.putExtra("package_name", packageName)
            // NEW_TASK lets the app locker's service start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /**
         * The prompt is the same whether or not updateFingerprint is set: the mode alone decides
         * what a recognised finger does.
         */
        @JvmStatic
        fun newIntent(context: Context?, mode: Int, @Suppress("UNUSED_PARAMETER") updateFingerprint: Boolean = false): Intent {
            val intent = Intent(context, FingerprintActivity::class.java)
            intent.putExtra(EXTRA_MODE, mode)
            return intent
        }
    }
}

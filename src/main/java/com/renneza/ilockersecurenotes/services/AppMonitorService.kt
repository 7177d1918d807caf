package com.renneza.ilockersecurenotes.services

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.ui.FingerprintActivity
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity
import com.renneza.ilockersecurenotes.ui.PasswordProtectionActivity
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * The app locker's accessibility service. When a locked app comes to the front, it opens the lock
 * screen of the current secure mode in mode 5 over it. DeviceUtils.isAccessibilityServiceEnabled
 * looks for this class.
 */
class AppMonitorService : AccessibilityService() {

    private val disposables = CompositeDisposable()

    /**
     * Package of the last window that came to the front. Further windows of the same app are not a
     * new arrival, so they are not looked up.
     */
    private var lastPackageName = ""

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        if (packageName == lastPackageName) return
        lastPackageName = packageName
        // The lock screens are this app's own windows.
        if (packageName == this.packageName) return

        disposables.add((application as NoteApplication).repository.getAppLockByAppPackageName(packageName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ appLock ->
                // A row means the app is locked. lastLockedTime is when the lock was last passed,
                // 0 until then.
                if (appLock.isPresent() && System.currentTimeMillis() - appLock.get().lastLockedTime >= RELOCK_GRACE) {
                    openLockScreen(packageName)
                }
            }, { throwable ->
                Timber.tag(TAG).e(throwable)
            }))
    }

    /**
     * Secure modes: 1 PIN, 2 password, 3 fingerprint. With none set there is nothing to ask for.
     */
    private fun openLockScreen(packageName: String) {
        when (SharedPrefsHelper.getSecureMode(this)) {
            SharedPrefsHelper.MODE_PASSCODE -> startActivity(PasscodeProtectionActivity.newAppLockIntent(this, packageName, SharedPrefsHelper.getPassCode(this).length))
            SharedPrefsHelper.MODE_PASSWORD -> startActivity(PasswordProtectionActivity.newAppLockIntent(this, packageName))
            SharedPrefsHelper.MODE_FINGERPRINT -> startActivity(FingerprintActivity.newAppLockIntent(this, packageName))
        }
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AppMonitorService"

        /**
         * After the right entry a locked app stays open this long, so it comes back to the front
         * without being locked again.
         */
        private const val RELOCK_GRACE = 60 * 1000L
    }
}

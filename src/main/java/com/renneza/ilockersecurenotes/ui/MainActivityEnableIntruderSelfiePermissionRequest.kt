/*
 * Holds MainActivity through a weak reference so a pending rationale does not keep the activity
 * alive. proceed asks the system for the camera permission, and cancel calls
 * showDeniedForIntruderSelfie. Both do nothing if the activity has already been collected.
 */
package com.renneza.ilockersecurenotes.ui

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivityEnableIntruderSelfiePermissionRequest(target: MainActivity) : PermissionRequest {
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_ENABLEINTRUDERSELFIE, REQUEST_ENABLEINTRUDERSELFIE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForIntruderSelfie()
    }
}

/*
 * Wraps a ProtectionActivity as the PermissionRequest its rationale UI receives: proceed asks the
 * system for the intruder-selfie permissions again, and cancel reports the denial.
 */
package com.renneza.ilockersecurenotes.ui

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class ProtectionActivityEnableIntruderSelfiePermissionRequest(target: ProtectionActivity) : 
        PermissionRequest {
    /**
     * Held weakly so that a pending rationale does not keep a finished activity in memory, and
     * both calls return quietly once it is gone.
     */
    private val weakTarget: WeakReference<ProtectionActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_ENABLEINTRUDERSELFIE, REQUEST_ENABLEINTRUDERSELFIE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForIntruderSelfie()
    }
}

/*
 * Routes the intruder-selfie feature through a runtime permission check. If the permissions are
 * already held, enableIntruderSelfie runs at once. If a rationale is due, the activity gets a
 * request object it can later proceed or cancel. Otherwise the system prompt is shown, and its
 * answer comes back through onRequestPermissionsResult below.
 */
package com.renneza.ilockersecurenotes.ui

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

fun ProtectionActivity.enableIntruderSelfieWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ENABLEINTRUDERSELFIE)) {
        enableIntruderSelfie()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ENABLEINTRUDERSELFIE)) {
        showRationaleForIntruderSelfie(ProtectionActivityEnableIntruderSelfiePermissionRequest(this))
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ENABLEINTRUDERSELFIE, REQUEST_ENABLEINTRUDERSELFIE)
    }
}

/**
 * This must be called from the activity's own onRequestPermissionsResult. Request codes other than
 * REQUEST_ENABLEINTRUDERSELFIE (6, shared with MainActivityPermissionsDispatcher) are ignored.
 */
fun ProtectionActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // Any other outcome of the check leads to showDeniedForIntruderSelfie, so the activity
        // always hears back for this request code.
        REQUEST_ENABLEINTRUDERSELFIE -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            enableIntruderSelfie()
        } else {
            showDeniedForIntruderSelfie()
        }
    }
}

/*
 * Guards MainActivity.enableIntruderSelfie behind the CAMERA permission. If the permission is
 * held, it runs at once. If a rationale should be shown, a request object is passed to
 * showRationaleForIntruderSelfie. Otherwise the system is asked directly under request code 6. The
 * result handler acts only on that code and ignores every other request code.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_ENABLEINTRUDERSELFIE = 6

internal val PERMISSION_ENABLEINTRUDERSELFIE = arrayOf(Manifest.permission.CAMERA)

fun MainActivity.enableIntruderSelfieWithPermissionCheck() {
    when {
        PermissionUtils.hasSelfPermissions(this, *PERMISSION_ENABLEINTRUDERSELFIE) -> enableIntruderSelfie()
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ENABLEINTRUDERSELFIE) -> {
            showRationaleForIntruderSelfie(MainActivityEnableIntruderSelfiePermissionRequest(this))
        }
        else -> ActivityCompat.requestPermissions(
                this,
                PERMISSION_ENABLEINTRUDERSELFIE,
                REQUEST_ENABLEINTRUDERSELFIE)
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ENABLEINTRUDERSELFIE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                enableIntruderSelfie()
            } else {
                showDeniedForIntruderSelfie()
            }
        }
    }
}

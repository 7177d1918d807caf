/*
 * Rationale callback for finding the latest backup: proceed raises the storage prompt under
 * REQUEST_DETECTLATESTBACKUP, whose result the dispatcher handles directly, and cancel shows the
 * denial message; both do nothing once the activity is gone.
 */
package com.renneza.ilockersecurenotes.backup

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class BackupActivityDetectLatestBackupPermissionRequest(target: BackupActivity) : PermissionRequest {

    private val weakTarget: WeakReference<BackupActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_DETECTLATESTBACKUP,
            REQUEST_DETECTLATESTBACKUP
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForReadExternalStorage()
    }
}

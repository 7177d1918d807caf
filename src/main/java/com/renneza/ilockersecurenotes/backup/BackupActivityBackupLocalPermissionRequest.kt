/*
 * Carries one pending local backup and its key: proceed raises the system storage prompt, cancel
 * shows the denial message, and grant runs the backup with the saved key.
 */
package com.renneza.ilockersecurenotes.backup

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class BackupActivityBackupLocalPermissionRequest(target: BackupActivity, private val key:String) :
    GrantableRequest {

    /**
     * Each method returns silently once the activity has been collected.
     */
    private val weakTarget: WeakReference<BackupActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_BACKUPLOCAL,
            REQUEST_BACKUPLOCAL
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForReadExternalStorage()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.backupLocal(key)
    }
}

/*
 * Carries one pending restore with its key, backup path and delete flag: proceed raises the
 * storage prompt, cancel shows the denial message, and grant restores with exactly the saved
 * arguments.
 */
package com.renneza.ilockersecurenotes.backup

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class BackupActivityRestorePermissionRequest(
    target: BackupActivity,
    private val key: String,
    private val backupPath: String,
    private val deleteBackupFile: Boolean
) : GrantableRequest {

    /**
     * Weak, so it doesn't keep a finished activity alive; each method then returns without effect.
     */
    private val weakTarget: WeakReference<BackupActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_RESTORE,
            REQUEST_RESTORE
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForReadExternalStorage()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.restore(key, backupPath, deleteBackupFile)
    }
}

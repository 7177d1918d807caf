/*
 * Gates backup detection, local backup and restore on the storage write permission: each entry
 * point runs its action at once if granted, otherwise asks the system directly or through
 * showRationaleForStorage. Backup and restore arguments are parked in file-level pending requests
 * so onRequestPermissionsResult can replay them by request code and then clear them, while
 * detection needs no arguments and is rerun directly. A result whose pending slot is empty runs
 * nothing.
 */
package com.renneza.ilockersecurenotes.backup

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Request codes must differ per action, since the result handler picks the action by code alone.
 */
internal const val REQUEST_BACKUPLOCAL = 0
internal val PERMISSION_BACKUPLOCAL: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

internal const val REQUEST_DETECTLATESTBACKUP = 1
internal val PERMISSION_DETECTLATESTBACKUP: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

internal const val REQUEST_RESTORE = 2
internal val PERMISSION_RESTORE: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

/**
 * One pending slot per kind: a second call before the result arrives replaces the first, and the
 * first call's arguments are lost.
 */
private var PENDING_BACKUPLOCAL: GrantableRequest? = null
private var PENDING_RESTORE: GrantableRequest? = null

fun BackupActivity.detectLatestBackupWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DETECTLATESTBACKUP)) {
        detectLatestBackup()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DETECTLATESTBACKUP)) {
            showRationaleForStorage(BackupActivityDetectLatestBackupPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_DETECTLATESTBACKUP, REQUEST_DETECTLATESTBACKUP)
        }
    }
}

fun BackupActivity.backupLocalWithPermissionCheck(key: String) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_BACKUPLOCAL)) {
        backupLocal(key)
    } else {
        // Stored before either branch so the result handler finds it whether the prompt comes from
        // proceed() after the rationale or straight from requestPermissions.
        PENDING_BACKUPLOCAL = BackupActivityBackupLocalPermissionRequest(this, key)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_BACKUPLOCAL)) {
            PENDING_BACKUPLOCAL?.let { showRationaleForStorage(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_BACKUPLOCAL, REQUEST_BACKUPLOCAL)
        }
    }
}

fun BackupActivity.restoreWithPermissionCheck(key: String, backupPath: String, deleteBackupFile: Boolean) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_RESTORE)) {
        restore(key, backupPath, deleteBackupFile)
    } else {
        PENDING_RESTORE = BackupActivityRestorePermissionRequest(this, key, backupPath, deleteBackupFile)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_RESTORE)) {
            PENDING_RESTORE?.let { showRationaleForStorage(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_RESTORE, REQUEST_RESTORE)
        }
    }
}

fun BackupActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DETECTLATESTBACKUP -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                detectLatestBackup()
            } else {
                showDeniedForReadExternalStorage()
            }
        }
        REQUEST_BACKUPLOCAL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_BACKUPLOCAL?.grant()
            } else {
                showDeniedForReadExternalStorage()
            }
            // Cleared on grant and denial alike, so a later result for this code without a new
            // request runs nothing.
            PENDING_BACKUPLOCAL = null
        }
        REQUEST_RESTORE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_RESTORE?.grant()
            } else {
                showDeniedForReadExternalStorage()
            }
            PENDING_RESTORE = null
        }
    }
}

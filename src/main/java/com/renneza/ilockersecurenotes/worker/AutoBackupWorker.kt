/*
 * Runs one automatic backup of the notes database as a WorkManager job and reports the outcome
 * through a single status notification. doWork posts an in-progress notification, then checks the
 * storage-write permission. It then picks a destination from the last backup place saved in shared
 * preferences: a local backup, or an upload to Dropbox followed by deleting the local file. Each
 * sync path blocks until its Rx chain finishes, so the Result reflects the real outcome. Success
 * or failure overwrites the same notification through the shared builder.
 */
package com.renneza.ilockersecurenotes.worker

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renneza.ilockersecurenotes.AppExecutors
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.backup.BackupHelper
import com.renneza.ilockersecurenotes.database.AppDatabase
import com.renneza.ilockersecurenotes.dropbox.DropboxClientFactory
import com.renneza.ilockersecurenotes.dropbox.DropboxUploader
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

class AutoBackupWorker(cxt: Context, params: WorkerParameters) : Worker(cxt, params) {

    companion object {
        const val AUTO_BACKUP_MODE_DAY = "auto_backup_day"
        const val AUTO_BACKUP_MODE_WEEK = "auto_backup_week"
        const val AUTO_BACKUP_MODE_MONTH = "auto_backup_month"

        /**
         * One ID serves both the in-progress and the finished notification, so the finished one
         * replaces the in-progress one instead of appearing beside it.
         */
        const val AUTO_BACKUP_NOTIFICATION_ID = 1
    }

    private val TAG by lazy { AutoBackupWorker::class.java.simpleName }

    // Indeterminate notification (no progress)
    private val builder by lazy {
        // The builder is created once per worker instance; showBackupCompleteNotification later
        // changes this same builder's text and progress, so the content set here appears only on
        // the first notification.
        val channelId = applicationContext.getString(R.string.backup_notification_channel)
        val title = applicationContext.getString(R.string.backup_notification_title)
        val description = applicationContext.getString(R.string.backup_notification_description)
        NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, 0, true)
    }
    override fun doWork(): Result {
        Timber.tag(TAG).i("doWork started")
        val context = applicationContext
        // Posted before the permission check, so even a run that fails at once ends by replacing
        // it with the failed message.
        showBackupInProgressNotification(context)
        val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            val database = AppDatabase.getInstance(context, AppExecutors())
            val backupHelper = BackupHelper(database, database.labelDao(), database.noteDao(), database.voiceDao())
            // "", "Drive" and "Google" fail without any backup. For example, after a local backup
            // the stored place is the value createBackup emitted; that value matches neither
            // "Dropbox" nor the rejected strings, so the next run takes the local branch again.
            when (SharedPrefsHelper.getLastBackupPlace(context)) {
                "", "Drive", "Google" -> {
                    showBackupCompleteNotification(context, false)
                    return Result.failure()
                }
                "Dropbox" -> if (!syncBackupToDropbox(context, backupHelper)) return Result.failure()
                else -> if (!syncBackupToLocal(context, backupHelper)) return Result.failure()
            }
        } else {
            // Without the permission no backup is attempted; only the failure notification is
            // shown and the run is reported as failed.
            showBackupCompleteNotification(context, false)
            Timber.e("Cannot auto backup without WRITE_EXTERNAL_STORAGE permission")
            return Result.failure()
        }
        // Reached only when the chosen sync path returned true.
        return Result.success()
    }

    /**
     * Blocks the worker's thread until the backup ends, so doWork reports its outcome; true when
     * the backup was made.
     */
    private fun syncBackupToLocal(context: Context, backupHelper: BackupHelper): Boolean {
        Timber.tag(TAG).i("syncBackupToLocal started")
        // blockingSubscribe runs its callbacks on this thread, so the flag is set before the
        // return below. If the source completes without emitting, this returns false and the
        // in-progress notification stays as it is.
        var succeeded = false
        backupHelper.createBackup(
                SharedPrefsHelper.getLastBackupGeneratedCode(context),
                SharedPrefsHelper.getPassphrase(context))
                .subscribeOn(Schedulers.io())
                .blockingSubscribe(
                        {
                            Timber.tag(TAG).i("syncBackupToLocal success")
                            // Each emitted value is stored as the backup place and also shows the
                            // success notification.
                            updateLastBackup(context, it)
                            succeeded = true
                        },
                        {
                            showBackupCompleteNotification(context, false)
                            Timber.e(it)
                        })
        return succeeded
    }

    /**
     * Blocks like syncBackupToLocal; true when the backup was uploaded.
     */
    private fun syncBackupToDropbox(context: Context, backupHelper: BackupHelper): Boolean {
        Timber.tag(TAG).i("syncBackupToDropbox started")
        val accessToken = SharedPrefsHelper.getDropboxToken(context)
        // An empty token ends the run as a failure without changing the in-progress notification.
        if (accessToken == "") {
            Timber.tag(TAG).i("dropboxToken is empty")
            return false
        }
        DropboxClientFactory.init(accessToken)
        val dbxClient = DropboxClientFactory.getClient()
        val uploader = DropboxUploader(dbxClient)

        // For each emitted path the file is uploaded, and it is deleted only after the upload
        // completes, so a failed upload leaves the local file in place. blockingGet returns the
        // first error, or null when everything finished.
        val error = backupHelper.createBackup(
                SharedPrefsHelper.getLastBackupGeneratedCode(context),
                SharedPrefsHelper.getPassphrase(context))
                .subscribeOn(Schedulers.io())
                .flatMapCompletable { filepath ->
                    uploader.uploadFile(filepath)
                            .andThen(Completable.fromAction { FileUtils.deleteFile(filepath) })
                }
                .blockingGet()
        if (error == null) {
            Timber.tag(TAG).i("syncBackupToDropbox success")
            // The literal "Dropbox" is stored so that the next run's when in doWork matches the
            // Dropbox branch again.
            updateLastBackup(context, "Dropbox")
        } else {
            showBackupCompleteNotification(context, false)
            Timber.e(error)
        }
        return error == null
    }

    private fun updateLastBackup(context: Context, location: String) {
        SharedPrefsHelper.setLastBackupPlace(context, location)
        // The time is saved as formatted display text rather than as a timestamp; orEmpty stores
        // "" if the formatter returns null.
        SharedPrefsHelper.setLastBackupTime(context, DateTimeUtils.displayBeautifulTime(Date()).orEmpty())
        showBackupCompleteNotification(context, true)
    }

    private fun showBackupInProgressNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(AUTO_BACKUP_NOTIFICATION_ID, builder.build())
    }

    private fun showBackupCompleteNotification(context: Context, success: Boolean) {
        val msgToDisplay = if (success) {
            context.getString(R.string.backup_notification_complete)
        } else {
            context.getString(R.string.backup_notification_failed)
        }
        // Mutates the shared builder. setProgress(0, 0, false) removes the indeterminate bar, and
        // reposting under the same ID overwrites the in-progress notification.
        builder.setContentText(msgToDisplay)
                .setProgress(0, 0, false)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(AUTO_BACKUP_NOTIFICATION_ID, builder.build())
    }
}

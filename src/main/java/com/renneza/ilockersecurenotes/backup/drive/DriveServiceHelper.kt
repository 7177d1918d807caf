/*
 * Moves backup files between local storage and the Drive client it holds. Uploads run as Tasks on
 * one private single-thread executor, so they queue in call order and the Task completes with the
 * new file's id. Downloads return a Completable that does nothing until subscribed, and listing
 * runs on the caller's thread.
 */
package com.renneza.ilockersecurenotes.backup.drive

import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import io.reactivex.Completable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class DriveServiceHelper(private var drive: Drive) {
    private val executor = Executors.newSingleThreadExecutor()

    fun uploadBackupFile(path: String) =
        Tasks.call(
            executor, {
                val localFile = File(path)
                val content = FileContent("application/zip", localFile)
                val driveFile = com.google.api.services.drive.model.File()
                driveFile.name = localFile.name

                val uploadedFile = drive.files().create(driveFile, content).execute()
                return@call uploadedFile.id
            })


    fun downloadBackupFile(fileId: String, path: String) =
       Completable.fromCallable {
           // use closes the output stream even when the download throws.
           FileOutputStream(path).use { drive.files().get(fileId).executeMediaAndDownloadTo(it) }
       }


    fun listBackupFile() = drive.files().list().execute()
}

/*
 * Uploads a local file to the root folder of the given Dropbox client, keeping only its file name
 * and overwriting any file already stored there under that name.
 */
package com.renneza.ilockersecurenotes.dropbox

import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.WriteMode
import io.reactivex.Completable
import java.io.File
import java.io.FileInputStream

class DropboxUploader(private val dbxClient: DbxClientV2) {
    fun uploadFile(path: String): Completable {
        // The upload runs only on subscribe, and any I/O error goes to onError.
        return Completable.fromAction {
            val file = File(path)

            // Got the name of the file from the path
            val fileName = file.name

            FileInputStream(file).use { inputStream ->
                dbxClient.files().uploadBuilder("/$fileName")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream)
            }
        }
    }
}

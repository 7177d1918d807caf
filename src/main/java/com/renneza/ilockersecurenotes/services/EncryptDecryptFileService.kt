/*
 * Encrypts files picked by content URI into app-private storage and records them in a folder, or
 * decrypts stored files out to target URIs, as a started foreground service that can also be
 * bound. onStartCommand copies the intent extras into the list fields and shows the ongoing
 * notification. It then runs processEncrypt or processDecrypt on a new thread, and each of them
 * ends with stopSelf, which leads to onDestroy clearing the notification and disposing pending
 * folder updates. The isRunning flag keeps a second command from replacing the lists while a
 * worker thread reads them.
 */
package com.renneza.ilockersecurenotes.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.content.ContextCompat

import com.renneza.ilockersecurenotes.DataRepository
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.utils.StringUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.Calendar

import timber.log.Timber

class EncryptDecryptFileService : Service() {

    private lateinit var repository: DataRepository
    private lateinit var notificationManager: NotificationManager
    private val binder = EncryptDecryptFileBinder()
    private val handler: Handler = Handler()
    private val disposables = CompositeDisposable()
    private lateinit var encrypter: Encrypter
    /**
     * Set true before the worker thread starts and reset only in onDestroy, so at most one batch
     * runs per service instance.
     */
    private var isRunning = false

    private var encryptMode = true
    private val urisToEncrypt = ArrayList<String>()
    /**
     * Parallel to encryptedFilePaths: the file at index i is decrypted into the URI at index i.
     */
    private val decryptedUris = ArrayList<String>()
    private val encryptedFilePaths = ArrayList<String>()
    /**
     * Defaults to 0 when the intent carries no folder id extra.
     */
    private var folderId: Long = 0


    companion object {
        const val EXTRA_FOLDER_ID: String =
            "com.renneza.ilockersecurenotes.services.extra_folder_id"
        const val EXTRA_ENCRYPT_MODE: String =
            "com.renneza.ilockersecurenotes.services.extra_encrypt_mode"
        const val EXTRA_URIS_TO_ENCRYPT: String =
            "com.renneza.ilockersecurenotes.services.extra_uris_to_encrypt"
        const val EXTRA_ENCRYPTED_FILE_PATHS: String =
            "com.renneza.ilockersecurenotes.services.extra_encrypted_file_paths"
        const val EXTRA_DECRYPTED_URIS: String =
            "com.renneza.ilockersecurenotes.services.extra_decrypted_uris"

        /**
         * Shared by startForeground and the cancel in onDestroy, so both act on the same
         * notification.
         */
        private const val NOTIFICATION_ID = 123
        /**
         * Used as both the channel id and the user-visible channel name.
         */
        private const val CHANNEL_ID_ENCRYPT_DECRYPT_FILE = "Encrypt Decrypt File"
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        repository = (application as NoteApplication).repository
        // The passphrase is read once here, so every batch this instance runs uses the same key.
        encrypter = Encrypter(SharedPrefsHelper.getPassphrase(this))
    }

    override fun onDestroy() {
        // notificationManager is only assigned in createNotificationChannel, which
        // showNotification calls.
        notificationManager.cancel(NOTIFICATION_ID)
        stopForeground(true)
        isRunning = false
        disposables.dispose()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A command arriving mid-batch is dropped after the toast, and its extras are never read.
        if (isRunning) {
            showToast("Encrypting previous file, please wait...")
        } else {
            // With a null intent the lists, mode and folderId keep their previous values, and the
            // batch runs again over them.
            if (intent != null) {
                folderId = intent.getLongExtra(EXTRA_FOLDER_ID, 0)
                encryptMode = intent.getBooleanExtra(EXTRA_ENCRYPT_MODE, true)

                if (encryptMode) {
                    urisToEncrypt.clear()
                    // The caller must supply the list extra for the chosen mode, because a missing
                    // extra returns null and this non-null cast throws.
                    urisToEncrypt.addAll(intent.getStringArrayListExtra(EXTRA_URIS_TO_ENCRYPT) as ArrayList<String>)
                } else {
                    encryptedFilePaths.clear()
                    encryptedFilePaths.addAll(intent.getStringArrayListExtra(EXTRA_ENCRYPTED_FILE_PATHS) as ArrayList<String>)

                    decryptedUris.clear()
                    decryptedUris.addAll(intent.getStringArrayListExtra(EXTRA_DECRYPTED_URIS) as ArrayList<String>)
                }

            }

            // The foreground notification is posted before the worker starts, so the service is
            // already in the foreground during long file work.
            showNotification()

            isRunning = true
            Thread {
                if (encryptMode) {
                    processEncrypt()
                } else {
                    processDecrypt()
                }
            }.start()
        }



        // If the system kills the service, it is not restarted, and the rest of the batch is not
        // processed.
        return START_NOT_STICKY
    }

    private fun processEncrypt() {

        // Display names are resolved before any encryption starts, and a query with no row leaves
        // the name as an empty string.
        val uriInfos = urisToEncrypt.map { uriString ->
            val uri = Uri.parse(uriString)

            var displayName = ""
            val uriCursor = contentResolver.query(uri, null, null, null, null)
            uriCursor?.let {
                if (uriCursor.moveToFirst()) {
                    val nameIndex = uriCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    displayName = uriCursor.getString(nameIndex)
                }
            }
            uriCursor?.close()

            return@map Pair(uri, displayName)
        }

        for (uriInfo in uriInfos) {

            //read file from uri
            if (uriInfo.first == null) {
                stopSelf()
                continue
            }

            var originalStream: InputStream? = null

            //reading the uri
            uriInfo.first?.let { uri ->

                val mime = contentResolver.getType(uri)
                Timber.e("racing boy, mime=%s", mime)

                //getting file extension
                var ext = StringUtils.getFileExtension(uriInfo.second)
                if (ext.isEmpty()) {
                    // For example, a name with no extension and the MIME type image/png gives
                    // "png", then ".png". An unknown MIME type falls back to "file" and becomes
                    // ".file".
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "file"

                    ext = if (ext.isEmpty()) ".file" else ".$ext"
                }

                // Two separate streams are opened because decoding the thumbnail consumes its
                // stream, and encryption needs the content from the start.
                originalStream = contentResolver.openInputStream(uri)

                val thumbStream = contentResolver.openInputStream(uri)

                var thumbPath = ""

                if (thumbStream != null) {

                    // use closes the thumbnail stream, and thumbPath stays empty when no image or
                    // video frame could be decoded.
                    thumbPath = thumbStream.use { createThumb(it, uri) }
                    Timber.e("racing boy, thumb=%s", thumbPath)
                }

                if (originalStream != null) {

                    //encrypt and save stream
                    var encryptedFile = File(
                        filesDir,
                        StringUtils.getEncryptedFileName(uriInfo.second)
                    )
                    // A stored file of the same name is kept: the new copy takes a numbered name.
                    var copy = 1
                    // For example, if the name built from "a.jpg" is taken, the next attempts use
                    // "1_a.jpg", then "2_a.jpg", until a free name is found.
                    while (encryptedFile.exists()) {
                        encryptedFile = File(filesDir, StringUtils.getEncryptedFileName("${copy++}_${uriInfo.second}"))
                    }
                    // The encrypted copy is fully written to disk before the folder record is
                    // updated.
                    encrypter.encryptStream(
                        originalStream!!,
                        FileOutputStream(encryptedFile)
                    )

                    //save file info
                    val encryptedFileInfo = EncryptedFile(
                        (System.currentTimeMillis()).toInt(),
                        encryptedFile.absolutePath,
                        thumbPath,
                        Calendar.getInstance().time,
                        ext,
                        StringUtils.getFileNameWithoutExtension(uriInfo.second)
                    )

                    // Each encrypted file is added to the folder before the next one is read.
                    addFileToFolder(encryptedFileInfo)
                }
            }
        }

        // The service stops once every file is filed, or when none could be read.
        stopSelf()
    }

    private fun processDecrypt() {

        // A length mismatch skips all decryption, and the service simply stops.
        if (encryptedFilePaths.size == decryptedUris.size) {
            for (i in 0 until encryptedFilePaths.size) {
                val encryptedFile = File(encryptedFilePaths[i])
                if(encryptedFile.exists()) {
                    // If the resolver returns no output stream for this URI, the file is skipped
                    // without a message.
                    val stream = contentResolver.openOutputStream(Uri.parse(decryptedUris[i]))
                    if (stream != null) {
                        encrypter.decryptStream(FileInputStream(encryptedFile), stream)
                    }
                } else {
                    showToast("Failed to decrypt file, please try again.")
                }
            }

        }

        stopSelf()
    }

    private fun addFileToFolder(encryptedFile: EncryptedFile) {
        // On error the failure is only logged, so the encrypted file stays on disk without a
        // folder entry.
        val subscription =
            Single.fromCallable {
                // This is a read-modify-write: the folder is loaded on the calling worker thread,
                // then its file list and count are changed and written back, one file at a time.
                repository.getEncryptedFolderByIdSync(folderId)
            }.flatMapCompletable {
                it.files.add(encryptedFile)
                // The count is raised together with the list append, so itemCount keeps matching
                // the number of files added here.
                it.itemCount = it.itemCount + 1
                repository.updateFolder(it)
            }.subscribeOn(Schedulers.trampoline())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {
                    Timber.e("added file ${encryptedFile.path}")
                }, Consumer {
                    Timber.e(it)
                })

        // Tracked so that onDestroy can dispose callbacks that are still waiting to run on the
        // main thread.
        disposables.add(subscription)
    }

    private fun showNotification() {
        val channelText: String = if (encryptMode) {
            "Encrypting file..."
        } else {
            "Decrypting file..."
        }

        createNotificationChannel()

        val builder =
            NotificationCompat.Builder(this, CHANNEL_ID_ENCRYPT_DECRYPT_FILE)
        builder.setSmallIcon(R.drawable.ic_image)
        builder.setOngoing(true)
        builder.setContentTitle(channelText)
        builder.setTicker(channelText)
        // Zero max and zero progress with the indeterminate flag show a continuous busy bar.
        builder.setProgress(0, 0, true)
        builder.color = ContextCompat.getColor(this, R.color.primary)
        builder.setVisibility(VISIBILITY_PUBLIC)
        val notificationIntent = Intent()
        // The pending intent wraps an empty intent.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        startForeground(NOTIFICATION_ID, builder.build())
    }

    private fun createNotificationChannel() {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 onward, and on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                CHANNEL_ID_ENCRYPT_DECRYPT_FILE,
                CHANNEL_ID_ENCRYPT_DECRYPT_FILE, NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.lockscreenVisibility = VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showToast(message: String) {
        // The handler was created on the main thread with the service, so toasts requested from
        // the worker thread are shown on the main thread.
        handler.post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    inner class EncryptDecryptFileBinder : Binder() {
        /**
         * Gives in-process clients that bind the running service instance itself.
         */
        fun getService(): EncryptDecryptFileService {
            return this@EncryptDecryptFileService
        }
    }

    /**
     * First tries to decode the stream as a downsampled image. If that fails, it asks
     * MediaMetadataRetriever for a video frame from the same URI. It returns the saved thumbnail
     * path, or an empty string when neither attempt yields a bitmap.
     */
    private fun createThumb(inputStream: InputStream, uri: Uri): String {

        Timber.e("racing boy, stream size=%d", inputStream.available())

        //bitmap options
        val options = BitmapFactory.Options()
        // The stream's available byte count serves as the size estimate. For example, 2,500,000
        // maps to 6, which BitmapFactory rounds down to a power of two, 4.
        options.inSampleSize = getRatio(inputStream.available())

        //create bitmap
        var bmp: Bitmap? = BitmapFactory.decodeStream(inputStream, null, options)

        if (bmp == null) {

            // not decodable as an image, try a video frame instead
            try {

                val metaDataRetriever = MediaMetadataRetriever()
                // This reads from the URI rather than the stream, which decodeStream has already
                // consumed.
                metaDataRetriever.setDataSource(this, uri)
                bmp = metaDataRetriever.frameAtTime
            } catch (ex: Exception) {
                // Any retriever failure is logged, bmp stays null, and the method returns an empty
                // string.
                Timber.e(ex)
            }
        }


        if (bmp != null) {

            Timber.e("racing boy, bitmap size=%d x %d", bmp.width, bmp.height)

            return FileUtils.createThumbFromBitmap(this, bmp)
        }

        return ""
    }

    private fun getRatio(size: Int): Int {
        return when {
            // The sample factor grows with size: under 1,000,000 bytes gives 2, and 8,000,000
            // bytes or more gives 18.
            size < 1000000 -> 2
            size < 2000000 -> 4
            size < 3000000 -> 6
            size < 4000000 -> 8
            size < 6000000 -> 10
            size < 8000000 -> 14
            else -> 18
        }
    }
}

/*
 * Turns image and audio files into encrypted Base64 text files in the app's files directory, and
 * turns them back into temp files in the cache directory. Each method returns a Flowable that does
 * its work only when subscribed, emits one absolute path and completes. An exception thrown
 * inside, such as a decryption failure, ends it with onError instead. When the encrypter is null,
 * decryption emits nothing.
 */
package com.renneza.ilockersecurenotes.encryption

import android.content.Context
import android.graphics.Bitmap
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.utils.BitmapUtils
import com.renneza.ilockersecurenotes.utils.FileUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class Base64MediaEncrypter(var encrypter: Encrypter?) : MediaEncrypter {

    override fun encryptImage(filePath: String, reqWidth: Int, reqHeight: Int): Flowable<String> {
        return Flowable.create({
            // The name is the current time in milliseconds plus .enc, so two calls in the same
            // millisecond share a name and the later write replaces the earlier file.
            val fileName = "${System.currentTimeMillis()}.enc"

            val bitmap = BitmapUtils.loadBitmapFromFile(filePath, reqWidth = reqWidth, reqHeight = reqHeight)

            val base64Bitmap = BitmapUtils.encodeToBase64(bitmap)
            // The encrypter puts a random IV before the ciphertext, so encrypting the same image
            // twice gives different text.
            val encryptedBitmap = encrypter?.encrypt(base64Bitmap)

            val destinationPath = writeToFile(
                NoteApplication.instance, encryptedBitmap?.toByteArray(),
                fileName
            )

            it.onNext(destinationPath)
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun decryptImage(encryptedFilePath: String): Flowable<String> {
        return Flowable.create({
            val outputName = FileUtils.getFileNameWithoutExtension(encryptedFilePath)

            // A missing file reads as empty text, which decrypt rejects as too short, so the
            // Flowable ends with an error.
            val bitmapStr = readFromFile(encryptedFilePath)
            val decryptedBitmap = encrypter?.decrypt(bitmapStr)

            // Nothing is emitted when there is no encrypter; the Flowable just completes
            if (decryptedBitmap != null) {
                // An empty decrypted result emits an empty path instead of a file path.
                val destinationPath = if (decryptedBitmap.isNotEmpty()) {
                    val bitmap: Bitmap = BitmapUtils.decodeFromBase64(decryptedBitmap)

                    // createTempFile adds a random part between prefix and suffix, for example
                    // 1234-<random>.png for 1234.enc, so earlier copies survive. The prefix needs
                    // at least three characters, so the name must have two or more.
                    val file: File = File.createTempFile(
                        "$outputName-", ".png",
                        NoteApplication.instance.cacheDir
                    )

                    BitmapUtils.saveBitmap(file, bitmap)

                    file.absolutePath
                } else {
                    ""
                }

                it.onNext(destinationPath)
            }
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun encryptAudio(filePath: String): Flowable<String> {
        return Flowable.create({
            val fileName = "${System.currentTimeMillis()}.enc"

            val base64Audio = FileUtils.encodeToBase64(filePath)
            val encryptedAudio = encrypter?.encrypt(base64Audio)

            val destinationPath = writeToFile(
                NoteApplication.instance,
                encryptedAudio?.toByteArray(),
                fileName
            )

            it.onNext(destinationPath)
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun decryptAudio(context: Context, filePath: String): Flowable<String> {
        return Flowable.create({
            val outputName = FileUtils.getFileNameWithoutExtension(filePath)

            val audioContent = readFromFile(filePath)
            val decrypted = encrypter?.decrypt(audioContent)

            // Nothing is emitted when there is no encrypter; the Flowable just completes
            if (decrypted != null) {
                val destinationPath = if (decrypted.isNotEmpty()) {
                    val audioBytes = FileUtils.decodeFromBase64(decrypted)

                    val audioCopy = File.createTempFile("$outputName-", ".m4a", NoteApplication.instance.cacheDir)

                    writeToFile(audioBytes, audioCopy.absolutePath)

                    audioCopy.absolutePath
                } else {
                    ""
                }

                it.onNext(destinationPath)
            }
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    private fun writeToFile(context: Context, data: ByteArray?, outputName: String): String {
        val directory = context.filesDir
        val file = File(directory, outputName)
        // FileOutputStream truncates an existing file, so its old content is fully replaced.
        if (!file.exists()) file.createNewFile()

        FileOutputStream(file).use {
            it.write(data)
        }

        return file.absolutePath
    }

    private fun writeToFile(data: ByteArray, outputPath: String): String {
        val file = File(outputPath)
        if (!file.exists()) file.createNewFile()

        FileOutputStream(file).use {
            it.write(data)
        }

        return file.absolutePath
    }

    private fun readFromFile(filePath: String): String {
        val file = File(filePath)

        if (!file.exists()) return ""

        // The buffer takes the file's full length, so the file must stay under Int.MAX_VALUE bytes
        // for toInt to fit.
        val stringData = with(ByteArray(file.length().toInt())) {
            FileInputStream(file).use {
                it.read(this)
            }

            this
        }

        // This matches toByteArray's default UTF-8 used when writing.
        return String(stringData, Charsets.UTF_8)
    }
}

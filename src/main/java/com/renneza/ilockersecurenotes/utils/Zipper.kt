/*
 * Packs files into zip archives, copying in 4096-byte chunks and closing every stream it opens.
 * createZipFile stores one file under an entry named by prefix, hyphen, epoch milliseconds and
 * extension, and rethrows failures. createAttachmentPackage stores several files under their base
 * names and signals failure only through an empty result.
 */
package com.renneza.ilockersecurenotes.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun createZipFile(
    inputFilePath: String, outputFilePath: String,
    zipEntryFileNamePrefix: String, zipEntryFileNameExtension: String
) {
    try {
        val fileSource = FileOutputStream(outputFilePath)
        val fileBufferedOutputStream = BufferedOutputStream(fileSource)
        // Closing the zip stream finishes the entry and writes the central directory. It also
        // closes the buffered and file streams it wraps. Both streams close on failure too.
        ZipOutputStream(fileBufferedOutputStream).use { zipOutputStream ->
            zipOutputStream.putNextEntry(
                ZipEntry(
                    zipEntryFileNamePrefix + "-" + System.currentTimeMillis() + zipEntryFileNameExtension
                )
            )
            // The timestamped entry is already open, so every byte copied here becomes its
            // content.
            FileInputStream(inputFilePath).use { fileInputStream ->
                val readChunkSize = 4096
                val buffer = ByteArray(readChunkSize)
                var bytesRead = fileInputStream.read(buffer)
                // Copies until read reports no more data; a short final chunk is written with its
                // real length.
                while (bytesRead > 0) {
                    zipOutputStream.write(buffer, 0, bytesRead)
                    bytesRead = fileInputStream.read(buffer)
                }
            }
        }
    } catch (exception: Exception) {
        // Failures are printed and passed on, so the caller never takes a missing or cut archive
        // for a finished one.
        exception.printStackTrace()
        throw exception
    }
}

/**
 * Returns outputPath once every file is added, or an empty string if any step throws; the
 * exception is printed, not passed on.
 */
@Throws(IOException::class)
fun createAttachmentPackage(zipEntryPaths: List<String>, outputPath: String): String {
    var successfulResult: String = ""
    val zipOutputStream = ZipOutputStream(BufferedOutputStream(FileOutputStream(outputPath)))
    try {
        var bytesRead = 0
        val buffer = ByteArray(4096)
        for (i in zipEntryPaths.indices) {
            val fis = FileInputStream(zipEntryPaths[i])
            val origin = BufferedInputStream(fis, 4096)
            try {
                // Entries take the text after the last slash, so "/files/a.jpg" becomes "a.jpg"; a
                // second path with the same base name makes putNextEntry throw, ending with an
                // empty result.
                val zipEntry = ZipEntry(zipEntryPaths[i].substring(zipEntryPaths[i].lastIndexOf("/") + 1))
                zipOutputStream.putNextEntry(zipEntry)
                bytesRead = origin.read(buffer, 0, 4096)
                while (bytesRead != -1) {
                    zipOutputStream.write(buffer, 0, bytesRead)
                    bytesRead = origin.read(buffer, 0, 4096)
                }
            } finally {
                // Closes each input before the next file opens, even when copying it failed.
                origin.close()
            }
        }
        successfulResult = outputPath
    } catch (exception: Exception) {
        exception.printStackTrace()
    } finally {
        // Runs on success and failure alike, so the output file is always closed.
        zipOutputStream.close()
    }
    return successfulResult
}

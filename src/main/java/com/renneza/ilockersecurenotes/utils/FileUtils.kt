package com.renneza.ilockersecurenotes.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.util.Base64
import java.io.File
import java.io.FileFilter
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    private const val THUMB_SIZE = 256

    /**
     * "/a/b/1600000000000.enc" gives "1600000000000".
     */
    fun getFileNameWithoutExtension(path: String): String = File(path).nameWithoutExtension

    /**
     * "/a/b/1600000000000.enc" gives "1600000000000.enc".
     */
    fun getFileName(path: String): String = File(path).name

    fun isFileExists(path: String): Boolean = File(path).exists()

    /**
     * The file's bytes as Base64 text on one line; decodeFromBase64 reverses it.
     */
    fun encodeToBase64(filePath: String): String =
        Base64.encodeToString(File(filePath).readBytes(), Base64.NO_WRAP)

    fun decodeFromBase64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    /**
     * Copies the rest of input into output, then closes both. Closing output lets a
     * CipherOutputStream write its final block.
     */
    fun copy(input: InputStream, output: OutputStream) {
        input.use { inputStream ->
            output.use { outputStream -> inputStream.copyTo(outputStream) }
        }
    }

    fun copyFile(source: File, destination: File) {
        source.copyTo(destination, overwrite = true)
    }

    /**
     * Writes a square thumbnail of bmp as a PNG into filesDir and returns its path.
     */
    fun createThumbFromBitmap(context: Context, bmp: Bitmap): String {
        val thumb = ThumbnailUtils.extractThumbnail(bmp, THUMB_SIZE, THUMB_SIZE)
        val file = File(context.filesDir, "thumb_${System.currentTimeMillis()}.png")
        BitmapUtils.saveBitmap(file, thumb)
        return file.absolutePath
    }

    /**
     * Deletes the directory with everything in it (or the file, if it is one).
     */
    fun deleteDir(dir: File) {
        dir.deleteRecursively()
    }

    fun deleteDir(path: String) {
        deleteDir(File(path))
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    /**
     * A missing directory gives an empty list.
     */
    fun listFilesInDir(path: String): List<File?> = File(path).listFiles()?.toList() ?: emptyList()

    fun listFilesInDirWithFilter(path: String, filter: FileFilter): List<File?> =
        File(path).listFiles(filter)?.toList() ?: emptyList()

    fun readStringFromFile(path: String): String = File(path).readText()
}

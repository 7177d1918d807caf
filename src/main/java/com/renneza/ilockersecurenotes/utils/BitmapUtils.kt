package com.renneza.ilockersecurenotes.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.renneza.ilockersecurenotes.Constants
import com.renneza.ilockersecurenotes.database.converter.DBTypeConverters
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date

object BitmapUtils {

    /**
     * Decodes the picture scaled down by a power of two, so that it stays at least reqWidth x
     * reqHeight where the original allows.
     */
    fun loadBitmapFromFile(filePath: String, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, options)

        var inSampleSize = 1
        while (options.outWidth / (inSampleSize * 2) >= reqWidth &&
            options.outHeight / (inSampleSize * 2) >= reqHeight
        ) {
            inSampleSize *= 2
        }

        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(filePath, options)
    }

    /**
     * The bitmap as PNG bytes in Base64 text on one line; decodeFromBase64 reverses it.
     */
    fun encodeToBase64(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    fun decodeFromBase64(input: String): Bitmap {
        val bytes = Base64.decode(input, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Writes the bitmap to file as a PNG.
     */
    fun saveBitmap(file: File, bitmap: Bitmap) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Saves an intruder selfie as filesDir/IntruderSelfiePics/<time>.png. The name is the capture
     * time in DBTypeConverters' timestamp form, which IntruderSelfieAlertActivity reads back.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap) {
        val directory = File(context.filesDir, Constants.INTRUDER_SELFIE_DIR)
        directory.mkdirs()
        saveBitmap(File(directory, "${DBTypeConverters.dateToTimestamp(Date())}.png"), bitmap)
    }
}

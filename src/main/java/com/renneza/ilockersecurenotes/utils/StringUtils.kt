/*
 * Converts between strings, UTF-8 bytes and URL-safe Base64, and offers stateless helpers for
 * trailing digits, timestamp text, file names and name ordering; each date call builds its own
 * formatter.
 */
package com.renneza.ilockersecurenotes.utils

import android.util.Base64
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object StringUtils {
    fun toBytes(s: String): ByteArray = try {
        s.toByteArray(Charset.forName("UTF-8"))
    } catch (exception: UnsupportedEncodingException) {
        throw RuntimeException(exception)
    }

    @JvmOverloads
    fun toString(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): String = try {
        String(bytes, offset, length, Charset.forName("UTF-8"))
    } catch (exception: UnsupportedEncodingException) {
        throw RuntimeException(exception)
    }

    /**
     * Uses the URL-safe alphabet with no padding or line breaks, matching fromBase64; after an
     * out-of-memory error it runs a collection, retries once and returns an empty string if the
     * retry fails.
     */
    fun toBase64(bytes: ByteArray): String = try {
        Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (error: OutOfMemoryError) {
        System.gc()
        try {
            Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (exception: Exception) {
            Timber.e(exception)
            ""
        }
    }

    /**
     * Only a failure on the retry after an out-of-memory error yields null; malformed input on the
     * first attempt throws to the caller.
     */
    fun fromBase64(s: String): ByteArray? = try {
        Base64.decode(s, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (error: OutOfMemoryError) {
        System.gc()
        try {
            Base64.decode(s, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (exception: Exception) {
            Timber.e(exception)
            null
        }
    }

    /**
     * Keeps the last four characters, so "123456789" gives "6789"; shorter input comes back
     * unchanged.
     */
    fun getLastNumber(cardNumber: String): String {
        return if (cardNumber.length < 4) {
            cardNumber
        } else {
            cardNumber.substring(cardNumber.length - 4)
        }
    }

    /**
     * Expects the pattern currentDateAsString writes; unparsable text is logged and the current
     * time returned.
     */
    fun parseStringToDate(createdDate: String): Date {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdDate)
        } catch (exception: ParseException) {
            Timber.e(exception)
            Calendar.getInstance().time
        }
    }

    val currentDateAsString: String
        get() = try {
            SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US
            ).format(Calendar.getInstance().time)
        } catch (exception: ParseException) {
            Timber.e(exception)
            ""
        }

    /**
     * Keeps the last dot: "a.b.txt" gives ".txt", while "noext" or ".hidden", whose only dot is
     * first, give an empty string.
     */
    fun getFileExtension(fileName: String): String {
        val lastIndexOf = fileName.lastIndexOf(".")
        return if (lastIndexOf <= 0) {
            ""
        } else {
            fileName.substring(lastIndexOf, fileName.length)
        }
    }

    /**
     * Mirrors getFileExtension: "a.b.txt" gives "a.b", and a name with no dot after position zero
     * comes back whole.
     */
    fun getFileNameWithoutExtension(fileName: String): String {
        val lastIndexOf = fileName.lastIndexOf(".")
        if (lastIndexOf <= 0) return fileName
        return fileName.substring(0, lastIndexOf)
    }

    fun getEncryptedFileName(fileName: String): String {
        return fileName + ".encrypted"
    }

    fun getDecryptedFileName(fileName: String): String {
        // Removes every occurrence of the suffix, not only a trailing one.
        return fileName.replace(".encrypted", "")
    }

    /**
     * Ordering ignores case, so "Abc" and "abc" also compare as 0.
     */
    fun compare(value1: String, value2: String): Int {
        if (value1 == value2) return 0
        return value1.compareTo(value2, true)
    }
}

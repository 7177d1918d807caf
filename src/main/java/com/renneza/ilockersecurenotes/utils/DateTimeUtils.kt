/*
 * Formats durations and dates as text and orders dates newest first.
 */
package com.renneza.ilockersecurenotes.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtils {

    /**
     * For 3725000 ms, s = 5, m = 2 and h = 1, giving 01:02:05; hours are not wrapped, so 100 hours
     * prints as 100.
     */
    fun convertMillisecsToReadableTime(millisecs: Long): String {
        val s = millisecs / 1000 % 60
        val m = millisecs / 1000 / 60 % 60
        val h = millisecs / 1000 / 60 / 60
        return ("" + (if (h < 10) "0" else "") + h + ":"
                + (if (m < 10) "0" else "") + m + ":"
                + (if (s < 10) "0" else "") + s)
    }

    /**
     * A null date formats the current time instead.
     */
    fun displayBeautifulTime(date: Date?): String {
        return if (date == null) {
            SimpleDateFormat(
                    "dd MMM yyyy, HH:mm",
                    Locale.US
            ).format(Date())
        } else {
            SimpleDateFormat(
                    "dd MMM yyyy, HH:mm",
                    Locale.US
            ).format(date)
        }
    }

    /**
     * Returns -1 when value1 is later, so a sort using it puts newer dates first.
     */
    fun compare(value1: Date, value2: Date): Int {
        if (value1 == value2) {
            return 0
        } else if (value1.after(value2)) {
            return -1
        }
        return 1
    }
}

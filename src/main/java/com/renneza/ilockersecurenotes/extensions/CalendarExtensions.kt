/*
 * Read-only shortcuts for Calendar fields, each read in the calendar's own time zone.
 */
package com.renneza.ilockersecurenotes.extensions

import java.util.Calendar

/**
 * Day of the month, starting at 1.
 */
val Calendar.day: Int
    get() = get(Calendar.DAY_OF_MONTH)

/**
 * Zero-based, as Calendar.MONTH: January is 0.
 */
val Calendar.month: Int
    get() = get(Calendar.MONTH)

val Calendar.year: Int
    get() = get(Calendar.YEAR)

/**
 * 0 to 23.
 */
val Calendar.hour: Int
    get() = get(Calendar.HOUR_OF_DAY)

val Calendar.minute: Int
    get() = get(Calendar.MINUTE)

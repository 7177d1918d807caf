/*
 * Passes a Date only when the map holds a non-null path for it.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.functions.Predicate

import java.util.Date

internal class DatePathPredicate(private val paths: Map<Date, String>) : Predicate<Date> {
    override fun test(it: Date) = paths[it] != null
}

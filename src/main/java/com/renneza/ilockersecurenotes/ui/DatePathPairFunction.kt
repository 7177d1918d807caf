/*
 * Pairs each incoming path string with the Date key fixed at construction, key first.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.functions.Function

import java.util.Date

import kotlin.Pair

internal class DatePathPairFunction(private val key: Date) : Function<String, Pair<Date, String>> {
    override fun apply(it: String) = Pair(key, it)
}

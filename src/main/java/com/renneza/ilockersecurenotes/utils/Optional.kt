package com.renneza.ilockersecurenotes.utils

/**
 * Holds a value that may be missing, for streams such as RxJava 2's Single that cannot carry
 * null.
 */
class Optional<T>(private val value: T?) {

    fun isPresent(): Boolean = value != null

    /**
     * Throws NoSuchElementException when no value is held, so check isPresent first.
     */
    fun get(): T = value ?: throw NoSuchElementException("No value present")
}

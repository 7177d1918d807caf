/*
 * Fills one buffer of the length given at construction, 21 by default, with symbols drawn
 * uniformly from 62 letters and digits, and returns a new String copied from it, so calls share
 * the buffer.
 */
package com.renneza.ilockersecurenotes.encryption

import java.security.SecureRandom

/**
 * Makes random strings of letters and digits, drawn with SecureRandom.
 */
class RandomString(length: Int = 21) {

    private val random = SecureRandom()

    private val buffer = CharArray(length)

    fun nextString(): String {
        for (i in buffer.indices) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)]
        }
        return String(buffer)
    }

    companion object {
        private const val SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

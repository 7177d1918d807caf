/*
 * Exception type for encryption and decryption failures, built from a message, a cause, or both.
 */
package com.renneza.ilockersecurenotes.encryption

class CryptoException : Exception {

    companion object {
        /**
         * Generated serial version UID
         */
        val serialVersionUID = -2827519072151671872L
    }

    constructor(message: String, t: Throwable) : super(message, t)

    constructor(t: Throwable) : super(t)

    constructor(message: String) : super(message)
}

/*
 * Lists seven payment card networks, plus UNKNOWN.
 */
package com.renneza.ilockersecurenotes.utils

enum class CardType {
    VISA, MASTERCARD, DISCOVER, AMEX, DINERSCLUB, JCB, MAESTRO, UNKNOWN
}

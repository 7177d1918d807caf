/*
 * Exposes card type detection by passing the number to CardDetector.
 */
package com.renneza.ilockersecurenotes.utils

object CreditCardUtils {

    fun cardType(number: String): CardType{
        return CardDetector.fromCardNumber(number)
    }
}

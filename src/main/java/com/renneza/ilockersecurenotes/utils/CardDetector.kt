package com.renneza.ilockersecurenotes.utils

object CardDetector {

    /**
     * Tells the card brand from the leading digits (spaces and other non-digits are skipped).
     * Maestro's wide 50/56-69 range is tried last, so Discover's 6011, 644-649 and 65 win over it.
     */
    fun fromCardNumber(number: String): CardType {
        val digits = number.filter { it.isDigit() }
        val first2 = prefix(digits, 2)
        val first3 = prefix(digits, 3)
        val first4 = prefix(digits, 4)
        return when {
            digits.startsWith("4") -> CardType.VISA
            first2 in 51..55 || first4 in 2221..2720 -> CardType.MASTERCARD
            first2 == 34 || first2 == 37 -> CardType.AMEX
            first4 == 6011 || first2 == 65 || first3 in 644..649 -> CardType.DISCOVER
            first3 in 300..305 || first2 == 36 || first2 == 38 -> CardType.DINERSCLUB
            first4 in 3528..3589 -> CardType.JCB
            first2 == 50 || first2 in 56..69 -> CardType.MAESTRO
            else -> CardType.UNKNOWN
        }
    }

    // The first length digits as a number, or -1 when there are fewer digits.
    private fun prefix(digits: String, length: Int): Int =
        if (digits.length >= length) digits.substring(0, length).toInt() else -1
}

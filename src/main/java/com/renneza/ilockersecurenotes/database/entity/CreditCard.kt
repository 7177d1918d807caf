/*
 * A Media entry with an empty path whose equality rests on id alone, while hashCode is left to
 * Media.
 */
package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

class CreditCard(
    createdDate: Date,
    val id: String,
    val cardNumber: String
): Media("", createdDate) {

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if (other !is CreditCard) return false

        return id == other.id
    }
}

/*
 * Room entity for a stored card, keyed by id, whose other fields are all mutable strings.
 */
package com.renneza.ilockersecurenotes.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CreditCardModel(
    @PrimaryKey val id: String,
    var createdDate: String,
    var number: String,
    var name: String,
    var expire: String,
    var cvv: String,
    var backgroundColor: String
)

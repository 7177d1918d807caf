/*
 * An audio Media item with a length and a name. Equality needs Media's own equals to hold plus a
 * matching length and name. hashCode folds the same fields into Media's hash, so equal objects
 * hash alike.
 */
package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

class Audio(
    path: String,
    val length: Long,
    val name: String = "",
    createdDate: Date
):
    Media(path, createdDate) {

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if (other !is Audio) return false
        if (!super.equals(other)) return false

        if (length != other.length) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}

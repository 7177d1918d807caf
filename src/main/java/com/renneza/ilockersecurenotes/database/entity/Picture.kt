/*
 * Media subtype for pictures that adds no fields of its own.
 */
package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

class Picture(
    path: String, createdDate: Date
) : Media(
    path = path, createdDate = createdDate
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Both objects must be Picture, then Media's path comparison decides; hashCode stays
        // Media's path hash.
        if (other !is Picture) return false
        if (!super.equals(other)) return false
        return true
    }
}

/*
 * Base for media items identified by file path: equality and hash use path only, ignoring
 * createdDate, so changing path changes the hash.
 */
package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

open class Media(
    var path: String, var createdDate: Date
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Media) return false
        return path == other.path
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }
}

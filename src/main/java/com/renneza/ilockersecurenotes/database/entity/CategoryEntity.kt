package com.renneza.ilockersecurenotes.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Category as written in backups. In the app LabelEntity took its place, and BackupHelper
 * converts between the two.
 */
@Entity(tableName = "category")
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val categoryName: String,
    var color: Int
) {
    // true for categories the user made
    var customized: Boolean = true
}

/*
 * Room table of labels holding a generated id, a name, a color int and a customized flag; the
 * public column name constants feed the annotations.
 */
package com.renneza.ilockersecurenotes.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = LabelEntity.LABEL_TABLE)
data class LabelEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = LabelEntity.LABEL_COLUMN_ID)
    var id: Long = 0,
    @ColumnInfo(name = LabelEntity.LABEL_COLUMN_NAME)
    val name: String,
    @ColumnInfo(name = LabelEntity.LABEL_COLUMN_COLOR)
    val color: Int
) {

    // true for labels the user made; the seeded "Misc" label is stored with false
    @ColumnInfo(name = "label_customized")
    var customized: Boolean = true

    /**
     * Equality is by id alone, so labels with different names or colors but the same id are equal,
     * and two unsaved labels both at id 0 are equal too; anything that is not a LabelEntity falls
     * to identity comparison and is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is LabelEntity) id == other.id
        else super.equals(other)
    }

    /**
     * Hashes only the id to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        const val LABEL_TABLE = "label"
        const val LABEL_COLUMN_ID = "label_id"
        const val LABEL_COLUMN_NAME = "label_name"
        const val LABEL_COLUMN_COLOR = "label_color"
    }
}

/*
 * Room row for one folder, linked to its parent folder through the parent_id column, with a
 * creation date, a list of files and an item count.
 */
package com.renneza.ilockersecurenotes.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = EncryptedFolder.ERT_FOLDER_TABLE_NAME)
data class EncryptedFolder(
    @ColumnInfo(name = "parent_id")
    val parentId: Long,
    var name: String,
    val createdDate: Date,
    val files: ArrayList<EncryptedFile> = ArrayList(),

    var itemCount: Long = 0
) {
    /**
     * A new folder keeps 0 here so Room assigns the key on insert; two folders whose constructor
     * fields match compare equal even when their keys differ.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "encrypted_folder_id")
    var id: Long = 0 // declared outside the constructor, so not part of equals/hashCode/copy

    companion object {
        const val ERT_FOLDER_TABLE_NAME = "encrypted_folder"
    }
}

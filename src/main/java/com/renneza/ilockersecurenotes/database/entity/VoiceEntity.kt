package com.renneza.ilockersecurenotes.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One voice recording of a note. The path of its encrypted file is the key, so saving the same
 * path again updates the row.
 */
@Entity(tableName = "voice")
data class VoiceEntity(
    @PrimaryKey var path: String,
    var name: String,
    val duration: Long,
    var noteId: Long,
    val createdDate: Date
)

/*
 * Holds one backup snapshot: lists of categories, notes, voice entries and encrypted folders, each
 * empty by default, plus the encryptionKey and okTag strings, which have no defaults and must
 * always be given.
 */
package com.renneza.ilockersecurenotes.backup

import com.renneza.ilockersecurenotes.database.entity.CategoryEntity
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

data class BackupEntity(
    val categories: List<CategoryEntity> = emptyList(),
    val noteEntities: List<NoteEntity> = emptyList(),
    val voiceEntities: List<VoiceEntity> = emptyList(),
    val folderEntities: List<EncryptedFolder> = emptyList(),
    val encryptionKey: String,
    val okTag: String
)

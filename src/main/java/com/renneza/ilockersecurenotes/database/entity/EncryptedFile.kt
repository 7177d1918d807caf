/*
 * Plain data holder for one file: its path, thumbnail path, creation date, extension and renamable
 * display name.
 */
package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

data class EncryptedFile(
    val id: Int, val path: String, val thumbPath: String, val createdDate: Date, val extension: String, var displayName: String
)

package com.renneza.ilockersecurenotes.database.entity

import java.util.Date

/**
 * Data-class equality covers name and the files list contents. Nothing here keeps itemCount in
 * step with files.
 */
data class EncryptedFolder(
    val parentId: Long,
    var name: String,
    val createdDate: Date,
    val files: ArrayList<EncryptedFile> = ArrayList(),

    var itemCount: Long = 0
) {
    var id: Long = 0 // declared outside the constructor, so not part of equals/hashCode/copy

    companion object {
        const val ERT_FOLDER_TABLE_NAME = "encrypted_folder"
    }
}

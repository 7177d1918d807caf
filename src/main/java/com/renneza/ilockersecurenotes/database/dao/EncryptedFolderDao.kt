/*
 * Room access to the encrypted_folder table, where each row has an id and a parent_id. Most reads
 * come both as an async LiveData or Single and as a blocking call, and each read converts columns
 * through EncryptedFolderConverters. A single insert skips an existing id, while insertAll
 * overwrites it. Deletes go either by id or by parent.
 */
package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.TypeConverters
import androidx.room.Update
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import io.reactivex.Single

@Dao
interface EncryptedFolderDao {
    @Query("SELECT * FROM encrypted_folder")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderAll(): Single<List<EncryptedFolder>>

    @Query("SELECT * FROM encrypted_folder")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderAllSync(): List<EncryptedFolder>

    @Query("SELECT * FROM encrypted_folder WHERE encrypted_folder_id = :id")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderById(id: Long): LiveData<EncryptedFolder>

    @Query("SELECT * FROM encrypted_folder WHERE encrypted_folder_id = :id")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderByIdSync(id: Long): EncryptedFolder

    @Query("SELECT * FROM encrypted_folder WHERE parent_id = :parentId")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderByParentId(parentId: Long): LiveData<List<EncryptedFolder>>

    /**
     * Returns the same rows as the LiveData version but emits them once, for callers that need a
     * one-shot result.
     */
    @Query("SELECT * FROM encrypted_folder WHERE parent_id = :parentId")
    @TypeConverters(EncryptedFolderConverters::class)
    fun getEncryptedFolderByParentIdSingle(parentId: Long): Single<List<EncryptedFolder>>

    /**
     * IGNORE leaves an existing row with the same id untouched and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertEncryptedFolder(encryptedFolder: EncryptedFolder)

    @Update
    fun updateEncryptedFolder(encryptedFolder: EncryptedFolder)

    /**
     * A restored folder replaces the row with the same id, so the root folder the app made on
     * its start takes the backup's files.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(encryptedFolders: List<EncryptedFolder>)

    @Query("DELETE FROM encrypted_folder WHERE encrypted_folder_id = :id")
    fun deleteEncryptedFolderById(id: Long)

    /**
     * Removes only rows whose parent_id equals parentId, that is direct children, not their
     * descendants.
     */
    @Query("DELETE FROM encrypted_folder WHERE parent_id = :parentId")
    fun deleteEncryptedFolderByParentId(parentId: Long)
}

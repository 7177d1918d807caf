package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

@Dao
interface VoiceDao {

    @Query("SELECT * FROM voice WHERE noteId = :noteId")
    fun getVoicesByNoteId(noteId: Long): LiveData<List<VoiceEntity>>

    @Query("SELECT * FROM voice WHERE noteId = :noteId")
    fun getVoicesByNoteIdSync(noteId: Long): List<VoiceEntity>

    @Query("SELECT * FROM voice")
    fun loadAllVoicesSync(): List<VoiceEntity>

    @Query("SELECT * FROM voice WHERE path = :path")
    fun getVoiceByPathSync(path: String): VoiceEntity?

    /**
     * The pattern is bound as given and matched against the path, so the caller supplies any %
     * wildcards. With several matches the first row is returned.
     */
    @Query("SELECT * FROM voice WHERE path LIKE :fileName")
    fun getVoiceByFileNameSync(fileName: String): VoiceEntity?

    @Insert
    fun insertVoice(voiceEntity: VoiceEntity)

    /**
     * A restored voice replaces the row with the same path.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(voiceEntities: List<VoiceEntity>)

    /**
     * Matches the row by path.
     */
    @Update
    fun updateVoice(voiceEntity: VoiceEntity)

    @Query("DELETE FROM voice WHERE path = :path")
    fun deleteVoice(path: String)

    @Query("DELETE FROM voice")
    fun deleteAllVoices()
}

/*
 * Declares the note operations: inserts, updates and deletes of NoteEntity rows, and reads that
 * mostly come in pairs, a LiveData form to observe and a Sync form that returns the rows directly
 * to the caller.
 */
package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import com.renneza.ilockersecurenotes.database.entity.NoteEntity

/**
 * Notes DAO. Its implementation, with the SQL, is the hand-kept NoteDao_Impl that
 * AppDatabase.noteDao() returns.
 */
interface NoteDao {
    fun insertAll(items: List<@JvmSuppressWildcards NoteEntity>)

    fun insertNote(item: NoteEntity): Long

    fun deleteNotes(vararg items: NoteEntity)

    fun updateNotes(vararg items: NoteEntity)

    fun updateNote(item: NoteEntity)

    fun deleteAllNotes()

    fun loadAllNotes(): LiveData<List<NoteEntity>>

    fun loadAllNotesSync(): List<NoteEntity>

    fun getNoteById(id: Long): LiveData<NoteEntity>

    fun getNoteByIdSync(id: Long): NoteEntity?

    fun getNotesByQuery(query: String): LiveData<List<NoteEntity>>

    fun getNoteCount(): LiveData<Int>
}

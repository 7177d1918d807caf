/*
 * After a note save, takes the returned id as the note's id unless it is NOTE_UPDATED, then links
 * the voice entity to the note's id.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity
import com.renneza.ilockersecurenotes.viewmodel.CreateNewNoteViewModel

import io.reactivex.functions.Consumer

internal class NoteIdConsumer(
    private val note: NoteEntity,
    private val voiceEntity: VoiceEntity
) : Consumer<Long> {
    override fun accept(savedId: Long?) {
        // A returned value such as 42 becomes note.id, while NOTE_UPDATED keeps the current id. A
        // null value throws on the line below.
        if (savedId != CreateNewNoteViewModel.NOTE_UPDATED) {
            note.id = savedId!!
        }
        voiceEntity.noteId = note.id
    }
}

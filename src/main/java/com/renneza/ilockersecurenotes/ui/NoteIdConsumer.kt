package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.functions.Consumer

internal class NoteIdConsumer(
    private val note: NoteEntity,
    private val voiceEntity: VoiceEntity
) : Consumer<Long> {
    override fun accept(l: Long?) {
        // -1 keeps the current id; other values replace it. Null throws.
        if (l != -1L) {
            note.id = l!!
        }
        voiceEntity.noteId = note.id
    }
}

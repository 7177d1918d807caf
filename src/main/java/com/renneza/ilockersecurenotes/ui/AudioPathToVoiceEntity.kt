/*
 * Maps an incoming path to a new VoiceEntity with that path, copying name, duration, note id and
 * created date from the given entity.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.functions.Function

internal class AudioPathToVoiceEntity(private val voiceEntity: VoiceEntity) : Function<String, VoiceEntity> {
    override fun apply(it: String) = voiceEntity.run {
        VoiceEntity(it, name, duration, noteId, createdDate)
    }
}

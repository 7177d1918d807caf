/*
 * Ignores its Long input and returns the fragment's encryption stream for the voice entity's path
 * as read at call time.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class EncryptAudioFunction(
    private val voiceEntity: VoiceEntity,
    private val fragment: CreateNewNoteFragment
) : Function<Long, Flowable<String>> {
    override fun apply(it: Long) = fragment.mediaEncrypter.encryptAudio(voiceEntity.path)
}

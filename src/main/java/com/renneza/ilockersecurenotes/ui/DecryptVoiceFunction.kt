/*
 * Decrypts a voice entity's audio through the fragment's mediaEncrypter and turns each resulting
 * path into a copy of the entity pointing at it.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context

import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class DecryptVoiceFunction(
    private val context: Context,
    private val fragment: CreateNewNoteFragment
) : Function<VoiceEntity, Flowable<VoiceEntity>> {
    override fun apply(voiceEntity: VoiceEntity) =
        fragment.mediaEncrypter.decryptAudio(context, voiceEntity.path)
            .map(AudioPathToVoiceEntity(voiceEntity))
}

/*
 * Points the voice entity at the encrypted-media path, then returns the view model's save of it as
 * a Completable.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

internal class SaveVoicePathFunction(
    private val voiceEntity: VoiceEntity,
    private val fragment: CreateNewNoteFragment
) : Function<String, CompletableSource> {
    override fun apply(pathToEncryptedMedia: String): Completable =
        fragment.viewModel.saveVoice(voiceEntity.apply {
            path = pathToEncryptedMedia
        })
}

/*
 * After the voice is saved, adds it to the fragment's media list, saves the note and dismisses the
 * encryption progress dialog when one exists.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.VoiceEntity

import io.reactivex.functions.Action

internal class SaveVoiceCompleteAction(
    private val voiceEntity: VoiceEntity,
    private val fragment: CreateNewNoteFragment
) : Action {
    override fun run() {
        fragment.bindAdditionalAudioToMediaList(listOf(voiceEntity))
        fragment.saveNote()
        fragment.encryptMediaProgressDialog?.dismiss()
    }
}

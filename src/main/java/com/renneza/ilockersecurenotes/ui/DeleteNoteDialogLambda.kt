/*
 * Runs when a note deletion is confirmed. A stored note is deleted on the io scheduler with
 * results on the main thread, and the subscription joins the fragment's disposables. Success
 * finishes the activity and failure shows a snackbar. With no note, it goes back.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeleteNoteDialogLambda(val fragment: CreateNewNoteFragment) : () -> Unit {
    override fun invoke() {
        val noteEntity = fragment.noteEntity
        if (noteEntity != null) {
            fragment.viewModel
                .deleteNote(noteEntity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(DeleteNoteSubscribeConsumer(this))
                .subscribe(DeleteNoteDoneAction(this), DeleteNoteErrorConsumer(this))

        } else {
            // no stored note to delete, just go back
            fragment.activity?.onBackPressed()
        }
    }
}

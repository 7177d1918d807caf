/*
 * Finishes the host activity when deletion completes; if the fragment is detached, nothing
 * happens.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.functions.Action

class DeleteNoteDoneAction(private val parent: DeleteNoteDialogLambda) : Action {
    override fun run() {
        parent.fragment.activity?.finish()
    }
}

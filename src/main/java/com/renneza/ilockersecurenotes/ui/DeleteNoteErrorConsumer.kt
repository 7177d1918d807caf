/*
 * Shows a short snackbar saying the note deletion failed, anchored on the fragment's root layout;
 * the error itself is not inspected.
 */
package com.renneza.ilockersecurenotes.ui

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.renneza.ilockersecurenotes.R

import io.reactivex.functions.Consumer

class DeleteNoteErrorConsumer(private val parent: DeleteNoteDialogLambda) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Requires the fragment's view to still exist when the error arrives, otherwise the !!
        // throws.
        val viewGroup = parent.fragment.view!!.findViewById<ConstraintLayout>(R.id.root_layout)

        Snackbar
            .make(viewGroup, parent.fragment.getString(R.string.delete_note_failed), Snackbar.LENGTH_SHORT)
            .show()
    }
}

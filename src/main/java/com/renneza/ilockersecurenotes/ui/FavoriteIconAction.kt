/*
 * Sets the fragment's favorite button image from the note's favDate. A value of 0 shows the
 * favorite icon, and any other value shows the unfavorite one.
 */
package com.renneza.ilockersecurenotes.ui

import android.widget.ImageView

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.NoteEntity

import io.reactivex.functions.Action

internal class FavoriteIconAction(
    private val note: NoteEntity,
    private val fragment: CreateNewNoteFragment
) : Action {
    override fun run() {
        // Throws if the fragment has no view when run.
        fragment.view!!.findViewById<ImageView>(R.id.btn_favorite_icon).setImageResource(
            if (note.favDate == 0L) R.drawable.ic_favorite_black_24dp else R.drawable.ic_unfavorite_black_24dp
        )
    }
}

/*
 * Handles taps in a note's label list, reaching the fragment through the owning factory. Tapping a
 * label removes it from the note, redraws the labels and saves. Tapping add hides the keyboard and
 * opens label choosing, passing the labels the note already has.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.ui.adapter.LabelItemInNoteAdapter
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DisplayUtils

internal class LabelItemListener(private val owner: LabelListAdapterFactory) : LabelItemInNoteAdapter.ItemActionListener {
    override fun onItemClick(labelId: Long) {
        // Creates the note first so the removal and save have a note to act on.
        if (owner.fragment.noteEntity == null) {
            owner.fragment.createNoteIfNotExists()
        }
        // If the note is still null, the removal is skipped.
        owner.fragment.noteEntity?.removeLabel(labelId)
        owner.fragment.showLabel()
        owner.fragment.shouldSaveNote = true
        owner.fragment.saveNote()
    }


    override fun onAddClick() {
        val act = owner.fragment.activity
        // Without an attached activity the add tap does nothing.
        if (act != null) {
            DeviceUtils.hideSoftKeyboard(act)
            DisplayUtils.openLabelChooseForResult(
                owner.fragment,
                act,
                CreateNewNoteFragment.REQUEST_CODE_CHOOSE_LABEL,
                owner.fragment.noteEntity?.labelList
            )
        }
    }
}

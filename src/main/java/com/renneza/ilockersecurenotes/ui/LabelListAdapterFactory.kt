/*
 * Creates a label adapter, passing true and a LabelItemListener that reaches the fragment through
 * this factory.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.ui.adapter.LabelItemInNoteAdapter

internal class LabelListAdapterFactory(val fragment: CreateNewNoteFragment) : () -> LabelItemInNoteAdapter {
    override fun invoke() = LabelItemInNoteAdapter(true, LabelItemListener(this))
}

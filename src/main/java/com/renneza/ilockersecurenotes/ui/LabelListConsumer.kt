/*
 * Turns the loaded labels into this note's labels and hands them to the fragment's label adapter,
 * in the note's own label order.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.database.entity.NoteEntity

import io.reactivex.functions.Consumer

class LabelListConsumer(
    private val note: NoteEntity,
    private val fragment: CreateNewNoteFragment
) : Consumer<List<LabelEntity>> {
    override fun accept(t: List<LabelEntity>) {
        val data = mutableListOf<LabelEntity>()
        // resolve each label id of the note to its loaded label entity
        note.labelList.forEach { label ->
            val entity =
                t.first {
                    it.id == label
                }
            data.add(entity)
        }
        fragment.labelListAdapter.setData(data)
    }
}

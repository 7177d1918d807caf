/*
 * Shows notes as cards, decrypting each title and body when a row is bound and turning the note's
 * label ids into label chips using a separately supplied label list. setData and setLabels each
 * replace their list wholesale and redraw every row, so they may be called in either order, and a
 * null argument is ignored. A tap on a card hands the bound note to the listener.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.ui.adapter.viewholder.NoteItemViewHolder
import timber.log.Timber

class TrashAdapter(
    private val context: Context,
    private val encrypter: Encrypter,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<NoteItemViewHolder>() {

    /**
     * Both lists are owned by the adapter and replaced only through setData and setLabels; data
     * gives row positions, labels is only a lookup table.
     */
    private val data = mutableListOf<NoteEntity>()
    private val labels = mutableListOf<LabelEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteItemViewHolder {
        return NoteItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: NoteItemViewHolder, position: Int) {
        val noteEntity = data[position]
        // Labels are resolved at bind time; ids not in labels yet show no chip.
        val labelsOfNote = findLabelsOfNote(noteEntity)

        // A title that fails to decrypt comes back empty from decrypt and hides the title view,
        // just like a truly empty title.
        val title = decrypt(noteEntity.noteTitle)
        if (title.isEmpty()) {
            holder.title.visibility = View.GONE
        } else {
            holder.title.visibility = View.VISIBLE
            holder.title.text = title
        }
        holder.content.text = decrypt(noteEntity.noteContent)

        // A new layout manager and label adapter are built on every bind, replacing whatever a
        // recycled holder carried from its previous note.
        val flexboxLayoutManager = FlexboxLayoutManager(holder.labelList.context).apply {
            flexWrap = FlexWrap.WRAP
            alignItems = AlignItems.STRETCH
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
        }
        holder.labelList.layoutManager = flexboxLayoutManager

        val labelsAdapter = LabelItemInNoteAdapter()

        holder.labelList.adapter = labelsAdapter
        labelsAdapter.setData(labelsOfNote)

        // A favDate above zero shows the favourite icon; zero or negative hides it.
        if (noteEntity.favDate > 0) {
            holder.favIcon.visibility = View.VISIBLE
        } else {
            holder.favIcon.visibility = View.GONE
        }

        holder.setUpFontSize(context)

        holder.itemView.setOnClickListener {
            listener.onItemClick(noteEntity)
        }
    }

    /**
     * Any exception from the encrypter is logged and becomes an empty string, so one unreadable
     * note blanks its text rather than failing the whole list.
     */
    private fun decrypt(input: String): String {
        return try {
            encrypter.decrypt(input)
        } catch (exception: Exception) {
            Timber.tag("TrashAdapter").e(exception)
            ""
        }
    }

    /**
     * Null keeps the current rows; an empty list clears them.
     */
    fun setData(newData: List<NoteEntity>?) {
        newData?.let {
            data.clear()
            data.addAll(it)
            notifyDataSetChanged()
        }
    }

    fun setLabels(newLabels: List<LabelEntity>?) {
        newLabels?.let {
            labels.clear()
            labels.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * Chips follow the order of the note's ids, not of labels, and a repeated id yields the same
     * label twice; each id is a linear search over labels.
     */
    private fun findLabelsOfNote(note: NoteEntity): List<LabelEntity> {
        val labelsInNote = mutableListOf<LabelEntity>()
        note.labelList.forEach { labelId ->
            // An id whose label is not (or no longer) loaded is skipped.
            labels.firstOrNull {
                it.id == labelId
            }?.let { labelsInNote.add(it) }
        }
        return labelsInNote
    }

    interface OnItemClickListener {
        fun onItemClick(noteEntity: NoteEntity)
    }
}

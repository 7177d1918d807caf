/*
 * Shows encrypted notes as cards in a RecyclerView, decrypting each title and content at bind time
 * and drawing the note's labels as a nested flexbox list of chips. Selection is kept by adapter
 * position in a sparse boolean map. selectItem toggles a position and posts a payload so that only
 * the row background is redrawn, and getSelectedNotes and selectingNoteCount read the same map.
 * setData and setLabels swap their inputs and force a full rebind.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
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

class NoteListAdapter(
        private val context: Context,
        private val encrypter: Encrypter,
        private val listener: OnItemActionListener,
        private var labels: List<LabelEntity>?
) : RecyclerView.Adapter<NoteItemViewHolder>() {
    /**
     * Indexes here match adapter positions and the keys of selectedPos.
     */
    private val data: MutableList<NoteEntity> = mutableListOf()
    /**
     * A deselected position stays in the map as a false entry, so readers must check the value and
     * not rely on size().
     */
    private val selectedPos = SparseBooleanArray()

    /**
     * Marker payload that tells the partial bind to refresh only the selection background.
     */
    private class SelectNotePayload

    interface OnItemActionListener {
        fun onItemClick(note: NoteEntity, pos: Int)
        fun onItemLongClick(note: NoteEntity, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_note, parent, false)

        return NoteItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: NoteItemViewHolder, position: Int) {
        val note = data[position]
        // This is null when no label list was supplied, and the chip adapter then gets no data.
        val noteLabels = findLabelsOfNote(note)

        //region Title
        val title = decrypt(note.noteTitle)
        // A title that fails to decrypt comes back empty from decrypt and is hidden just like a
        // missing one.
        if (title.isEmpty()) {
            holder.title.visibility = View.GONE
        } else {
            holder.title.visibility = View.VISIBLE
            holder.title.text = title
        }
        //endregion
        //region Content
        val content = note.noteContent
        // Content is decrypted only when present; when it is null or empty, both the text and the
        // divider are hidden.
        if (content.isNullOrEmpty()) {
            holder.content.visibility = View.GONE
            holder.divider.visibility = View.GONE
        } else {
            holder.content.text = decrypt(content)
            holder.content.visibility = View.VISIBLE
            holder.divider.visibility = View.VISIBLE
        }
        //endregion
        //region Labels
        holder.labelList.run {
            // A new wrapping flexbox manager and chip adapter are built on every bind, so a
            // recycled holder drops the previous note's labels.
            layoutManager = FlexboxLayoutManager(context).also {
                it.flexWrap = FlexWrap.WRAP
                it.alignItems = AlignItems.STRETCH
                it.flexDirection = FlexDirection.ROW
                it.justifyContent = JustifyContent.FLEX_START
            }
            adapter = LabelItemInNoteAdapter(
                    listener = object : LabelItemInNoteAdapter.ItemActionListener {
                        override fun onItemClick(labelId: Long) {
                            // Tapping a label chip acts the same as tapping the note itself.
                            listener.onItemClick(note, position)
                        }

                        override fun onAddClick() {
                            // do nothing
                        }
                    }
            ).apply {
                if (noteLabels != null) {
                    setData(noteLabels)
                }
            }
            setOnClickListener {
                listener.onItemClick(note, position)
            }
        }
        //endregion
        //region Cover
        val cover = note.coverPath
        // Glide loads the cover path, crops it to the centre and rounds its corners by 20 pixels;
        // with no path the image view is hidden.
        if (!cover.isNullOrEmpty()) {
            Glide.with(context)
                    .load(note.coverPath)
                    .apply(
                            RequestOptions()
                                    .transforms(
                                            CenterCrop(),
                                            RoundedCorners(20)
                                    )
                    )
                    .into(holder.cover)
            holder.cover.visibility = View.VISIBLE
        } else {
            holder.cover.visibility = View.GONE
        }
        //endregion
        //region Fav icon
        if (note.favDate > 0) {
            holder.favIcon.visibility = View.VISIBLE
        } else {
            holder.favIcon.visibility = View.GONE
        }
        //endregion
        holder.setUpFontSize(context)
        //region Select color
        if (selectedPos[position]) {
            holder.itemView.setBackgroundResource(R.drawable.bg_item_note_selected)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_item_note)
        }
        //endregion
        //region Listener
        holder.itemView.setOnClickListener {
            listener.onItemClick(note, position)
        }
        holder.itemView.setOnLongClickListener {
            listener.onItemLongClick(note, position)
            true
        }
        //endregion
    }

    override fun onBindViewHolder(holder: NoteItemViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payloads this falls back to the full bind. A SelectNotePayload swaps only the
        // background, so selectItem(3, false) redraws just the background of row 3.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        }
        payloads.forEach {
            if (it is SelectNotePayload) {
                if (selectedPos[position]) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_item_note_selected)
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.bg_item_note)
                }
            }
        }
    }

    /**
     * Any decryption failure is logged and shown as an empty string, so one bad note does not
     * break the bind.
     */
    private fun decrypt(input: String): String {
        return try {
            encrypter.decrypt(input)
        } catch (e: Exception) {
            Timber.tag("NoteAdapter").e(e)
            ""
        }
    }

    /**
     * Returns the labels in the order of the note's stored ids, looking each id up linearly in the
     * label list. For example, ids [5, 2] with both labels present give [label 5, label 2].
     */
    private fun findLabelsOfNote(note: NoteEntity): List<LabelEntity>? {
        labels?.let { labels ->
            val result = arrayListOf<LabelEntity>()

            // An id without a label (one just deleted, before the notes list updates) is skipped.
            note.labelList.forEach { labelId ->
                labels.firstOrNull { it.id == labelId }?.let { result.add(it) }
            }
            return result
        }
        return null
    }

    fun setLabels(labels: List<LabelEntity>) {
        this.labels = labels
        notifyDataSetChanged()
    }

    /**
     * Walks only the stored keys, which are in ascending order, and keeps those flagged true, so
     * notes come back in position order.
     */
    fun getSelectedNotes(): List<NoteEntity> {
        val list = mutableListOf<NoteEntity>()

        for (i in 0 until selectedPos.size()) {
            val pos = selectedPos.keyAt(i)

            if (selectedPos[pos]) {
                list.add(data[pos])
            }
        }

        return list
    }

    /**
     * Replaces the whole list and rebinds every row; selectedPos is not changed here.
     */
    fun setData(newData: List<NoteEntity>) {
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
    }

    fun selectItem(pos: Int, preventDeselect: Boolean) {
        // With preventDeselect, a row that is already selected stays selected; otherwise the flag
        // flips, so true becomes false.
        if (preventDeselect && selectedPos[pos]) return
        selectedPos.put(pos, !selectedPos[pos])
        notifyItemChanged(pos, SelectNotePayload())
    }

    fun clearAllSelectedItems() {
        selectedPos.clear()
        notifyDataSetChanged()
    }

    /**
     * Counts only the true entries, because deselected positions remain as false keys.
     */
    fun selectingNoteCount(): Int {
        var counter = 0
        for (i in 0 until selectedPos.size()) {
            val pos = selectedPos.keyAt(i)
            if (selectedPos[pos]) counter++
        }
        return counter
    }

}

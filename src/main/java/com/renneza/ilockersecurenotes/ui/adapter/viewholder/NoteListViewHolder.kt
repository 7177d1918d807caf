/*
 * Holds the nested RecyclerView of a row that itself contains a list of notes.
 */
package com.renneza.ilockersecurenotes.ui.adapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R

class NoteListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
}

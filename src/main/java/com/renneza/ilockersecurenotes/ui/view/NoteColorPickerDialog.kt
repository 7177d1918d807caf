/*
 * Shows a dialog with a four-column grid of color swatches and reports the tapped color id to the
 * caller's callback. The init block inflates the layout, attaches the grid adapter and builds the
 * AlertDialog once, and show and dismiss both reuse that same dialog. Tapping a swatch does not
 * close the dialog. The callback receives the picker itself so it can call dismiss.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DisplayUtils

class NoteColorPickerDialog(
    context: Context,
    private val onColorClicked: (dialog: NoteColorPickerDialog, color: Int) -> Unit
) {

    private val dialog: AlertDialog

    init {
        val view = View.inflate(context, R.layout.dialog_note_color, null)

        view.findViewById<RecyclerView>(R.id.recycler_view_colors).apply {
            layoutManager = GridLayoutManager(context, 4)
        }.adapter = ColorsAdapter(context)

        dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_circle)
    }

    /**
     * Declared inner so its click handler can hand the enclosing picker to onColorClicked.
     */
    inner class ColorsAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        // Note color ids, resolved to color resources by DisplayUtils.mapColorToResource
        val colors = intArrayOf(1, 2, 3, 4, 5, 6, 7)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_color, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The id at this position is mapped to a color resource and then resolved to a color
            // int, which is used to tint the circle image.
            val color = ContextCompat.getColor(
                context,
                DisplayUtils.mapColorToResource(colors[position])
            )
            DisplayUtils.applyColorFilter(holder.imageView, color)
            holder.imageView.setOnClickListener {
                onColorClicked(this@NoteColorPickerDialog, colors[position])
            }

        }

        override fun getItemCount(): Int {
            return colors.size
        }
    }
}

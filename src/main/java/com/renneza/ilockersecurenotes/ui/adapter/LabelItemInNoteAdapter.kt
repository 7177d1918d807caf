/*
 * Shows a note's labels as colored chips, with an extra "add label" chip at the end when
 * isEditMode is set. getItemCount adds that trailing row only in edit mode. onBindViewHolder
 * treats any position at or past the data size as that row, so labels and the add chip share one
 * layout and one holder type. Taps go to the optional listener: a label reports its id and the add
 * chip calls onAddClick. getLabelContent turns the current label names into one string.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

/**
 * With the defaults the adapter is read-only: there is no add row and no click handling.
 */
class LabelItemInNoteAdapter(
    private val isEditMode: Boolean = false,
    private val listener: ItemActionListener? = null,
) : RecyclerView.Adapter<LabelItemInNoteAdapter.LabelChooseViewHolder>() {
    private val data: ArrayList<LabelEntity> by lazy { ArrayList<LabelEntity>() }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelChooseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_label_in_note, parent, false)
        return LabelChooseViewHolder(view)
    }

    fun setData(newData: List<LabelEntity>) {
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * For example, 2 labels in edit mode give 3 rows, and position 2 is the add row.
     */
    override fun getItemCount(): Int {
        return if(isEditMode) {
            data.size + 1
        } else {
            data.size
        }
    }

    override fun onBindViewHolder(holder: LabelChooseViewHolder, position: Int) {
        // This branch is reached only in edit mode, because otherwise the count equals data.size.
        if(position >= data.size) {
            holder.bindAddItem(listener)
        } else {
            holder.bind(data[position], listener, isEditMode)
        }

        // Font size is reapplied on every bind, so a recycled holder picks up a changed setting.
        holder.setUpFontSize(holder.itemView.context)
    }

    /**
     * This is the standard Kotlin list form; for example, the names Work and Home give "[Work,
     * Home]".
     */
    fun getLabelContent(): String {
        return data.map { it.name }.toString()
    }

    class LabelChooseViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val tvLabel = itemView.findViewById<AppCompatTextView>(R.id.label)

        /**
         * In edit mode a delete icon is drawn at the end of the chip; the listener receives only
         * the label id.
         */
        fun bind(label: LabelEntity, listener: ItemActionListener?, isEditMode: Boolean) {
            tvLabel.text = label.name
            tvLabel.setBackgroundResource(DisplayUtils.mapColorToRoundedBackground(label.color))
            if(isEditMode) {
                tvLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_delete_label, 0)
            }

            if(listener != null) {
                itemView.setOnClickListener {
                    listener.onItemClick(label.id)
                }
            }

            // The chip is stretched to fill spare row space only when its params come from
            // FlexboxLayoutManager; other layout managers leave them unchanged.
            val layoutParams = tvLabel.layoutParams
            if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                layoutParams.flexGrow = 1.0f
            }
        }

        /**
         * With no listener, the add row is blanked and made unclickable, so nothing can be tapped
         * there.
         */
        fun bindAddItem(listener: ItemActionListener?) {
            if (listener == null) {
                tvLabel.text = ""
                tvLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                itemView.setOnClickListener(null)
                return
            }
            tvLabel.text = tvLabel.context.getString(R.string.add_label)
            // A transparent background replaces any colored chip background left from a recycled
            // label row.
            tvLabel.setBackgroundColor(ContextCompat.getColor(tvLabel.context, R.color.transparent))
            tvLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_label, 0, 0, 0)
            itemView.setOnClickListener {
                listener.onAddClick()
            }

            val layoutParams = tvLabel.layoutParams
            if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                layoutParams.flexGrow = 1.0f
            }

        }

        fun setUpFontSize(context: Context) {
            val fontPercentage = SharedPrefsHelper.getFontSizeSettings(context)
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.font_size_small) * fontPercentage)
        }
    }

    /**
     * Callbacks for the add chip and for label taps; a label tap reports the tapped label's id.
     */
    interface ItemActionListener {
        fun onAddClick()
        fun onItemClick(labelId: Long)
    }

}

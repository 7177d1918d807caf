/*
 * Edits labels inline in a RecyclerView. Position 0 is always a blank row for creating a label,
 * and each later position shows data[position - 1]. Each holder keeps the bound label's id and
 * colour in fields, so Done and Delete send a new LabelEntity built from the edited text and any
 * colour picked in the bottom sheet. Existing rows start read-only with only Edit visible;
 * pressing Edit, focusing the text or picking a colour shows Done and Delete instead. The adapter
 * only reports actions through ItemActionListener, and its rows change only when setData is called
 * again.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.ui.LabelColorBottomSheetDialogFragment
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class LabelAdapter(
    private val fm: FragmentManager,
    private val listener: ItemActionListener
) : RecyclerView.Adapter<LabelAdapter.LabelViewHolder>() {

    private val data: ArrayList<LabelEntity> by lazy { arrayListOf() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_label, parent, false)
        return LabelViewHolder(view, fm)
    }

    override fun getItemCount(): Int {
        // The extra item is the add row, so an empty list still shows one row.
        return data.size + 1
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        // Position 0 binds the add row; position 1 maps to data[0], and so on.
        if (position <= 0) {
            holder.bind(listener)
        } else {
            val label = data[position - 1]
            holder.bind(label, listener)
        }
        holder.setUpFontSize(holder.itemView.context)
    }

    fun setData(newData: List<LabelEntity>) {
        data.apply {
            clear()
            addAll(newData)
        }
        notifyDataSetChanged()
    }

    class LabelViewHolder(view: View, private val fm: FragmentManager) : RecyclerView.ViewHolder(view) {

        private val textLabel: EditText = itemView.findViewById(R.id.textLabel)
        private val imgLabel: ImageView = itemView.findViewById(R.id.imgLabel)
        private val btnDone: View = itemView.findViewById(R.id.imgDone)
        private val btnDelete: View = itemView.findViewById(R.id.imgDelete)
        private val btnEdit: View = itemView.findViewById(R.id.imgEdit)

        /**
         * Per-row state, rewritten by each bind because holders are recycled; the colour picker
         * callback updates currentColor before Done or Delete reads it.
         */
        private var currentColor: Int = 1
        private var currentId: Long = 0

        fun bind(cate: LabelEntity, listener: ItemActionListener) {
            currentId = cate.id
            currentColor = cate.color
            textLabel.setText(cate.name)
            // This listener only reveals Done and Delete; it never hides them again.
            textLabel.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        btnDone.visibility = View.VISIBLE
                        btnDelete.visibility = View.VISIBLE
                        btnEdit.visibility = View.GONE
                    }
                }
            imgLabel.setImageResource(DisplayUtils.mapColorToCircleBackground(cate.color))
            imgLabel.setOnClickListener {
                DisplayUtils.openLabelColorBottomSheet(fm,
                    object : LabelColorBottomSheetDialogFragment.BottomSheetItemClickListener {
                        override fun onItemClick(color: Int) {
                            imgLabel.setImageResource(
                                DisplayUtils.mapColorToCircleBackground(
                                    color
                                )
                            )
                            currentColor = color
                            btnDone.visibility = View.VISIBLE
                            btnDelete.visibility = View.VISIBLE
                            btnEdit.visibility = View.GONE
                        }
                    })
            }
            btnDone.setOnClickListener {
                // Uses the text now in the field and currentColor, so unsaved edits and the picked
                // colour are what the listener receives.
                listener.onDoneClick(LabelEntity(currentId, textLabel.text.toString(), currentColor))
            }
            btnDelete.setOnClickListener {
                listener.onDeleteClick(LabelEntity(currentId, textLabel.text.toString(), currentColor))
            }
            btnEdit.setOnClickListener {
                btnDone.visibility = View.VISIBLE
                btnDelete.visibility = View.VISIBLE
                btnEdit.visibility = View.GONE
                textLabel.isFocusable = true
                textLabel.isFocusableInTouchMode = true
                textLabel.isCursorVisible = true
                textLabel.requestFocus(textLabel.text.length)
                textLabel.setSelection(textLabel.text.length)
                // The soft keyboard is forced open only when the view's context is an Activity.
                if (itemView.context is Activity) {
                    DeviceUtils.forceShowSoftKeyboard(itemView.context as Activity)
                }
            }
            // Set after the listeners so a holder last used for the add row returns to read-only;
            // in Android, setFocusable(false) also turns off focusable-in-touch-mode.
            textLabel.isFocusable = false
            textLabel.isCursorVisible = false
            btnDone.visibility = View.GONE
            btnDelete.visibility = View.GONE
            btnEdit.visibility = View.VISIBLE
        }

        /**
         * Binds the add row: an empty field, the add icon, and only Done shown, with the field
         * editable right away.
         */
        fun bind(listener: ItemActionListener) {
            textLabel.setText("")
            // Reset so a new label does not take the colour of the label row this holder showed.
            currentColor = 1
            // Cleared so the focus handler from an existing row does not show Delete on the add
            // row.
            textLabel.onFocusChangeListener = null
            imgLabel.setImageResource(R.drawable.ic_add)
            imgLabel.setOnClickListener {
                DisplayUtils.openLabelColorBottomSheet(fm,
                    object : LabelColorBottomSheetDialogFragment.BottomSheetItemClickListener {
                        override fun onItemClick(color: Int) {
                            imgLabel.setImageResource(
                                DisplayUtils.mapColorToCircleBackground(
                                    color
                                )
                            )
                            currentColor = color
                        }
                    })
            }
            btnDone.setOnClickListener {
                // No id is passed, so the id comes from LabelEntity's constructor default and the
                // listener gets only the name and colour.
                listener.onEmptyDoneClick(LabelEntity(name = textLabel.text.toString(), color = currentColor))
            }
            btnDone.visibility = View.VISIBLE
            btnDelete.visibility = View.GONE
            btnEdit.visibility = View.GONE
            textLabel.isFocusable = true
            textLabel.isFocusableInTouchMode = true
            textLabel.isCursorVisible = true
        }

        fun setUpFontSize(context: Context) {
            val appearance = SharedPrefsHelper.getFontSizeSettings(context)
            // Same scaling as the folder list, applied to the small font dimension.
            textLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                appearance * context.resources.getDimension(R.dimen.font_size_small)
            )
        }
    }


    /**
     * Done on an existing row calls onDoneClick, Delete calls onDeleteClick, and Done on the add
     * row at position 0 calls onEmptyDoneClick.
     */
    interface ItemActionListener {
        fun onDeleteClick(labelEntity: LabelEntity)
        fun onDoneClick(labelEntity: LabelEntity)

        /**
         * Create new Label
         */
        fun onEmptyDoneClick(labelEntity: LabelEntity)
    }
}

/*
 * Shows the labels a user can pick from, with a fixed row at position 0 for creating a new label.
 * setData replaces the backing list and redraws every row. getItemCount adds one row for the add
 * row, so every label row sits one position after its data index. The add row takes a typed name,
 * lets the user choose a color from a bottom sheet shown through the FragmentManager, and hands a
 * new LabelEntity to onAddItemClick; tapping an existing row reports its id through onItemClick.
 * Both holder types scale their text by a stored font percentage when they are created.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.ui.LabelColorBottomSheetDialogFragment
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class LabelChooseAdapter(
    private val fm: FragmentManager,
    private val listener: ItemActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes; getItemViewType gives TYPE_ADD only to position 0 (or a negative position).
     */
    companion object {
        private const val TYPE_ADD = 1
        private const val TYPE_NORMAL = 2
    }

    /**
     * Lazily created backing list owned by the adapter; setData copies entries into it rather than
     * keeping the caller's list.
     */
    private val data: ArrayList<LabelEntity> by lazy { ArrayList<LabelEntity>()}

    /**
     * Font size is set once per created holder, not on each bind, so a recycled holder keeps the
     * size it was created with.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            TYPE_ADD -> {
                val view = inflater.inflate(R.layout.item_label_choose_add, parent, false)
                val viewHolder = LabelChooseAddViewHolder(view, fm)
                viewHolder.setUpFontSize(parent.context)
                viewHolder
            }

            else -> {
                val view = inflater.inflate(R.layout.item_label_choose, parent, false)
                val viewHolder = LabelChooseViewHolder(view)
                viewHolder.setUpFontSize(parent.context)
                viewHolder
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds the add row too, and that clears any text the user has typed
     * into it.
     */
    fun setData(newData: List<LabelEntity>) {
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * For example, 3 labels give 4 rows: the add row at 0 and labels at positions 1 to 3.
     */
    override fun getItemCount(): Int {
        return data.size + 1
    }

    /**
     * The type checks make sure a holder is only bound with the data it can show; position 2 binds
     * data[1].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if((position <= 0) && (holder is LabelChooseAddViewHolder)) {
            holder.bind(listener)
        } else if (holder is LabelChooseViewHolder) {
            val labelIndex = position - 1
            holder.bind(data[labelIndex], listener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(position <= 0) TYPE_ADD else TYPE_NORMAL
    }

    class LabelChooseViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val root = itemView.findViewById<View>(R.id.root_layout)
        private val textLabel = itemView.findViewById<TextView>(R.id.textLabel)
        private val imgLabel = itemView.findViewById<ImageView>(R.id.imgLabel)

        /**
         * The text is made non-focusable and non-clickable so that taps reach the root view's
         * listener.
         */
        fun bind(label: LabelEntity, listener: ItemActionListener) {
            textLabel.text = label.name
            textLabel.isFocusable = false
            textLabel.isClickable = false

            val resourceId = DisplayUtils.mapColorToCircleBackground(label.color)
            imgLabel.setImageResource(resourceId)

            root.setOnClickListener {
                listener.onItemClick(label.id)
            }
        }

        /**
         * The final pixel size is the dimension in pixels times the stored percentage; for
         * example, 20px times 1.2 gives 24px.
         */
        fun setUpFontSize(context: Context) {
            val fontPercentage = SharedPrefsHelper.getFontSizeSettings(context)
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.font_size_small) * fontPercentage)
        }
    }

    class LabelChooseAddViewHolder(view: View, val fm: FragmentManager): RecyclerView.ViewHolder(view) {
        private val textLabel = itemView.findViewById<EditText>(R.id.textLabel)
        private val imgLabel = itemView.findViewById<ImageView>(R.id.imgLabel)
        private val btnDone = itemView.findViewById<View>(R.id.imgDone)
        /**
         * This color value is submitted if no color is picked, and bind does not reset it, so a
         * picked color stays on this holder across rebinds.
         */
        private var currentColor = 1

        fun bind(listener: ItemActionListener) {
            // Only the typed text is cleared here; the color icon and currentColor keep whatever
            // was last picked.
            textLabel.setText("")
            imgLabel.setOnClickListener {
                DisplayUtils.openLabelColorBottomSheet(fm,
                    object : LabelColorBottomSheetDialogFragment.BottomSheetItemClickListener {
                        // The icon and currentColor are updated together so the color shown is the
                        // one that gets submitted.
                        override fun onItemClick(color: Int) {
                            val resourceId = DisplayUtils.mapColorToCircleBackground(color)
                            imgLabel.setImageResource(resourceId)
                            currentColor = color
                        }
                    })
            }

            // The entity is built from the current text, which may be empty, and the current
            // color; id is left to the LabelEntity constructor's default.
            btnDone.setOnClickListener {
                listener.onAddItemClick(
                    LabelEntity(
                        name = textLabel.text.toString(),
                        color = currentColor,
                    )
                )
            }
        }

        fun setUpFontSize(context: Context) {
            val fontPercentage = SharedPrefsHelper.getFontSizeSettings(context)
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.font_size_small) * fontPercentage)
        }
    }

    interface ItemActionListener {
        fun onAddItemClick(labelEntity: LabelEntity)
        fun onItemClick(labelId: Long)
    }

}

/*
 * Shows a dialog anchored to the bottom of the screen that lists clickable rows built from
 * resources: a title string, a typed array of name strings and an optional typed array of icons.
 * The four-argument constructor keeps these and the caller's listener in plain fields.
 * onCreateView puts a BottomSheetAdapter into a RecyclerView; the adapter turns each array entry
 * into a resource id, and ViewHolder binds one row per name. A row click passes that row's name
 * resource id to the caller's listener and then dismisses the sheet. All text sizes are
 * font_size_small scaled by the factor from SharedPrefsHelper.getFontSizeSettings.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class SettingBottomSheetDialogFragment : AppCompatDialogFragment {

    /**
     * Receives the string resource id of the clicked row's name, not its position.
     */
    fun interface BottomSheetItemClickListener {
        fun onItemClick(id: Int)
    }

    /**
     * Only the four-argument constructor sets this; it stays null for a sheet built by the
     * no-argument constructor.
     */
    private var listener: BottomSheetItemClickListener? = null
    private var title: Int = 0
    /**
     * Typed-array resource id of the icons, or null for rows without images; names is always a
     * typed-array resource id.
     */
    private var icons: Int? = null
    private var names: Int = 0

    companion object {
        /**
         * The arguments go straight into fields and are not saved in fragment arguments, so they
         * last only as long as this instance.
         */
        fun newInstance(title: Int, icons: Int?, names: Int, listener: BottomSheetItemClickListener)
                : SettingBottomSheetDialogFragment {
            return SettingBottomSheetDialogFragment(title, icons, names, listener)
        }
    }

    // The system recreates a shown sheet through this constructor and cannot restore the listener;
    // such a sheet is dismissed in onCreate.
    constructor()

    constructor(title: Int, icons: Int?, names: Int, listener: BottomSheetItemClickListener) {
        this.title = title
        this.icons = icons
        this.names = names
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, for the no-title style and
        // custom theme to apply.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Custom)
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.bottom_sheet_setting, container)

        //Init Title
        rootView.findViewById<TextView>(R.id.title).apply {
            setText(title)
            // The dimension is already in pixels, so it is set as pixels after scaling; for
            // example, 14px × 1.2 gives 16.8px.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.font_size_small) * SharedPrefsHelper.getFontSizeSettings(context)
            )
        }

        rootView.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(rootView.context)
            // This wrapper forwards the id and then closes the sheet, so every row click ends the
            // dialog; listener?. skips the forward when no listener is set.
            adapter = BottomSheetAdapter(rootView.context, icons, names, object : BottomSheetItemClickListener {
                override fun onItemClick(id: Int) {
                    listener?.onItemClick(id)
                    dismiss()
                }
            })
        }

        //Positioning the dialog
        dialog?.window?.setGravity(Gravity.BOTTOM)

        return rootView
    }

    class BottomSheetAdapter(
        context: Context,
        icons: Int?,
        names: Int,
        private val listener: BottomSheetItemClickListener
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Stays null when no icons array was given; rows then bind with no image.
         */
        private var itemIcons: ArrayList<Int>? = null
        private val itemNames: ArrayList<Int>

        init {
            // Only each entry's resourceId is kept, so each entry is expected to reference a
            // string resource.
            val ta: TypedArray = context.resources.obtainTypedArray(names)
            itemNames = ArrayList<Int>(ta.length())
            for (i: Int in 0 until ta.length()) {
                val tv = TypedValue()
                ta.getValue(i, tv)
                itemNames.add(tv.resourceId)
            }
            // The TypedArray is recycled once it has been read and is not used again.
            ta.recycle()

            // onBindViewHolder reads icons at the same position as names, so this array needs at
            // least as many entries as names.
            icons?.let {
                val ta: TypedArray = context.resources.obtainTypedArray(icons)
                itemIcons = ArrayList<Int>(ta.length())
                for (i: Int in 0 until ta.length()) {
                    val tv = TypedValue()
                    ta.getValue(i, tv)
                    itemIcons?.add(tv.resourceId)
                }
                ta.recycle()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bottom_sheet, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            // The row count comes from names alone.
            return itemNames.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With icons, both lists are read at the same position; without them the icon is null
            // and the holder hides the image.
            if (itemIcons != null) {
                itemIcons?.let {
                    holder.bind(it.get(position), itemNames.get(position), listener)
                }
            } else {
                holder.bind(null, itemNames.get(position), listener)
            }
            // The scale factor is read again from SharedPrefsHelper on every bind.
            holder.setFontSize()
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val img: ImageView
        private val text: TextView

        init {
            img = view.findViewById(R.id.img)
            text = view.findViewById(R.id.text)
        }

        fun bind(icon: Int?, name: Int, listener: BottomSheetItemClickListener) {
            text.setText(name)

            // Each bind replaces the recycled row's earlier click listener, so a click always
            // reports the name bound last.
            itemView.setOnClickListener(View.OnClickListener { v -> listener.onItemClick(name) })

            // Visibility is set on both paths because a recycled row may still have the state from
            // a previous bind.
            icon?.let {
                img.visibility = View.VISIBLE
                img.setImageResource(icon)
            } ?: run {
                img.visibility = View.GONE
            }
        }

        fun setFontSize() {
            val fontSizeSettings = SharedPrefsHelper.getFontSizeSettings(itemView.context)
            text.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                itemView.context.resources.getDimension(R.dimen.font_size_small) * fontSizeSettings
            )
        }
    }

    fun show(fm: FragmentManager) {
        // The class's simple name is used as the fragment tag, so the FragmentManager can find
        // this sheet by that tag.
        show(fm, javaClass.simpleName)
    }
}

/*
 * A dialog pinned to the bottom of the screen that offers seven colour swatches. Tapping a swatch
 * passes a number from 1 to 7 to the listener and closes the dialog. The listener comes through
 * the constructor, via newInstance, and onCreate dismisses any instance that has no listener. The
 * title size follows the app's font-size setting.
 */
package com.renneza.ilockersecurenotes.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.view.SquareImageView
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class LabelColorBottomSheetDialogFragment() : AppCompatDialogFragment() {

    // The system recreates the sheet with the no-arg constructor and cannot restore the listener;
    // such a sheet is dismissed in onCreate.
    private var listener: BottomSheetItemClickListener? = null

    constructor(listener: BottomSheetItemClickListener) : this() {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.bottom_sheet_label_color, container)
        val title = root.findViewById<TextView>(R.id.title)
        title.setText(R.string.bs_label_color_title)

        // The size is in pixels: the base dimension times the user's scale factor. For example, a
        // 40 px dimension with a factor of 1.5 gives 60 px.
        title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                title.resources.getDimension(R.dimen.font_size_small) * SharedPrefsHelper.getFontSizeSettings(title.context))

        // One listener serves all seven swatches. It compares the clicked view's id with each
        // swatch id, and color1, or any id not listed, maps to 1.
        val onClickListener = View.OnClickListener { v: View ->
            val color = when (v.id) {
                requireView().findViewById<SquareImageView>(R.id.color2).id -> 2
                requireView().findViewById<SquareImageView>(R.id.color3).id -> 3
                requireView().findViewById<SquareImageView>(R.id.color4).id -> 4
                requireView().findViewById<SquareImageView>(R.id.color5).id -> 5
                requireView().findViewById<SquareImageView>(R.id.color6).id -> 6
                requireView().findViewById<SquareImageView>(R.id.color7).id -> 7
                else -> 1
            }
            // The listener is told before dismiss. With a null listener the tap only closes the
            // dialog.
            listener?.onItemClick(color)
            dismiss()
        }

        root.findViewById<View>(R.id.color1).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color2).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color3).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color4).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color5).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color6).setOnClickListener(onClickListener)
        root.findViewById<View>(R.id.color7).setOnClickListener(onClickListener)

        // Places the dialog window at the bottom edge. This is skipped when no dialog or window
        // exists.
        dialog?.window?.setGravity(Gravity.BOTTOM)

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must be called here, before the dialog is created, or it has no effect.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Custom)
        // Catches an instance rebuilt through the no-arg constructor, since no listener can
        // receive its result.
        if (listener == null) dismiss()
    }

    /**
     * Uses the simple class name as the fragment tag.
     */
    fun show(fm: FragmentManager) {
        show(fm, this.javaClass.simpleName)
    }

    interface BottomSheetItemClickListener {
        fun onItemClick(color: Int)
    }

    companion object {

        fun newInstance(listener: BottomSheetItemClickListener): LabelColorBottomSheetDialogFragment {
            return LabelColorBottomSheetDialogFragment(listener)
        }
    }
}

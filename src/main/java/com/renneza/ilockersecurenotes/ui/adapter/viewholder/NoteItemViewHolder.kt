/*
 * Holds the views of one note card and sizes its title and body text from the user's font scale
 * setting.
 */
package com.renneza.ilockersecurenotes.ui.adapter.viewholder

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class NoteItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var title: TextView = view.findViewById(R.id.note_title_textview)
    var content: TextView = view.findViewById(R.id.note_content_textview)
    var labelList: RecyclerView = view.findViewById(R.id.labelList)
    var cover: ImageView = view.findViewById(R.id.note_cover)
    var favIcon: View = view.findViewById(R.id.iv_fav)
    var divider: View = view.findViewById(R.id.divider)


    /**
     * getDimension returns pixels, hence the px unit; for example, a 40 px normal size at scale
     * 1.5 gives a 60 px title.
     */
    fun setUpFontSize(context: Context) {
        val fontScale = SharedPrefsHelper.getFontSizeSettings(context)

        val normalFontSize = context.resources.getDimension(R.dimen.font_size_normal) * fontScale
        val smallFontSize = context.resources.getDimension(R.dimen.font_size_small) * fontScale

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalFontSize)
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize)
    }
}

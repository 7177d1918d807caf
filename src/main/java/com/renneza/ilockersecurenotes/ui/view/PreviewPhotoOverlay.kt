/*
 * An overlay for previewing a photo, with delete, share and back buttons that report to the given
 * listener. The delete and share handlers read showingPath when tapped, so they pass whatever path
 * was set most recently.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.renneza.ilockersecurenotes.R

class PreviewPhotoOverlay(
    context: Context,
    private val listener: OnOverlayClickListener
) : RelativeLayout(context) {

    init {
        inflate(context, R.layout.preview_photo_overlay, this)
        findViewById<AppCompatImageButton>(R.id.button_delete).setOnClickListener {
            listener.onDeleteButtonClick(showingPath)
        }
        findViewById<AppCompatImageButton>(R.id.button_share).setOnClickListener {
            listener.onShareButtonClick(showingPath)
        }
        findViewById<ImageView>(R.id.button_back).setOnClickListener {
            listener.onBackButtonClick()
        }
    }

    /**
     * Setting a path shows only its file name as the title, so "/a/b/photo.jpg" shows "photo.jpg".
     * A path with no slash is shown whole because lastIndexOf returns -1 and the index becomes 0.
     * An empty path leaves the previous title in place.
     */
    var showingPath = ""
        set(value) {
            field = value
            if (value.isNotEmpty()) {
                val textView = findViewById<TextView>(R.id.textview_title)
                val index = value.lastIndexOf("/") + 1
                textView.text = value.substring(index)
            }
        }

    interface OnOverlayClickListener {

        fun onDeleteButtonClick(path: String)

        fun onShareButtonClick(path: String)

        fun onBackButtonClick()
    }
}

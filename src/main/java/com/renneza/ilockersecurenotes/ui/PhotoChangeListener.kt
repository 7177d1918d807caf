/*
 * Keeps the overlay's showingPath in step with the image viewer, so overlay buttons act on the
 * photo now shown.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.database.entity.Picture
import com.renneza.ilockersecurenotes.ui.view.PreviewPhotoOverlay
import com.stfalcon.frescoimageviewer.ImageViewer

class PhotoChangeListener(
    private val overlay: PreviewPhotoOverlay,
    private val photoList: List<Picture>
) : ImageViewer.OnImageChangeListener {
    override fun onImageChange(position: Int) {
        // position indexes photoList directly, so the list must follow the viewer's image order.
        overlay.showingPath = photoList[position].path
    }
}

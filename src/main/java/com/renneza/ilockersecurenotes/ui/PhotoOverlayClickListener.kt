/*
 * Handles the photo preview overlay buttons: delete asks for confirmation with an action that
 * deletes the path and closes the viewer, share forwards the path, and back dismisses the viewer.
 */
package com.renneza.ilockersecurenotes.ui

import com.renneza.ilockersecurenotes.ui.view.PreviewPhotoOverlay
import com.stfalcon.frescoimageviewer.ImageViewer

import kotlin.jvm.internal.Ref

class PhotoOverlayClickListener(
    val fragment: CreateNewNoteFragment,
    val photoViewer: Ref.ObjectRef<ImageViewer?>
) : PreviewPhotoOverlay.OnOverlayClickListener {
    override fun onDeleteButtonClick(path: String) {
        fragment.showDeletePhotoDialog(
            DeletePhotoAction(this@PhotoOverlayClickListener, path)
        )
    }

    override fun onShareButtonClick(path: String) {
        fragment.sharePhoto(path)
    }

    override fun onBackButtonClick() {
        photoViewer.element?.onDismiss()
    }
}

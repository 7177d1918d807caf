/*
 * Deletes the given photo through the fragment, then dismisses the image viewer if one is set.
 */
package com.renneza.ilockersecurenotes.ui

class DeletePhotoAction(
    private val listener: PhotoOverlayClickListener,
    private val path: String
) : () -> Unit {
    override fun invoke() {
        listener.fragment.deletePhoto(this@DeletePhotoAction.path)

        listener.photoViewer.element?.onDismiss()
    }
}

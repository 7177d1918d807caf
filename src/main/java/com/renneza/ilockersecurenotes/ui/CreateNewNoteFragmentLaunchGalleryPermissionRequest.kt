/*
 * Holds a pending gallery permission request for the note fragment: proceed asks the system using
 * the gallery request code, cancel shows the storage denial message, and grant opens the gallery
 * with the stored image action.
 */
package com.renneza.ilockersecurenotes.ui

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

class CreateNewNoteFragmentLaunchGalleryPermissionRequest(
    target: CreateNewNoteFragment,
    val fromAction: CreateNewNoteFragment.ImageAction
) : GrantableRequest {
    /**
     * Being weak, this reference does not keep a destroyed fragment alive; proceed, cancel and
     * grant all return early once it is cleared.
     */
    private val weakTarget: WeakReference<CreateNewNoteFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(
            PERMISSION_LAUNCHGALLERY,
            REQUEST_LAUNCHGALLERY
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForReadExternalStorage()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.launchGallery(fromAction)
    }

}

/*
 * Holds a pending voice recording permission request: proceed asks the system using the voice
 * record request code, and cancel shows the audio denial message.
 */
package com.renneza.ilockersecurenotes.ui

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

class CreateNewNoteFragmentLaunchVoiceRecordPermissionRequest(
    target: CreateNewNoteFragment
) : PermissionRequest {
    /**
     * Being weak, this reference lets both methods return without effect once the fragment is
     * gone.
     */
    private val weakTarget: WeakReference<CreateNewNoteFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_LAUNCHVOICERECORD, REQUEST_LAUNCHVOICERECORD)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForRecordAudio()
    }

}

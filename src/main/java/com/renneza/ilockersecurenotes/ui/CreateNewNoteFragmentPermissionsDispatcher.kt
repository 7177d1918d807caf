/*
 * Wraps the fragment's camera, gallery and voice-record launches in runtime permission checks.
 * Each check launches at once when every listed permission is held; otherwise it asks the system,
 * or first hands a request object to the fragment's rationale method. The system's answer returns
 * through onRequestPermissionsResult, which routes by request code to the matching launch or
 * denial handler. Camera and gallery park their ImageAction in a file-level variable between the
 * ask and the answer.
 */
package com.renneza.ilockersecurenotes.ui

import permissions.dispatcher.PermissionUtils

/**
 * Request codes 3, 4 and 5 must stay distinct, since onRequestPermissionsResult tells the three
 * flows apart only by this code.
 */
internal const val REQUEST_LAUNCHCAMERA = 3
internal val PERMISSION_LAUNCHCAMERA = arrayOf("android.permission.CAMERA")

// Request kept until the permission result arrives; its fromAction goes to the fragment that gets
// the result, which after a recreation is not the one that asked.
private var PENDING_LAUNCHCAMERA: CreateNewNoteFragmentLaunchCameraPermissionRequest? = null

/**
 * Information for handling permissions
 */
fun CreateNewNoteFragment.launchCameraWithPermissionCheck(fromAction: CreateNewNoteFragment.ImageAction) {
  // Launches directly only when every permission in the array is already granted.
  if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_LAUNCHCAMERA)) {
    launchCamera(fromAction)
  } else {
    // Stored before either branch so the later result can recover fromAction; a second call before
    // the answer overwrites the first, so the latest action wins.
    PENDING_LAUNCHCAMERA = CreateNewNoteFragmentLaunchCameraPermissionRequest(this,
        fromAction)
    if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_LAUNCHCAMERA)) {
      PENDING_LAUNCHCAMERA?.let { showRationaleForCamera(it) }
    } else {
      requestPermissions(PERMISSION_LAUNCHCAMERA, REQUEST_LAUNCHCAMERA)
    }

  }
}

internal var REQUEST_LAUNCHGALLERY = 4
internal val PERMISSION_LAUNCHGALLERY = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

// Request kept until the permission result arrives, granted as the camera's is
private var PENDING_LAUNCHGALLERY: CreateNewNoteFragmentLaunchGalleryPermissionRequest? = null

/**
 * Information for handling permissions
 */
fun CreateNewNoteFragment.launchGalleryWithPermissionCheck(fromAction: CreateNewNoteFragment.ImageAction) {
  if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_LAUNCHGALLERY)) {
    launchGallery(fromAction)
  } else {
    PENDING_LAUNCHGALLERY = CreateNewNoteFragmentLaunchGalleryPermissionRequest(this,
        fromAction)
    if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_LAUNCHGALLERY)) {
      PENDING_LAUNCHGALLERY?.let { showRationaleForGallery(it) }
    } else {
      requestPermissions(PERMISSION_LAUNCHGALLERY, REQUEST_LAUNCHGALLERY)
    }

  }
}

internal var REQUEST_LAUNCHVOICERECORD = 5
internal val PERMISSION_LAUNCHVOICERECORD = arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE")

/**
 * Information for handling permissions
 */
fun CreateNewNoteFragment.launchVoiceRecordWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_LAUNCHVOICERECORD)) {
    launchVoiceRecord()
  } else {
    if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_LAUNCHVOICERECORD)) {
      // No pending state is kept here, since launchVoiceRecord takes no argument that would need
      // restoring.
      showRationaleForRecordAudio(CreateNewNoteFragmentLaunchVoiceRecordPermissionRequest(this))
    } else {
      requestPermissions(PERMISSION_LAUNCHVOICERECORD, REQUEST_LAUNCHVOICERECORD)
    }

  }
}

/**
 * Handle permission results
 */
fun CreateNewNoteFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    // Both audio and storage must be granted; a single refusal sends the flow to the denial
    // handler.
    REQUEST_LAUNCHVOICERECORD -> if (PermissionUtils.verifyPermissions(*grantResults)) {
      launchVoiceRecord()
    } else {
      showDeniedForRecordAudio()
    }
    REQUEST_LAUNCHCAMERA -> {
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        PENDING_LAUNCHCAMERA?.let { launchCamera(it.fromAction) }
      } else {
        showDeniedForCamera()
      }
      // Cleared on grant and denial alike, so a later stray result with this code finds null and
      // launches nothing.
      PENDING_LAUNCHCAMERA = null
    }
    REQUEST_LAUNCHGALLERY -> {
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        PENDING_LAUNCHGALLERY?.let { launchGallery(it.fromAction) }
      } else {
        showDeniedForReadExternalStorage()
      }
      PENDING_LAUNCHGALLERY = null
    }
  }
}

/*
 * Checks and requests the runtime permissions for recording audio and for reading and writing
 * external storage. requestNeededPermissions passes each permission through
 * addPermissionShouldShowRationale, which collects the ungranted ones into one list and reports
 * which need a rationale. If any permission is missing, the request is sent right away, or, when
 * one of them needs a rationale, only after the user taps OK on an indefinite Snackbar. Either
 * way, the result comes back to the activity's permission callback under requestId.
 */
package com.renneza.ilockersecurenotes.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.renneza.ilockersecurenotes.R

class PermissionUtils {

    companion object {
        const val TAG = "PermissionUtils"

        fun isGranted(context: Context, permission: String): Boolean {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Adds the permission to permissionsList only when it is not granted, and returns true
         * only when the system also says to show a rationale for it; a granted permission adds
         * nothing and returns false.
         */
        private fun addPermissionShouldShowRationale(activity: Activity, permissionsList: MutableList<String>, permission: String): Boolean {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission)
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                    return true
            }
            return false
        }

        fun requestNeededPermissions(activity: Activity, rootLayout: View, requestId: Int) {

            // permissionsNames holds labels only for permissions that need a rationale, while
            // permissionsList holds every missing permission, so the two lists can differ in size.
            val permissionsNames: MutableList<String> = ArrayList()
            val permissionsList: MutableList<String> = ArrayList()

            if (addPermissionShouldShowRationale(activity, permissionsList, Manifest.permission.RECORD_AUDIO)) {
                permissionsNames.add("Record Audio")
            }
            if (addPermissionShouldShowRationale(activity, permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionsNames.add("Read Storage")
            }
            if (addPermissionShouldShowRationale(activity, permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsNames.add("Write Storage")
            }

            // When every permission is already granted, no request is made and no Snackbar is
            // shown.
            if (permissionsList.size > 0) {
                val permissions=permissionsList.toTypedArray()
                if (permissionsNames.size > 0) {
                    // Explain the needed permissions first, request them when the user confirms
                    var message = "You need to grant access to " + permissionsNames[0]
                    (1 until permissionsNames.size).forEach {
                        // For example, the labels [Record Audio, Write Storage] build "You need to
                        // grant access to Record Audio, Write Storage".
                        message += ", " + permissionsNames[it]
                    }
                    Snackbar.make(rootLayout, message, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok,
                                    {
                                        // Requests every missing permission, including any that
                                        // are not named in the message.
                                        ActivityCompat.requestPermissions(activity, permissions, requestId)
                                    }).show()
                } else
                    ActivityCompat.requestPermissions(activity, permissions, requestId)
            }
        }

    }

}

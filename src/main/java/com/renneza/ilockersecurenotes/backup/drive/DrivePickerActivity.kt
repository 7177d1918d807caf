/*
 * Lets the user pick a backup file stored on Google Drive and restore it. onCreate applies the
 * theme, builds a BackupHelper over the app database, sets up the file list and starts Google
 * sign-in. The sign-in result yields an OAuth credential, which getDriveFiles uses on an IO thread
 * to build a Drive client, keep it in driveServiceHelper and fill the adapter. Tapping a file
 * opens a passcode dialog, and restoreData downloads that file to the cache and hands it with the
 * passcode to BackupHelper. Listing and restore subscriptions share one CompositeDisposable, which
 * onDestroy disposes.
 */
package com.renneza.ilockersecurenotes.backup.drive

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.backup.BackupHelper
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.Locale

class DrivePickerActivity : AppCompatActivity() {

    /**
     * Null until getDriveFiles builds it after sign-in; while it is null, restoreData skips the
     * download and restore.
     */
    private var driveServiceHelper: DriveServiceHelper? = null

    /**
     * Assigned in onCreate, before any file can be tapped and restored.
     */
    private lateinit var backupHelper: BackupHelper

    private var passcodeDialog: AlertDialog? = null

    /**
     * Created on first access in onCreate; tapping a row goes straight to the passcode dialog for
     * that file.
     */
    private val driveFilesAdapter: DriveFilesAdapter by lazy {
        DriveFilesAdapter(object : DriveFilesAdapter.Callback {
            override fun onFileClicked(file: File) {
                showPasscodeDialog(file)
            }
        })
    }

    /**
     * One dialog reused by showLoading and hideLoading, which check isShowing so repeated calls
     * neither show it twice nor dismiss it twice.
     */
    private val loadingProgress by lazy { ProgressDialog(this) }

    /**
     * Holds the listing and restore subscriptions so onDestroy can cancel both.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        val nightModeFlags = resources
            .configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val appTheme = SharedPrefsHelper.getAppTheme(applicationContext)
        // 0 = light, 1 = dark, anything else follows the system night mode
        when (appTheme) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.MainActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.MainActivityThemeDark)
            else -> if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.MainActivityThemeDark)
            } else {
                setTheme(R.style.MainActivityThemeLight)
            }
        }
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_picker)
        val appDatabase = NoteApplication.getInstance().database
        backupHelper = BackupHelper(
            appDatabase,
            appDatabase.labelDao(),
            appDatabase.noteDao(),
            appDatabase.voiceDao()
        )
        setSupportActionBar(findViewById(R.id.app_bar))
        findViewById<RecyclerView>(R.id.files_list).apply {
            layoutManager = LinearLayoutManager(this@DrivePickerActivity)
            adapter = driveFilesAdapter
        }
        // onCreate always calls this, so sign-in and listing run again on each creation of the
        // activity, including after a configuration change.
        signInDrive()
    }

    private fun signInDrive() {
        // Requests only the DRIVE_FILE scope, the same scope the credential in
        // handleSignInDriveIntent asks for.
        val signInOptions = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        )
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_FILE))
            .build()

        val driveClient = GoogleSignIn.getClient(this, signInOptions)
        // The result comes back through onActivityResult under DRIVE_LOGIN_RC.
        startActivityForResult(driveClient.signInIntent, DRIVE_LOGIN_RC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled sign-in (result not OK) is ignored with no message; only an OK result for
        // the login request goes on.
        if (resultCode == Activity.RESULT_OK && requestCode == DRIVE_LOGIN_RC) {
            handleSignInDriveIntent(data)
        }
    }

    private fun handleSignInDriveIntent(data: Intent?) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
            .addOnSuccessListener { googleSignInAccount ->
                val credential = GoogleAccountCredential.usingOAuth2(
                    this,
                    Collections.singleton(DriveScopes.DRIVE_FILE)
                )
                // Binding the signed-in account lets the credential fetch OAuth tokens for that
                // account when the Drive client sends requests.
                credential.selectedAccount = googleSignInAccount.account
                getDriveFiles(credential)
            }
            .addOnFailureListener {
                Toast.makeText(
                    this,
                    R.string.error_sign_in_google_drive_failed,
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun getDriveFiles(credential: GoogleAccountCredential) {
        // The Drive client is built inside Single.create, so building it and listing files both
        // run on the IO scheduler from subscribeOn, off the main thread.
        val disposable = Single.create<FileList> {
            // A system property can override the Drive API root URL; when it is unset, the library
            // default root is used.
            val googleDriveService: Drive = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
            )
                .setApplicationName(getString(R.string.app_name))
                .setRootUrl(System.getProperty("ilockersecurenotes.drive.server", Drive.DEFAULT_ROOT_URL))
                .build()
            driveServiceHelper = DriveServiceHelper(googleDriveService)
            if (driveServiceHelper != null) {
                driveServiceHelper?.listBackupFile()?.let { fileList ->
                    it.onSuccess(fileList)
                }
            } else {
                it.onError(Throwable(getString(R.string.error_sign_in_google_drive_failed)))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading()
            }
            .subscribe({

                // Replaces the adapter contents with the files from the FileList that
                // listBackupFile returned.
                driveFilesAdapter.setFiles(it.files)
                hideLoading()
            }, {
                it.printStackTrace()
                Toast.makeText(this, R.string.error_sign_in_google_drive_failed, Toast.LENGTH_LONG).show()
                hideLoading()
            })

        disposables.add(disposable)
    }

    private fun showLoading() {
        if (!loadingProgress.isShowing) {
            loadingProgress.show()
        }
    }

    private fun hideLoading() {
        if (loadingProgress.isShowing) {
            loadingProgress.dismiss()
        }
    }

    override fun onDestroy() {
        // Disposing first stops pending callbacks from showing toasts or touching dialogs after
        // the activity is gone.
        disposables.dispose()
        super.onDestroy()
    }

    internal fun showPasscodeDialog(driveFile: File) {
        val dialogView =
            View.inflate(this, R.layout.dialog_decrypt_backup, null)
        // The back button only closes the dialog; no restore starts.
        dialogView.findViewById<View>(R.id.btn_back_password_dialog).setOnClickListener {
            passcodeDialog?.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_restore_dialog)
            .setOnClickListener {
                passcodeDialog?.dismiss()
                // The passcode is lowercased with the default locale, so "AbC" and "abc" reach
                // restoreBackup as the same "abc".
                val passcode = dialogView.findViewById<EditText>(R.id.generated_numbers_tv)
                    .text.toString().lowercase(Locale.getDefault())
                restoreData(driveFile, passcode)
            }
        // Not cancelable, so the dialog closes only through its back or restore buttons; the
        // reference is kept so their handlers can dismiss it.
        passcodeDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).show()
    }

    private fun restoreData(driveFile: File, passcode: String) {
        // Indeterminate and not cancelable, so the user waits until doFinally dismisses it.
        val restoringDialog = ProgressDialog.show(this, "Restore", "Restoring backup file...", true, false)
        driveServiceHelper?.let {
            // The download goes to the app cache directory under the Drive file's name, and
            // restoreBackup reads from the same path.
            val cacheFile = java.io.File(cacheDir, driveFile.name)
            // andThen starts the restore only after the download completes; a download error skips
            // the restore and reaches the failure toast.
            val disposable = it.downloadBackupFile(driveFile.id, cacheFile.absolutePath)
                .andThen(backupHelper.restoreBackup(this, cacheFile.absolutePath, passcode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs on success, error and disposal in onDestroy, so the progress dialog
                    // never stays up.
                    restoringDialog?.dismiss()
                }
                .subscribe({
                    // The picker closes only after a successful restore; after a failure the user
                    // stays on the list and can pick a file again.
                    Toast.makeText(this, "Restore backup successfully", Toast.LENGTH_SHORT).show()
                    finish()
                }, { Toast.makeText(this, "Restore backup failed!", Toast.LENGTH_SHORT).show() })
            // Tracked so that onDestroy cancels a restore still in flight.
            disposables.add(disposable)
        }
    }

    companion object {
        /**
         * Request code that matches the sign-in result in onActivityResult to the request made in
         * signInDrive.
         */
        private const val DRIVE_LOGIN_RC = 981
        /**
         * Callers start the picker with this intent, which carries no extras.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, DrivePickerActivity::class.java)
        }
    }
}

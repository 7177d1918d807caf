/*
 * Shows a captured image whose file path arrives in the launching intent, and lets the user email,
 * save or delete it. onCreate applies the stored theme and keeps the path for the menu actions.
 * Each onResume reloads the image and fills the description from the file name. Email, save and
 * delete all set a shared flag, and delete only shows a toast and closes the screen while that
 * flag is still false. Leaving by back or up goes through a confirm dialog whose exit choice
 * deletes the file.
 */
package com.renneza.ilockersecurenotes.ui.notification

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.converter.DBTypeConverters
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import timber.log.Timber

class IntruderSelfieAlertActivity : AppCompatActivity() {

    /**
     * Holds the image-load and save subscriptions so that onDestroy can cancel both.
     */
    private lateinit var disposables: CompositeDisposable
    /**
     * Set once in onCreate from EXTRA_PATH; the menu actions and the exit dialog all act on this
     * file.
     */
    private lateinit var capturedPath: String
    /**
     * Becomes true after any email, delete or save; while it is false, deletePhoto also shows a
     * result toast and closes the screen.
     */
    private var userTakeAction = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Masks uiMode down to the night bits; the result is used only when the theme follows the
        // system.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, 2 = follow the system night mode
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                setTheme(R.style.ActivityThemeLight)
            }
            SharedPrefsHelper.APP_THEME_DARK -> {
                setTheme(R.style.ActivityThemeDark)
            }
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.ActivityThemeDark)
                } else {
                    setTheme(R.style.ActivityThemeLight)
                }
            }
        }

        // The theme was set above, before this call and before the layout is inflated, so the
        // layout uses it; a stored value that matches no branch leaves the manifest theme in
        // place.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intruder_selfie_alert)
        disposables = CompositeDisposable()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(getString(R.string.intruder_title))
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The value is non-null asserted, so starting this screen without EXTRA_PATH throws here;
        // newIntent builds an intent that carries it.
        capturedPath = intent.getStringExtra(EXTRA_PATH)!!
    }

    override fun onResume() {
        super.onResume()
        // The path is read again and the image reloaded on every resume, so returning from the
        // email chooser redraws it.
        val path = intent.getStringExtra(EXTRA_PATH)
        processFilePath(path)
    }

    override fun onDestroy() {
        // The image load and the copy must not outlive the screen nor touch its views.
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Back and up both go to the confirm dialog instead of closing the screen directly.
     */
    override fun onBackPressed() {
        showBackConfirmDialog()
    }

    override fun onSupportNavigateUp(): Boolean {
        showBackConfirmDialog()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.actionmode_intruder_selfie, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> showBackConfirmDialog()
            R.id.menu_email -> emailPhoto(capturedPath)
            R.id.menu_delete -> deletePhoto(capturedPath)
            R.id.menu_save -> savePhoto(capturedPath)
        }
        return true
    }

    private fun emailPhoto(path: String) {
        val file = File(path)
        // FileProvider turns the file path into a content URI under the app's authority; the read
        // grant below lets the chosen mail app open it.
        val uri = FileProvider.getUriForFile(this, NoteApplication.getInstance().appAuthority!!, file)

        val intent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/png"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.intruder_email_subject))
            // Sends whatever description processFilePath wrote, or the layout's own text if the
            // file name gave no time.
            val descriptionTextView = findViewById<TextView>(R.id.description_textview)
            putExtra(Intent.EXTRA_TEXT, descriptionTextView.text)
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.email)))
        // Marks the capture as handled, so a later delete removes the file without a toast or
        // finish.
        userTakeAction = true
    }

    private fun deletePhoto(path: String) {
        // The file is removed in every case; only the feedback depends on the flag.
        val deleted = File(path).delete()
        // The toast and finish happen only when delete is the first action. When the exit dialog
        // calls this with the flag still false, finish runs here and again in the dialog callback.
        if (!userTakeAction) {
            var msg = if (deleted) getString(R.string.successfully) else getString(R.string.failed)
            msg = getString(R.string.delete_captured_intruder, msg)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
        }
        userTakeAction = true
    }

    @SuppressLint("CheckResult")
    private fun savePhoto(capturedPath: String) {
        // The copy runs on the io scheduler, then the media scan broadcast and toast run on the
        // main thread; any failure, including one from the copy, is only logged under TAG.
        disposables.add(Single.fromCallable { moveFileToExternalStorageFolder(capturedPath) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val uri = FileProvider.getUriForFile(this, NoteApplication.getInstance().appAuthority!!, file)
                    scanIntent.data = uri
                    sendBroadcast(scanIntent)
                    Toast.makeText(this, R.string.save_photo_to_gallery, Toast.LENGTH_LONG).show()
                }) { e ->
                    Timber.tag(TAG).e(e)
                })

        // Set as soon as the save starts, before the copy finishes and even if it fails.
        userTakeAction = true
    }

    // Copies the capture into the app's folder on external storage; the original stays in place
    private fun moveFileToExternalStorageFolder(capturedPath: String): File {
        val fileToBeMoved = File(capturedPath)
        // The target is <external storage root>/iLockerSecureNotes/Storage/<name of the captured
        // file>.
        val pathToBeMoved = "${Environment.getExternalStorageDirectory()}/iLockerSecureNotes/Storage"
        // mkdirs creates any missing parents and its result is not checked; an existing folder is
        // reused.
        val outputFolder = File(pathToBeMoved).apply { mkdirs() }

        val outputFile = File(outputFolder, fileToBeMoved.name)
        // copyTo keeps overwrite false, so saving a name that already exists throws, and savePhoto
        // only logs the error.
        fileToBeMoved.copyTo(outputFile)
        return outputFile
    }

    @SuppressLint("CheckResult")
    private fun processFilePath(path: String?) {
        // With no path, nothing is shown.
        if (path == null) return
        // The callable only builds a File object; doOnSubscribe registers the subscription so that
        // onDestroy can dispose it.
        Observable.fromCallable { File(path) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> disposables.add(disposable) }
                .subscribe({ file ->
                    Glide.with(this@IntruderSelfieAlertActivity)
                            .load(file)
                            .into(findViewById<ImageView>(R.id.intruder_image_view))

                    // The file name without its extension ("x.png" gives "x") is read as a
                    // timestamp; a null result leaves the description unchanged.
                    processFileName(file.nameWithoutExtension)?.let { filename ->
                        val descriptionTextView = findViewById<TextView>(R.id.description_textview)
                        descriptionTextView.text = getString(R.string.intruder_captured_details, filename)
                    }
                }) { e ->
                    Timber.tag(TAG).e(e)
                }
    }

    private fun processFileName(rawFilename: String): String? {
        val timestamp = DBTypeConverters.fromTimestamp(rawFilename)
        return DateTimeUtils.displayBeautifulTime(timestamp)
    }

    private fun showBackConfirmDialog() {
        // Stay does nothing; exit deletes the capture and then finishes.
        DialogManager.alertDialog(this, getString(R.string.you_are_leaving_without_action), getString(R.string.this_capture_will_be_dismissed_once_you_leave), getString(R.string.stay), getString(R.string.exit), {}, {
            deletePhoto(capturedPath); finish()
        })
    }

    companion object {
        /**
         * Extra key read in both onCreate and onResume.
         */
        const val EXTRA_PATH = "extra_selife_file_path"

        const val TAG = "IntruderAlertActivity"

        /**
         * Builds the launch intent with the path extra this screen requires and a custom action
         * string.
         */
        fun newIntent(context: Context, path: String): Intent {
            return Intent(context, IntruderSelfieAlertActivity::class.java).apply {
                action = "com.renneza.ilockersecurenotes.INTRUDER_VIEWER"
                putExtra(EXTRA_PATH, path)
            }
        }
    }
}

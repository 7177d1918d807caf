/*
 * Shows the backup zips of one Dropbox folder in a list and downloads the one the user taps.
 * loadData runs the folder listing on the io scheduler and hands the zips to FilesAdapter on the
 * main thread. A tap on a row goes through the adapter's Callback to downloadFile, which writes
 * the file into cacheDir and ends the activity with RESULT_OK. Both jobs share one progress dialog
 * and one CompositeDisposable, which onDestroy disposes.
 */
package com.renneza.ilockersecurenotes.dropbox

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dropbox.core.v2.files.FileMetadata
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

/**
 * Lists the backup zips in the Dropbox folder given by the FilesActivity_Path extra. A tapped zip
 * is downloaded into cacheDir and its local path is returned as the result's data Uri, for the
 * caller to restore.
 */
class FilesActivity : DropboxActivity() {

    /**
     * Created on first use in onCreate; each row tap comes back here and starts a download.
     */
    private val filesAdapter: FilesAdapter by lazy {
        FilesAdapter(object : FilesAdapter.Callback {
            override fun onFileClicked(file: FileMetadata) {
                downloadFile(file)
            }
        })
    }

    /**
     * Shared by the listing and the download, so showLoading and hideLoading check isShowing
     * rather than counting calls.
     */
    private val loadingProgress by lazy { ProgressDialog(this) }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate because the theme has to be set before any view is inflated.
        val nightModeFlags = resources
            .configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, anything else follows the system night mode
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.MainActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.MainActivityThemeDark)
            else -> if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.MainActivityThemeDark)
            } else {
                setTheme(R.style.MainActivityThemeLight)
            }
        }
        // setTheme has to come before this call and setContentView, or the layout would inflate
        // with the manifest theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropbox_files)
        setSupportActionBar(findViewById(R.id.app_bar))
        findViewById<RecyclerView>(R.id.files_list).apply {
            layoutManager = LinearLayoutManager(this@FilesActivity)
            adapter = filesAdapter
        }
    }

    /**
     * Called by DropboxActivity.onResume once the client is initialized.
     */
    override fun loadData() {
        // With no extra the path is "", which lists the root folder.
        val path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val disposable = Single.fromCallable {
            // Folders and other files are left out: only zips can be restored.
            DropboxClientFactory.getClient().files().listFolder(path).entries
                .filterIsInstance<FileMetadata>()
                .filter { it.name.endsWith(".zip") }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doOnTerminate { hideLoading() }
            .subscribe({
                // Replaces the whole list; an empty result leaves the list empty.
                filesAdapter.setFiles(it)
            }, {
                // A failed listing is only logged; the list stays as it was and doTerminate still
                // hides the dialog.
                it.printStackTrace()
            })

        // Tracked so that onDestroy cancels a listing still in flight.
        disposables.add(disposable)
    }

    private fun downloadFile(file: FileMetadata) {
        // Named as on Dropbox, so a file with that name already in cacheDir is overwritten.
        val localFile = File(cacheDir, file.name)
        val disposable = Completable.fromAction {
            FileOutputStream(localFile).use {
                // The file is addressed by its lower-cased path, and its bytes are streamed into
                // the local file, which use closes even when the download throws.
                DropboxClientFactory.getClient().files().download(file.pathLower).download(it)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doOnTerminate { hideLoading() }
            .subscribe({
                setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(localFile)))
                finish()
            }, {
                it.printStackTrace()
                // On failure the activity stays open so another file can be picked.
                Toast.makeText(this, "Download backup failed!", Toast.LENGTH_SHORT).show()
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
        // Cancels a listing or download still running; its onSuccess and onError then no longer
        // run.
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Holds its own copy of the listed files; setFiles is the only way to change it.
     */
    class FilesAdapter(
        private val callback: Callback
    ) : RecyclerView.Adapter<FilesAdapter.FileViewHolder>() {

        private val files: ArrayList<FileMetadata> = arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_drive_file, parent, false)
            return FileViewHolder(view)
        }

        override fun getItemCount(): Int {
            return files.size
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            // The listener is set again on each bind because recycled holders show other files.
            holder.bind(files[position], callback)
        }

        fun setFiles(data: List<FileMetadata>) {
            files.apply {
                clear()
                addAll(data)
            }
            // The whole list is redrawn, as the new files can differ in any position.
            notifyDataSetChanged()
        }

        class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = itemView.findViewById(R.id.tv_file_name)
            private val info: TextView = itemView.findViewById(R.id.tv_file_info)

            fun bind(file: FileMetadata, callback: Callback) {
                name.text = file.name
                // Reads as the formatted modified time, " - ", then the size in the locale's short
                // form, for example "… - 1.2 MB".
                info.text = DateTimeUtils.displayBeautifulTime(file.serverModified) + " - " +
                        Formatter.formatShortFileSize(itemView.context, file.size)

                itemView.setOnClickListener {
                    callback.onFileClicked(file)
                }
            }
        }

        interface Callback {
            fun onFileClicked(file: FileMetadata)
        }
    }

    companion object {
        /**
         * The Dropbox folder to list; "" is the root, where DropboxUploader puts the backups.
         */
        const val EXTRA_PATH = "FilesActivity_Path"
    }
}

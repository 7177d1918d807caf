/*
 * Shows the open encrypted folder's subfolders and files in two-column grids, keeps a " / "
 * breadcrumb of the path taken, and lets the user create, rename and delete folders and files or
 * send files to EncryptDecryptFileService. Setting viewModel.folderId is the only way to navigate:
 * the folderEntity and childrenFolder LiveData then emit, and their observers refill both
 * adapters, update currentFolder and previousFolderId, and extend the breadcrumb when openFolder
 * is set. Writes go through view model Completables run on the io scheduler and observed on the
 * main thread, held in one CompositeDisposable. A file tap stores its path before the
 * save-location picker opens, and onActivityResult reads that path back when the picker returns.
 */
package com.renneza.ilockersecurenotes.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import com.renneza.ilockersecurenotes.services.EncryptDecryptFileService
import com.renneza.ilockersecurenotes.ui.adapter.FileAdapter
import com.renneza.ilockersecurenotes.ui.adapter.FolderAdapter
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.utils.StringUtils
import com.renneza.ilockersecurenotes.utils.decorateAndShow
import com.renneza.ilockersecurenotes.viewmodel.FileListViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Calendar
import java.util.Comparator

class FileListFragment : Fragment() {
    /**
     * Collects every database write subscription; it is disposed only in onDestroy, so writes
     * started before the view goes away still run until the fragment itself is destroyed.
     */
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: FileListViewModel
    private lateinit var fileAdapter: FileAdapter
    private lateinit var folderAdapter: FolderAdapter
    /**
     * Dialog references are kept so each dialog's own button listeners can dismiss it after they
     * act.
     */
    private var folderNameDialog: AlertDialog? = null
    private var changeFolderNameDialog: AlertDialog? = null
    private var changeFileNameDialog: AlertDialog? = null
    /**
     * Parent id of the folder currently shown, read by handleBackPressed; the root is created with
     * parent 0, so a value of 0 or less means back is not handled here.
     */
    private var previousFolderId: Long = 0
    /**
     * Latest folder from folderEntity and the target of file deletes, renames, new child folders
     * and encryption; while it is null those actions do nothing.
     */
    private var currentFolder: EncryptedFolder? = null
    /**
     * Set just before folderId changes, so that the next folderEntity emission appends one
     * breadcrumb segment and clears it; emissions caused by renames or count updates leave the
     * breadcrumb untouched.
     */
    private var openFolder = false
    /**
     * The document picker's result carries only the destination URI, so the encrypted source path
     * chosen at file tap is kept here until onActivityResult.
     */
    private var selectingEncryptedFilePath = ""
    /**
     * Font scale last applied, compared in onResume to detect a settings change made elsewhere.
     */
    private var currentFontSize = 0f

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    /**
     * initFontSize and setUpAdapter dereference view!!, which is set only after onCreateView
     * returns, and the adapters must exist before subscribeUi because its observers call setData
     * on them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFontSize()

        setUpAdapter()
        view.findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            showCreateDialog()
        }
        viewModel = ViewModelProviders.of(this).get(FileListViewModel::class.java)
        subscribeUi(viewModel)
        // The flag is raised before folderId is set to root id 1, so the root's name becomes the
        // first breadcrumb segment when it loads.
        openFolder = true
        viewModel.folderId = 1
        context?.let {
            // Recorded after initFontSize so onResume reacts only to a scale changed later.
            currentFontSize = SharedPrefsHelper.getFontSizeSettings(it)
        }
    }

    /**
     * Breadcrumb size is the small dimension times the saved scale, already in pixels; for example
     * 14px × 1.5 gives 21px, set as COMPLEX_UNIT_PX so it is not scaled again.
     */
    private fun initFontSize() {
        context?.let {
            val fontSize = resources.getDimension(R.dimen.font_size_small) *
                    SharedPrefsHelper.getFontSizeSettings(it)
            view!!.findViewById<TextView>(R.id.tv_folder_tree).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                fontSize
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * When the stored scale differs from the saved setting, the breadcrumb is resized and both
     * grids are fully rebound so their items pick up the new size.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            if (currentFontSize != SharedPrefsHelper.getFontSizeSettings(it)) {
                currentFontSize = SharedPrefsHelper.getFontSizeSettings(it)
                initFontSize()
                folderAdapter.notifyDataSetChanged()
                fileAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only RESULT_OK results are handled here; a cancelled picker or one returning null data
     * starts no service, and other results go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A single picked content URI is wrapped in a one-element list, the form the
                // encrypt service intent takes.
                REQUEST_CODE_CHOOSE_FILE_TO_ENCRYPT -> {
                    resultData?.data?.let { uri ->
                        startEncryptService(arrayListOf(uri.toString()))
                    }
                }
                // The chosen save location is paired with the encrypted path stored when the file
                // was tapped.
                REQUEST_CODE_CHOOSE_FILE_TO_DECRYPT -> {
                    resultData?.data?.also { decryptedUri ->
                        startDecryptService(selectingEncryptedFilePath, decryptedUri.toString())
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    private fun setUpAdapter() {
        folderAdapter = FolderAdapter(
            object : FolderAdapter.OnFolderClickListener {
                // Raising the flag before changing folderId makes the breadcrumb grow by exactly
                // one segment once the tapped folder loads.
                override fun onFolderClick(folderId: Long) {
                    openFolder = true
                    viewModel.folderId = folderId
                }

            },
            object : FolderAdapter.OnFolderLongClickListener {
                override fun onFolderLongClick(folder: EncryptedFolder) {
                    showFolderActionDialog(folder)
                }

            }
        )
        fileAdapter = FileAdapter(object : FileAdapter.OnFileClickListener {
            override fun onFileClick(file: EncryptedFile) {
                selectingEncryptedFilePath = file.path
                showFileActionDialog(file)
            }
        })

        // Both grids use two columns with nested scrolling off; the folder grid gets long-press
        // actions, the file grid only taps.
        view!!.findViewById<RecyclerView>(R.id.rvFolder).apply {
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(context, 2)
            adapter = folderAdapter
        }
        view!!.findViewById<RecyclerView>(R.id.rvFile).apply {
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(context, 2)
            adapter = fileAdapter
        }
    }

    /**
     * Observers are bound to the fragment's lifecycle, not the view's, and stay until the fragment
     * is destroyed.
     */
    private fun subscribeUi(viewModel: FileListViewModel) {
        viewModel.folderEntity.observe(this, Observer { encryptedFolderWithFiles ->
            currentFolder = encryptedFolderWithFiles
            // A null result counts as a missing root only when id 1 is requested; for any other id
            // the screen is left as it was.
            if (currentFolder == null && viewModel.folderId != null && viewModel.folderId == 1L) {
                // The root folder does not exist yet, so create it
                createFolder(EncryptedFolder(0, "Secure docs", Calendar.getInstance().time))
            } else {
                currentFolder?.let { folder ->
                    previousFolderId = folder.parentId
                    fileAdapter.setData(folder.files)
                    if (openFolder) {
                        openFolder = false
                        // Example: an empty breadcrumb becomes "Secure docs"; opening "Tax" next
                        // turns it into "Secure docs / Tax".
                        if (TextUtils.isEmpty(view!!.findViewById<TextView>(R.id.tv_folder_tree).text.toString())) {
                            view!!.findViewById<TextView>(R.id.tv_folder_tree).text = folder.name
                        } else {
                            val folderTreeText =
                                view!!.findViewById<TextView>(R.id.tv_folder_tree).text
                            view!!.findViewById<TextView>(R.id.tv_folder_tree).text =
                                "$folderTreeText$FILE_SEPARATOR${folder.name}"
                        }
                    }
                }
            }
        })

        // Each children list replaces the folder grid's data; a null emission is ignored.
        viewModel.childrenFolder.observe(this, androidx.lifecycle.Observer { folders ->
            folders?.let { folderAdapter.setData(it as ArrayList<EncryptedFolder>) }
        })
    }

    /**
     * Margins for a grid: every item gets left and top spacing, last-column items get right
     * spacing and last-row items bottom. With spanCount 2 and itemCount 4, rowCount is 2, so
     * position 3 (column 1, row 1) gets both right and bottom spacing while position 0 gets
     * neither.
     */
    private fun getItemDecorator(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            /**
             * 3dp converted to whole pixels with the current display metrics.
             */
            private val spacing =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3F,
                    context?.resources?.displayMetrics
                ).toInt()

            override fun getItemOffsets(
                outRect: Rect, view: View,
                parent: RecyclerView, state: RecyclerView.State
            ) {
                val position = parent.getChildViewHolder(view).adapterPosition
                val itemCount = state.itemCount
                val layoutManager = parent.layoutManager as GridLayoutManager
                val spanCount = layoutManager.spanCount
                val rowCount = itemCount / spanCount

                outRect.left = spacing
                outRect.right = if ((position % spanCount) == (spanCount - 1)) spacing else 0
                outRect.top = spacing
                outRect.bottom = if ((position / spanCount) == (rowCount - 1)) spacing else 0
            }
        }
    }

    /**
     * The add_file entry opens the system file picker; any other entry id opens the new folder
     * name dialog.
     */
    private fun showCreateDialog() {
        activity?.let {
            DisplayUtils.openSettingBottomSheet(
                it.supportFragmentManager, R.string.bs_create_folder_file_title,
                R.array.bs_create_folder_file_icon, R.array.bs_create_folder_file_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(itemId: Int) {
                        if (itemId == R.string.add_file) {
                            chooseFile()
                        } else {
                            showFolderNameDialog()
                        }
                    }
                }
            )
        }
    }

    private fun showFileActionDialog(encryptedFile: EncryptedFile) {
        activity?.let {
            DisplayUtils.openSettingBottomSheet(
                it.supportFragmentManager, R.string.bs_select_action_title,
                null, R.array.bs_file_action_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(itemId: Int) {
                        when (itemId) {
                            // The save-location picker suggests displayName + "_" + current millis
                            // + extension; for example "report", 123 and ".pdf" give
                            // "report_123.pdf". The toast only prompts the user to choose.
                            R.string.decrypt_file -> {
                                context?.let { context ->
                                    Toast.makeText(context, "Choose file location", Toast.LENGTH_SHORT)
                                        .show()
                                }
                                createFile(encryptedFile.displayName + "_${System.currentTimeMillis()}" + encryptedFile.extension)
                            }
                            R.string.rename -> {
                                showChangeFileNameDialog(encryptedFile)
                            }
                            R.string.delete_file -> {
                                showDeleteFileDialog(encryptedFile)
                            }
                        }
                    }
                }
            )
        }
    }

    private fun showFolderActionDialog(encryptedFolder: EncryptedFolder) {
        activity?.let {
            DisplayUtils.openSettingBottomSheet(
                it.supportFragmentManager, R.string.bs_select_action_title,
                null, R.array.bs_folder_action_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(itemId: Int) {
                        when (itemId) {
                            R.string.rename -> {
                                showChangeFolderNameDialog(encryptedFolder)
                            }
                            R.string.delete_folder -> {
                                showDeleteFolderDialog(encryptedFolder.id)
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * The folder is deleted only on confirmation; the cancel callback does nothing.
     */
    private fun showDeleteFolderDialog(folderId: Long) {
        context?.let {
            val title = it.getString(R.string.delete_folder)
            val message = it.getString(R.string.are_you_sure)
            val proceed = it.getString(R.string.delete)
            val cancel = it.getString(R.string.cancel)
            DialogManager.alertDialog(
                it, title, message, proceed, cancel,
                { deleteFolder(folderId) }, {}
            )
        }
    }

    /**
     * The file is deleted only on confirmation; the cancel callback does nothing.
     */
    private fun showDeleteFileDialog(encryptedFile: EncryptedFile) {
        context?.let {
            val title = it.getString(R.string.delete_file)
            val message = it.getString(R.string.are_you_sure)
            val proceed = it.getString(R.string.delete)
            val cancel = it.getString(R.string.cancel)
            DialogManager.alertDialog(
                it, title, message, proceed, cancel,
                { deleteFile(encryptedFile) }, {}
            )
        }
    }

    /**
     * The file entity's displayName is changed in place, and the change is saved by updating
     * currentFolder, whose files list holds it. Blank input keeps the old name; the dialog closes
     * either way.
     */
    private fun showChangeFileNameDialog(encryptedFile: EncryptedFile) {
        val dialogView =
            View.inflate(context, R.layout.dialog_change_folder_file_name, null)
        dialogView.findViewById<EditText>(R.id.edt_name).setText(encryptedFile.displayName)
        dialogView.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            changeFileNameDialog?.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_change).setOnClickListener {
            if (!dialogView.findViewById<EditText>(R.id.edt_name).text.isBlank()) {
                encryptedFile.displayName =
                    dialogView.findViewById<EditText>(R.id.edt_name).text.toString()
                currentFolder?.let { updateFolder(it) }
            }
            changeFileNameDialog?.dismiss()
        }
        activity?.let {
            val builder = AlertDialog.Builder(it).setView(dialogView)
            changeFileNameDialog = builder.decorateAndShow()

            // Focus is requested after the dialog is shown, and the keyboard is then forced open
            // for typing.
            dialogView.findViewById<EditText>(R.id.edt_name).requestFocus()
            DeviceUtils.forceShowSoftKeyboard(it)
        }
    }

    /**
     * Reuses the file rename layout with a folder title and hint; a non-blank name is written into
     * the entity and that folder is saved.
     */
    private fun showChangeFolderNameDialog(encryptedFolder: EncryptedFolder) {
        val dialogView =
            View.inflate(context, R.layout.dialog_change_folder_file_name, null)
        (dialogView.findViewById<TextView>(R.id.edt_title)).text =
            getString(R.string.change_folder_name)
        dialogView.findViewById<EditText>(R.id.edt_name)
            .setHint(R.string.new_folder_name)
        dialogView.findViewById<EditText>(R.id.edt_name).setText(encryptedFolder.name)
        dialogView.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            changeFolderNameDialog?.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_change).setOnClickListener {
            if (!dialogView.findViewById<EditText>(R.id.edt_name).text.isBlank()) {
                encryptedFolder.name =
                    dialogView.findViewById<EditText>(R.id.edt_name).text.toString()
                updateFolder(encryptedFolder)
            }
            changeFolderNameDialog?.dismiss()
        }
        activity?.let {
            val builder = AlertDialog.Builder(it).setView(dialogView)
            changeFolderNameDialog = builder.decorateAndShow()

            dialogView.findViewById<EditText>(R.id.edt_name).requestFocus()
            DeviceUtils.forceShowSoftKeyboard(it)
        }
    }

    /**
     * The keyboard forced open at show time is hidden on both cancel and create, and a blank name
     * creates nothing.
     */
    private fun showFolderNameDialog() {
        val dialogView =
            View.inflate(context, R.layout.dialog_folder_name, null)
        dialogView.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            folderNameDialog?.dismiss()
            activity?.let { DeviceUtils.hideSoftKeyboard(it) }
        }
        dialogView.findViewById<TextView>(R.id.btn_create).setOnClickListener {
            if (!dialogView.findViewById<EditText>(R.id.edt_name).text.isBlank()) {
                val folderName =
                    dialogView.findViewById<EditText>(R.id.edt_name).text.toString()
                createNewChildFolder(folderName)
            }
            folderNameDialog?.dismiss()
            activity?.let { DeviceUtils.hideSoftKeyboard(it) }
        }
        activity?.let {
            val builder = AlertDialog.Builder(it).setView(dialogView)
            folderNameDialog = builder.decorateAndShow()

            dialogView.findViewById<EditText>(R.id.edt_name).requestFocus()
            DeviceUtils.forceShowSoftKeyboard(it)
        }
    }

    /**
     * Saves a folder in the background; success and failure are only logged, and the UI changes
     * only through the LiveData emissions that follow.
     */
    private fun updateFolder(folder: EncryptedFolder) {
        disposables.add(viewModel.updateFolder(folder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { Timber.e("updated folder") },
                Consumer<Throwable> { err -> Timber.e(err) }
            )
        )
    }

    /**
     * The new folder's parent is the open folder's id. The parent's itemCount is raised in memory
     * before the insert runs; andThen saves the parent only after the insert completes, so a
     * failed insert skips the save but the in-memory count stays raised.
     */
    private fun createNewChildFolder(folderName: String) {
        currentFolder?.let { folder ->
            val parent = folder.id
            val createNewFolder = viewModel.createFolder(
                EncryptedFolder(parent, folderName, Calendar.getInstance().time)
            )
            folder.itemCount = folder.itemCount + 1
            disposables.add(createNewFolder.andThen(viewModel.updateFolder(folder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action { Timber.e("created new folder") },
                    Consumer<Throwable> { err -> Timber.e(err) }
                )
            )
        }
    }

    /**
     * Removes the file from the in-memory list, deletes its stored file through FileUtils, lowers
     * the count, then saves the folder so the list change persists.
     */
    private fun deleteFile(encryptedFile: EncryptedFile) {
        currentFolder?.let {
            it.files.remove(encryptedFile)
            FileUtils.deleteFile(encryptedFile.path)
            it.itemCount = it.itemCount - 1
            updateFolder(it)
        }
    }

    /**
     * Called only from the root-creation path in subscribeUi.
     */
    private fun createFolder(folder: EncryptedFolder) {
        disposables.add(viewModel.createFolder(folder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { Timber.e("created new folder") },
                Consumer<Throwable> { err -> Timber.e(err) }
            )
        )
    }

    private fun deleteFolder(folderId: Long) {
        // The deleted folder is a child of the open one, which counts one item fewer.
        currentFolder?.let {
            it.itemCount = it.itemCount - 1
            updateFolder(it)
        }
        // The parent update above and this deletion are separate subscriptions with no order
        // between them; within this chain, rows whose parent id is folderId are removed only after
        // the folder itself is deleted.
        disposables.add(viewModel.deleteFolder(folderId)
            .andThen(viewModel.deleteFolderByParentId(folderId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { Timber.e("Folder deleted") },
                Consumer<Throwable> { err -> Timber.e(err) }
            )
        )
    }

    /**
     * Any MIME type is accepted, limited to openable content; the result comes back under the
     * encrypt request code.
     */
    private fun chooseFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE_TO_ENCRYPT)
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose where the decrypted copy goes, with the given
     * name as the suggested title.
     */
    private fun createFile(decryptedFileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_TITLE, decryptedFileName)
        }
        startActivityForResult(
            intent,
            REQUEST_CODE_CHOOSE_FILE_TO_DECRYPT
        )
    }

    /**
     * Starts the service in encrypt mode with the open folder's id; nothing happens without an
     * open folder or context.
     */
    private fun startEncryptService(filePaths: ArrayList<String>) {
        currentFolder?.let { folder ->
            context?.let {
                val intent = Intent(context, EncryptDecryptFileService::class.java).apply {
                    putExtra(EncryptDecryptFileService.EXTRA_ENCRYPT_MODE, true)
                    putExtra(EncryptDecryptFileService.EXTRA_FOLDER_ID, folder.id)
                    putStringArrayListExtra(
                        EncryptDecryptFileService.EXTRA_URIS_TO_ENCRYPT,
                        filePaths
                    )
                }
                context?.startService(intent)
            }
        }
    }

    /**
     * Encrypted paths and destination URIs are passed as parallel one-element lists; no folder id
     * is sent, and currentFolder only gates the call.
     */
    private fun startDecryptService(encryptedFilePath: String, decryptedUri: String) {
        currentFolder?.let {
            context?.let {
                val intent = Intent(context, EncryptDecryptFileService::class.java).apply {
                    putExtra(EncryptDecryptFileService.EXTRA_ENCRYPT_MODE, false)
                    putStringArrayListExtra(
                        EncryptDecryptFileService.EXTRA_ENCRYPTED_FILE_PATHS, arrayListOf(
                            encryptedFilePath
                        )
                    )
                    putStringArrayListExtra(
                        EncryptDecryptFileService.EXTRA_DECRYPTED_URIS, arrayListOf(
                            decryptedUri
                        )
                    )
                }
                context?.startService(intent)
            }
        }
    }

    /**
     * Returns true when back was consumed by moving to the parent. Example: "Secure docs / Tax /
     * Bills" is cut at the last " / " to "Secure docs / Tax". openFolder stays false, so the
     * parent's reload does not append its name again.
     */
    fun handleBackPressed(): Boolean {
        if (previousFolderId > 0) {
            val folderTreeText =
                view!!.findViewById<TextView>(R.id.tv_folder_tree).text.toString()
            view!!.findViewById<TextView>(R.id.tv_folder_tree).text = folderTreeText.substring(
                0,
                folderTreeText.lastIndexOf(FILE_SEPARATOR)
            )
            // Setting folderId triggers the reload that refreshes both grids and previousFolderId.
            viewModel.folderId = previousFolderId
            return true
        }
        return false
    }

    /**
     * Sorts copies of the current folder and file lists and pushes them to the adapters; the view
     * model is not changed, so the next LiveData emission replaces them with the emitted lists.
     * With no context it falls back to SORT_BY_DATE_ASC, which is handled by the else branch.
     */
    fun updateSortType() {
        val sortType = context?.let { SharedPrefsHelper.getSortingType(it) } ?: SharedPrefsHelper.SORT_BY_DATE_ASC

        //do sorting
        val folders = arrayListOf<EncryptedFolder>()
        viewModel.childrenFolder.value?.let { folders.addAll(it) }

        val files = arrayListOf<EncryptedFile>()
        currentFolder?.let { files.addAll(it.files) }

        when (sortType) {
            // This branch compares o1 to o2, while the else branch swaps the operands, so the two
            // date orders are opposite.
            SharedPrefsHelper.SORT_BY_DATE_DSC -> {
                folders.sortWith(Comparator { o1, o2 ->
                    DateTimeUtils.compare(o1.createdDate, o2.createdDate)
                })
                files.sortWith(Comparator { o1, o2 ->
                    DateTimeUtils.compare(o1.createdDate, o2.createdDate)
                })
            }

            SharedPrefsHelper.SORT_BY_TITLE_ASC -> {
                folders.sortWith(Comparator { o1, o2 ->
                    StringUtils.compare(o1.name, o2.name)
                })
                files.sortWith(Comparator { o1, o2 ->
                    StringUtils.compare(o1.displayName, o2.displayName)
                })
            }

            // Swapping operands relative to the title ascending branch reverses the order.
            SharedPrefsHelper.SORT_BY_TITLE_DSC -> {
                folders.sortWith(Comparator { o1, o2 ->
                    StringUtils.compare(o2.name, o1.name)
                })
                files.sortWith(Comparator { o1, o2 ->
                    StringUtils.compare(o2.displayName, o1.displayName)
                })
            }

            else -> {
                folders.sortWith(Comparator { o1, o2 ->
                    DateTimeUtils.compare(o2.createdDate, o1.createdDate)
                })
                files.sortWith(Comparator { o1, o2 ->
                    DateTimeUtils.compare(o2.createdDate, o1.createdDate)
                })
            }
        }
        folderAdapter.setData(folders)
        folderAdapter.notifyDataSetChanged()

        fileAdapter.setData(files)
        fileAdapter.notifyDataSetChanged()

    }

    /**
     * Filtering is left to each adapter; this call only forwards the query to both.
     */
    fun search(query: String) {
        folderAdapter.search(query)
        fileAdapter.search(query)
    }

    companion object {
        /**
         * Used both to build breadcrumb segments and, in handleBackPressed, to find the last one
         * to remove.
         */
        private const val FILE_SEPARATOR = " / "
        /**
         * Distinct codes tell onActivityResult whether a result is a file to encrypt or a save
         * location for decryption.
         */
        private const val REQUEST_CODE_CHOOSE_FILE_TO_ENCRYPT = 123
        private const val REQUEST_CODE_CHOOSE_FILE_TO_DECRYPT = 124

        fun newInstance(): FileListFragment {
            return FileListFragment()
        }
    }
}

/*
 * Runs the screen that creates encrypted note backups, restores them and manages scheduled
 * auto-backups. A backup starts from a bottom-sheet choice of local storage, Dropbox or Google
 * Drive. It then passes through a dialog that generates a fresh random key, runs
 * BackupHelper.createBackup on an io thread and, for cloud targets, uploads the emitted file. A
 * successful backup stores the key, place and time through SharedPrefsHelper. A restore takes a
 * zip file from a local picker or a Dropbox download, asks for the key and hands both to
 * BackupHelper.restoreBackup. Sign-in flows leave the activity and come back through onResume or
 * onActivityResult, and every Rx chain is added to one CompositeDisposable that onDestroy
 * disposes.
 */
package com.renneza.ilockersecurenotes.backup

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.dropbox.core.android.Auth
import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.dao.NoteDao
import com.renneza.ilockersecurenotes.database.dao.VoiceDao
import com.renneza.ilockersecurenotes.dropbox.DropboxActivity
import com.renneza.ilockersecurenotes.dropbox.DropboxClientFactory
import com.renneza.ilockersecurenotes.dropbox.DropboxUploader
import com.renneza.ilockersecurenotes.dropbox.FilesActivity
import com.renneza.ilockersecurenotes.backup.drive.DriveServiceHelper
import com.renneza.ilockersecurenotes.encryption.RandomString
import com.renneza.ilockersecurenotes.ui.SettingBottomSheetDialogFragment
import com.renneza.ilockersecurenotes.utils.AnimUtils
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.utils.decorateAndShow
import com.renneza.ilockersecurenotes.worker.AutoBackupWorker

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_backup.*
import kotlinx.android.synthetic.main.dialog_decrypt_backup.view.*
import kotlinx.android.synthetic.main.dialog_encrypt_backup.view.*

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import timber.log.Timber

@Suppress("PrivatePropertyName")
@RuntimePermissions
class BackupActivity : DropboxActivity() {
    /**
     * Set in onCreate from the application database; lateinit, so no method may run before
     * onCreate.
     */
    private lateinit var noteDao: NoteDao
    private lateinit var voiceDao: VoiceDao
    /**
     * Does the actual archive creation, detection and restoring, built from the same database and
     * DAOs the activity holds.
     */
    private lateinit var backupHelper: BackupHelper
    /**
     * Holds every backup, restore and detection subscription, so onDestroy can dispose them before
     * their callbacks touch views that are gone.
     */
    private val disposables = CompositeDisposable()

    /**
     * Kept so the dialog's own buttons can dismiss it; replaced each time showBackupDialog runs.
     */
    private var backupDialog: Dialog? = null
    private var restoreDialog: Dialog? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * True while the backup/restore FAB menu is expanded; onMainFABClick reads it to pick the
     * rotation, then flips it.
     */
    private var isRotated = false
    /**
     * Set by showLastBackupInfo only when the shown location exists as a file.
     */
    private var lastBackupPath = ""
    private var isSigningInDropbox = false
    private var isSigningDropboxForRestore = false
    /**
     * Key shown in the most recent backup dialog, stored upper case. The backup lambdas read this
     * field when they run and lower-case it, so they always use the key that dialog displayed.
     */
    private var randomEncryptedKey = ""

    private lateinit var clipboardManager: ClipboardManager

    /**
     * Chooses the theme from the saved setting. In follow-system mode it tests the night bits of
     * uiMode, so UI_MODE_NIGHT_YES gives the dark style and anything else the light one; an
     * unmatched setting keeps the manifest theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.BackupActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.BackupActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> setTheme(
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) R.style.BackupActivityThemeDark
                else R.style.BackupActivityThemeLight
            )
        }
        // setTheme must come before super.onCreate and setContentView so that the views inflate
        // with the chosen style.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        toolbar.title = getString(R.string.backup_notes)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initFontSize()

        val database = NoteApplication.getInstance().database
        noteDao = database.noteDao()
        voiceDao = database.voiceDao()
        backupHelper = BackupHelper(database, database.labelDao(), noteDao, voiceDao)

        // Each option FAB opens its sheet and then collapses the FAB menu through the same toggle
        // the main FAB uses.
        fab_backup.setOnClickListener {
            showBackupOptionsDialog()
            onMainFABClick()
        }
        fab_restore.setOnClickListener {
            showRestoreOptionsDialog()
            onMainFABClick()
        }
        fab_main.setOnClickListener { onMainFABClick() }

        auto_backup_schedule_section.setOnClickListener { showAutoBackupOptionsDialog() }

        AnimUtils.init(layout_fab_backup)
        AnimUtils.init(layout_fab_restore)

        // This listener is attached before updateAutoBackupState runs, so any isChecked change
        // made there also persists the flag and starts or cancels the scheduler.
        auto_backup_switch.setOnCheckedChangeListener { _, isChecked ->
            setEnableAutoBackup(isChecked)
        }
        // Tapping the row toggles the switch only when it is enabled, so a disabled switch cannot
        // be flipped from the row either.
        auto_backup_section.setOnClickListener {
            if (auto_backup_switch.isEnabled) {
                auto_backup_switch.isChecked = !auto_backup_switch.isChecked
            }
        }

        updateAutoBackupState()
        updateAutoBackupScheduleMessage()

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * The saved font size acts as a multiplier on pixel dimensions. For example, 1.2 times a 14 px
     * small size gives 16.8 px, and COMPLEX_UNIT_PX stops the view from scaling the value a second
     * time.
     */
    private fun initFontSize() {
        val fontSize = SharedPrefsHelper.getFontSizeSettings(this)
        val smallSize = fontSize * resources.getDimension(R.dimen.font_size_small)
        val tinySize = fontSize * resources.getDimension(R.dimen.font_size_tiny)

        title_auto_backup.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        title_auto_backup_schedule.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        mess_auto_backup_schedule.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinySize)
        last_backup_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        last_backup_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinySize)
        last_backup_place.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinySize)
        bottom_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
    }


    override fun loadData() {
    }

    /**
     * Uses the stored place and time when both are present. Otherwise it scans storage through the
     * permission-checked wrapper, so because this runs on every resume, a first visit with no
     * stored backup can bring up the storage permission prompt.
     */
    private fun displayLastBackupInfo() {
        if (SharedPrefsHelper.getLastBackupPlace(this).isNotEmpty() && SharedPrefsHelper.getLastBackupTime(this).isNotEmpty()) {
            showLastBackupInfo(SharedPrefsHelper.getLastBackupTime(this), SharedPrefsHelper.getLastBackupPlace(this))
        } else {
            detectLatestBackupWithPermissionCheck()
        }
    }

    override fun onResume() {
        super.onResume()

        // startDropboxSignIn sets the flag before leaving for OAuth, so the first resume with a
        // token continues into the Dropbox picker (restore) or the backup dialog. The flag is
        // cleared first so that later resumes do not reopen it.
        if (isSignedInDropbox() && isSigningInDropbox) {
            isSigningInDropbox = false
            if (isSigningDropboxForRestore) showDropboxPicker() else showBackupDialog { backupToDropbox(randomEncryptedKey.toLowerCase(Locale.getDefault())) }
        }
        // Runs on every resume, so the last-backup section also refreshes after returning from a
        // sign-in or a picker.
        displayLastBackupInfo()
    }

    override fun onDestroy() {
        // Disposing before super cancels in-flight uploads and restores, so their callbacks never
        // run against a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    //////////////////////////////////////////
    //              Backup                  //
    //////////////////////////////////////////

    private fun showBackupOptionsDialog() {
        // Dropbox needs a token first, so unsigned users go to OAuth and come back through
        // onResume. Drive always signs in first. Any other item backs up locally behind the
        // storage permission check.
        DisplayUtils.openSettingBottomSheet(
                supportFragmentManager, R.string.backup_text, R.array.bs_create_backup_icon,
                R.array.bs_create_backup_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(id: Int) {
                        if (id == R.string.dropbox) {
                            if (isSignedInDropbox()) {
                                // The lambda reads randomEncryptedKey only when the user confirms,
                                // after showBackupDialog has replaced it. Reading it earlier would
                                // pass the previous dialog's key.
                                showBackupDialog { backupToDropbox(randomEncryptedKey.toLowerCase(Locale.getDefault())) }
                            } else {
                                startDropboxSignIn()
                            }
                        } else if (id == R.string.google_drive) {
                            signInDrive()
                        } else {
                            showBackupDialog { backupLocalWithPermissionCheck(randomEncryptedKey.toLowerCase(Locale.getDefault())) }
                        }
                    }
                })
    }

    //////////////////////////////////////////
    //              Backup                  //
    //           Google Drive               //
    //////////////////////////////////////////

    internal fun signInDrive() {
        // Asks only for the email and the per-file Drive scope; handleSignInDriveIntent builds the
        // REST credential from this scope again.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
                .build()
        val client = GoogleSignIn.getClient(this, signInOptions)

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.signInIntent, DRIVE_LOGIN_RC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful Drive sign-in or Dropbox download continues. A cancelled one is
        // ignored without a message.
        if (resultCode == Activity.RESULT_OK && requestCode == DRIVE_LOGIN_RC) {
            handleSignInDriveIntent(data)
        } else if (resultCode == Activity.RESULT_OK && requestCode == DROPBOX_FILES_RC) {
            // The Dropbox picker hands back a local path to the downloaded copy, so true marks it
            // for deletion once the restore succeeds. A missing path becomes an empty string,
            // which processSelectedBackup rejects because no such file exists.
            processSelectedBackup(data?.data?.path.orEmpty(), true)
        }
    }

    /**
     * On success the signed-in account is attached to an OAuth2 credential with the same scope,
     * and the backup dialog opens with a Drive upload as its action. Failure only shows a toast.
     */
    private fun handleSignInDriveIntent(data: Intent?) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener { googleAccount ->
                    val credential = GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton("https://www.googleapis.com/auth/drive.file"))
                    credential.selectedAccount = googleAccount.account
                    showBackupDialog { backupToDrive(credential, randomEncryptedKey.toLowerCase(Locale.getDefault())) }
                }
                .addOnFailureListener {
                    Toast.makeText(this, R.string.error_sign_in_google_drive_failed, Toast.LENGTH_LONG).show()
                }
    }

    /**
     * createBackup runs on an io thread. Completable.create then turns the upload Task's success
     * and failure listeners into completion or error, so the chain ends only when the upload does.
     */
    internal fun backupToDrive(credential: GoogleAccountCredential, key: String) {
        val backupDisposable = backupHelper.createBackup(key, SharedPrefsHelper.getPassphrase(this))
                .subscribeOn(Schedulers.io())
                .flatMapCompletable { backupFile ->
                    Completable.create { emitter: CompletableEmitter ->
                        val transport = AndroidHttp.newCompatibleTransport()
                        val jsonFactory = GsonFactory()
                        val driveService = Drive.Builder(transport, jsonFactory, credential)
                                .setApplicationName(getString(R.string.app_name))
                                .setRootUrl(System.getProperty("ilockersecurenotes.drive.server", Drive.DEFAULT_ROOT_URL))
                                .build()
                        val driveServiceHelper = DriveServiceHelper(driveService)
                        driveServiceHelper.uploadBackupFile(backupFile)
                                .addOnSuccessListener { emitter.onComplete() }
                                .addOnFailureListener { emitter.onError(Throwable(getString(R.string.error_upload_google_drive_failed))) }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { startBackupProgressBar() }
                .subscribe({
                    // The key is stored and the place set to "Drive" only after the upload
                    // completes. On error the previous last-backup info stays unchanged.
                    SharedPrefsHelper.setLastBackupGeneratedCode(this, key)
                    updateLastBackup("Drive")
                    displayLastBackupInfo()
                    finishBackupProgressBar(true)
                }, { error ->
                    error.printStackTrace()
                    finishBackupProgressBar(false)
                })
        disposables.add(backupDisposable)
    }

    /**
     * A schedule is written only when it differs from the stored one. The scheduler is then always
     * cancelled and restarted, even when the choice matched the stored value.
     */
    private fun showAutoBackupOptionsDialog() {
        DisplayUtils.openSettingBottomSheet(
                supportFragmentManager, R.string.backup_schedule, null,
                R.array.bs_backup_schedule_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(id: Int) {
                        if (id == R.string.schedule_every_day) {
                            if (AutoBackupWorker.AUTO_BACKUP_MODE_DAY != SharedPrefsHelper.getAutoBackupSchedule(this@BackupActivity)) {
                                SharedPrefsHelper.setAutoBackupSchedule(this@BackupActivity, AutoBackupWorker.AUTO_BACKUP_MODE_DAY)
                            }
                        } else if (id == R.string.schedule_every_week) {
                            if (AutoBackupWorker.AUTO_BACKUP_MODE_WEEK != SharedPrefsHelper.getAutoBackupSchedule(this@BackupActivity)) {
                                SharedPrefsHelper.setAutoBackupSchedule(this@BackupActivity, AutoBackupWorker.AUTO_BACKUP_MODE_WEEK)
                            }
                        } else if (id == R.string.schedule_every_month) {
                            if (AutoBackupWorker.AUTO_BACKUP_MODE_MONTH != SharedPrefsHelper.getAutoBackupSchedule(this@BackupActivity)) {
                                SharedPrefsHelper.setAutoBackupSchedule(this@BackupActivity, AutoBackupWorker.AUTO_BACKUP_MODE_MONTH)
                            }
                        }
                        updateAutoBackupScheduleMessage()

                        (application as NoteApplication).apply {
                            cancelAutoBackupSchedule()
                            checkAndStartAutoBackupScheduler()
                        }
                    }
                })
    }

    //////////////////////////////////////////
    //               Backup                 //
    //              Dropbox                 //
    //////////////////////////////////////////

    internal fun isSignedInDropbox() = hasToken()


    /**
     * Builds a non-cancelable dialog that shows a new 16-character key in upper case. The confirm
     * button runs backupFunction only after the checkbox is ticked, and tapping the key copies it
     * to the clipboard.
     */
    internal fun showBackupDialog(backupFunction: () -> Unit) {
        val dialogView = View.inflate(this, R.layout.dialog_encrypt_backup, null)
        dialogView.findViewById<TextView>(R.id.btn_back_password_dialog).setOnClickListener {
            backupDialog?.dismiss()
        }

        // Callers and the restore dialog both lower-case the key, so the displayed upper-case form
        // and a typed key in either case produce the same lower-case key.
        randomEncryptedKey = RandomString(16).nextString().toUpperCase(Locale.getDefault())

        dialogView.findViewById<TextView>(R.id.generated_numbers_tv).text = randomEncryptedKey
        dialogView.findViewById<TextView>(R.id.generated_numbers_tv).setOnClickListener {
            val clip = ClipData.newPlainText("text", dialogView.findViewById<TextView>(R.id.generated_numbers_tv).text)
            clipboardManager.setPrimaryClip(clip)
            Toast.makeText(this, "Copy key to clipboard", Toast.LENGTH_SHORT).show()
        }
        dialogView.takeNoteCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val tv = dialogView.btn_backup_dialog
            // This only changes how the button looks; the click handler below still checks the
            // checkbox itself. The enabled colour comes from the theme attribute, with transparent
            // as a fallback when the attribute is missing.
            tv.setTextColor(
                if (isChecked) {
                    val typedArray = theme.obtainStyledAttributes(intArrayOf(R.attr.dialog_button_text_color));
                    val res = typedArray.getColor(0, Color.TRANSPARENT)
                    typedArray.recycle()
                    res
                } else ContextCompat.getColor(this, R.color.button_disable)
            )
        }
        dialogView.btn_backup_dialog.setOnClickListener {
            if (dialogView.takeNoteCheckbox.isChecked) {
                backupDialog?.dismiss()
                // The dialog is dismissed before the backup starts, so its progress shows in the
                // bottom bar rather than behind the dialog.
                backupFunction()
            } else {
                Toast.makeText(this, "You must take note of secret key first", Toast.LENGTH_SHORT).show()
            }
        }

        backupDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .decorateAndShow()
    }

    /**
     * Restore choices mirror the backup sheet. Dropbox goes to its file browser or, when signed
     * out, to OAuth with the restore flag set, while Drive files open through DisplayUtils and
     * anything else uses the local file picker.
     */
    private fun showRestoreOptionsDialog() {
        DisplayUtils.openSettingBottomSheet(
                supportFragmentManager, R.string.restore_from, R.array.bs_restore_icon,
                R.array.bs_restore_name,
                object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
                    override fun onItemClick(id: Int) {
                        if (id == R.string.dropbox) {
                            if (isSignedInDropbox()) {
                                showDropboxPicker()
                            } else {
                                startDropboxSignIn(true)
                            }
                        } else if (id == R.string.google_drive) {
                            DisplayUtils.openDriveFilesPicker(this@BackupActivity)
                        } else {
                            showFilePicker()
                        }
                    }
                })
    }

    /**
     * Reads the typed key from the dialog's EditText, lower-cases it and passes it on before
     * dismissing. An empty field is passed as an empty key.
     */
    private fun showRestoreDialog(restoreFunction: (key: String) -> Unit) {
        val dialogView = View.inflate(this, R.layout.dialog_decrypt_backup, null)
        dialogView.findViewById<TextView>(R.id.btn_back_password_dialog).setOnClickListener {
            restoreDialog?.dismiss()
        }
        dialogView.btn_restore_dialog.setOnClickListener {
            val key = dialogView.findViewById<EditText>(R.id.generated_numbers_tv).text.toString().toLowerCase(Locale.getDefault())
            restoreFunction(key)
            restoreDialog?.dismiss()
        }
        restoreDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .decorateAndShow()
    }

    internal fun startDropboxSignIn(forRestore: Boolean = false) {
        // Set before leaving the app so that onResume can tell a return from OAuth apart from an
        // ordinary resume, and which sheet started it.
        isSigningInDropbox = true
        isSigningDropboxForRestore = forRestore
        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key))
    }

    /**
     * andThen deletes the temporary archive only after the upload completes. If the upload fails,
     * the delete never runs and the error branch reports failure.
     */
    internal fun backupToDropbox(key: String) {
        val client = DropboxClientFactory.getClient()
        val uploader = DropboxUploader(client)
        val disposable = backupHelper.createBackup(key, SharedPrefsHelper.getPassphrase(this))
                .subscribeOn(Schedulers.io())
                .flatMapCompletable { backupFile ->
                    uploader.uploadFile(backupFile)
                            .andThen(Completable.fromAction { FileUtils.deleteFile(backupFile) })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { startBackupProgressBar() }
                .subscribe({
                    SharedPrefsHelper.setLastBackupGeneratedCode(this, key)
                    updateLastBackup("Dropbox")
                    displayLastBackupInfo()
                    finishBackupProgressBar(true)
                }, { error ->
                    error.printStackTrace()
                    finishBackupProgressBar(false)
                })
        disposables.add(disposable)
    }

    //////////////////////////////////////////
    //               Backup                 //
    //              Permission              //
    //////////////////////////////////////////
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Forwards the result to the PermissionsDispatcher helper, which runs the pending
        // @NeedsPermission method on grant or the denied handler otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //////////////////////////////////////////
    //               Backup                 //
    //                 Local                //
    //////////////////////////////////////////

    @NeedsPermission(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    fun detectLatestBackup() {
        // The emitted pair holds a time in first and a location in second. Info is shown only when
        // the location is non-empty, and errors are logged without a message to the user.
        val disposable = backupHelper.detectLastBackup()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.second.isNotEmpty()) {
                        showLastBackupInfo(DateTimeUtils.displayBeautifulTime(it.first), it.second)
                    }
                }, {
                    Timber.tag(TAG).i("Failed to detect last backup: ${it.message}")
                })
        disposables.add(disposable)
    }

    private fun showLastBackupInfo(backupTime: String?, backupLocation: String?) {
        last_backup_time.text = backupTime
        last_backup_place.text = backupLocation

        last_backup_section.visibility = View.VISIBLE

        // A cloud label or a vanished file leaves lastBackupPath at its previous value.
        if (backupLocation?.isNotEmpty() == true && File(backupLocation).exists()) {
            lastBackupPath = backupLocation
        }
    }

    /**
     * The value createBackup emits is stored as the last backup place, so for a local backup the
     * place shown is what that call returns rather than a fixed label.
     */
    @NeedsPermission(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    fun backupLocal(key: String) {
        val disposable = backupHelper.createBackup(key, SharedPrefsHelper.getPassphrase(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { startBackupProgressBar() }
                .subscribe({
                    SharedPrefsHelper.setLastBackupGeneratedCode(this, key)
                    updateLastBackup(it)
                    displayLastBackupInfo()
                    finishBackupProgressBar(true)
                }, { error ->
                    error.printStackTrace()
                    finishBackupProgressBar(false)
                })
        disposables.add(disposable)
    }

    @OnPermissionDenied(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    fun showDeniedForReadExternalStorage() {
        Toast.makeText(this, R.string.cannot_backup_when_missing_permission, Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * Shown before the system prompt when a rationale is needed. Allow continues the request and
     * Deny cancels it.
     */
    @OnShowRationale(value = [WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE])
    fun showRationaleForStorage(request: PermissionRequest) {
        DialogManager.alertDialog(
            this, "",
            getString(R.string.permission_read_external_storage_rationale_to_backup),
            getString(R.string.allow), getString(R.string.deny),
            { request.proceed() },
            { request.cancel() })
    }

    /**
     * Allows one file under /mnt, and a null extensions list means every file type is listed. Each
     * chosen path goes to processSelectedBackup with false, so the user's own file is kept after a
     * restore.
     */
    private fun showFilePicker() {
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.FILE_SELECT
        properties.root = File("/mnt")
        properties.error_dir = File("/mnt")
        properties.offset = File("/mnt")
        properties.extensions = null
        val dialog = FilePickerDialog(this, properties)
        dialog.setTitle("Select a File")
        dialog.setDialogSelectionListener { files ->
            files?.forEach { processSelectedBackup(it, false) }
        }
        dialog.show()
    }

    private fun showDropboxPicker() {
        // The result comes back to onActivityResult under DROPBOX_FILES_RC.
        startActivityForResult(Intent(this, FilesActivity::class.java).putExtra(FilesActivity.EXTRA_PATH, ""), DROPBOX_FILES_RC)
    }

    /**
     * Accepts only an existing file whose extension is exactly "zip", so "notes.zip" passes while
     * "notes.ZIP" and missing paths get the invalid-file toast.
     */
    private fun processSelectedBackup(filePath: String, deleteBackupFile: Boolean) {
        val file = File(filePath)
        if (file.exists() && file.extension == "zip") {
            showRestoreDialog {
                restoreWithPermissionCheck(it.toLowerCase(Locale.getDefault()), filePath, deleteBackupFile)
            }
        } else {
            Toast.makeText(this@BackupActivity, "Invalid backup file selected", Toast.LENGTH_SHORT).show()
        }
    }

    @NeedsPermission(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    fun restore(key: String, backupPath: String, deleteBackupFile: Boolean) {
        // An empty path stops here with a toast, before any Rx work is started.
        if (backupPath.isEmpty()) {
            Toast.makeText(this, "No backup file found!", Toast.LENGTH_SHORT).show()
            return
        }

        // doOnComplete sits before subscribeOn, so the downloaded copy is deleted on the io thread
        // and only after a successful restore. A failed restore keeps the file.
        val disposable = backupHelper.restoreBackup(this, backupPath, key)
                .doOnComplete {
                    if (deleteBackupFile) {
                        FileUtils.deleteFile(backupPath)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { progressDialog = ProgressDialog.show(this, "Restore", "Restoring backup file...", true, false) }
                .doFinally { progressDialog?.dismiss() }
                .subscribe({
                    Toast.makeText(this, "Restore backup successfully", Toast.LENGTH_SHORT).show()
                }, {
                    Timber.tag(TAG).e(it)
                    Toast.makeText(this, "Restore backup failed!", Toast.LENGTH_SHORT).show()
                })
        disposables.add(disposable)
    }

    //////////////////////////////////////////
    //           Backup/Restore FAB         //
    //////////////////////////////////////////

    private fun onMainFABClick() {
        // Rotates the main FAB to 135 degrees when opening and back to 0 when closing, based on
        // the state before the flip that follows.
        fab_main.animate().setDuration(200).rotation((if (isRotated) 0 else 135).toFloat())
        isRotated = !isRotated
        if (isRotated) {
            AnimUtils.showIn(layout_fab_backup)
            AnimUtils.showIn(layout_fab_restore)
        } else {
            AnimUtils.showOut(layout_fab_backup)
            AnimUtils.showOut(layout_fab_restore)
        }
    }

    //////////////////////////////////////////
    //          Auto-Backup Functions       //
    //////////////////////////////////////////

    private fun updateLastBackup(location: String) {
        SharedPrefsHelper.setLastBackupPlace(this, location)
        // A null formatted time is stored as an empty string. updateAutoBackupState then reruns
        // because whether auto-backup is allowed depends on the new place.
        SharedPrefsHelper.setLastBackupTime(this, DateTimeUtils.displayBeautifulTime(Date()) ?: "")
        updateAutoBackupState()
    }

    /**
     * An empty place or "Google" disables and unchecks the switch, and "Drive" does the same but
     * shows the explanatory message. Any other place, such as "Dropbox" or a local path, enables
     * it with the saved flag. Unchecking a switch that was on fires the listener, which saves
     * false and cancels the schedule.
     */
    private fun updateAutoBackupState() {
        when (SharedPrefsHelper.getLastBackupPlace(this)) {
            "", "Google" -> {
                auto_backup_switch.isEnabled = false
                auto_backup_switch.isChecked = false
                mess_auto_backup.visibility = View.GONE
            }
            "Drive" -> {
                auto_backup_switch.isEnabled = false
                auto_backup_switch.isChecked = false
                mess_auto_backup.visibility = View.VISIBLE
            }
            else -> {
                auto_backup_switch.isEnabled = true
                auto_backup_switch.isChecked = SharedPrefsHelper.isAutoBackupEnabled(this)
                mess_auto_backup.visibility = View.GONE
            }
        }
    }

    /**
     * The schedule row is visible only while auto-backup is on, and the scheduler is started or
     * cancelled to match the saved flag.
     */
    private fun setEnableAutoBackup(isEnable: Boolean) {
        SharedPrefsHelper.setEnabledAutoBackup(this, isEnable)
        (application as NoteApplication).apply {
            if (isEnable) {
                auto_backup_schedule_section.visibility = View.VISIBLE
                checkAndStartAutoBackupScheduler()
            } else {
                auto_backup_schedule_section.visibility = View.GONE
                cancelAutoBackupSchedule()
            }
        }
    }

    private fun updateAutoBackupScheduleMessage() {
        // A stored value other than day or month, including none at all, is described as weekly.
        val message = when (SharedPrefsHelper.getAutoBackupSchedule(this)) {
            AutoBackupWorker.AUTO_BACKUP_MODE_DAY -> "Create backup notes every day"
            AutoBackupWorker.AUTO_BACKUP_MODE_MONTH -> "Create backup notes every month"
            else -> "Create backup notes every week"
        }
        mess_auto_backup_schedule.text = message
    }

    /**
     * Called from doOnSubscribe on the subscribing main thread, so the bar shows before any backup
     * work finishes.
     */
    private fun startBackupProgressBar() {
        bottom_menu_view.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        bottom_text_view.text = getString(R.string.data_is_backing_up)
    }

    /**
     * Shows the outcome and hides the bar 3000 ms later. Handler() binds to the main looper here
     * because this runs after observeOn(mainThread).
     */
    private fun finishBackupProgressBar(isSuccess: Boolean) {
        bottom_menu_view.visibility = View.VISIBLE
        progress.visibility = View.GONE
        bottom_text_view.text = if (isSuccess) getString(R.string.backed_up_notes_success) else getString(R.string.backed_up_notes_fail)

        Handler().postDelayed({
            bottom_menu_view.visibility = View.GONE
        }, 3000)
    }

    companion object {
        private const val TAG = "BackupActivity"
        /**
         * Request code that routes the Google sign-in result to handleSignInDriveIntent; it must
         * differ from DROPBOX_FILES_RC.
         */
        private const val DRIVE_LOGIN_RC = 981
        /**
         * Identifies the downloaded Dropbox backup in onActivityResult.
         */
        private const val DROPBOX_FILES_RC = 982
    }

}

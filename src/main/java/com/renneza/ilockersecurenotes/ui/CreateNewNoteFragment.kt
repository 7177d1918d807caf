/*
 * Edits one note: onViewCreated wires the buttons and either loads a stored note by id or starts
 * an empty one, possibly prefilled with shared text. Each change sets shouldSaveNote, and
 * saveNote, called right after most changes as well as from onPause, encrypts the editor text into
 * noteEntity and passes the note to the view model. Pictures and covers are first copied,
 * downloaded or photographed into cacheDir, then encrypted or scaled before their paths go into
 * the note. Camera, gallery and recording are started through the PermissionsDispatcher-generated
 * WithPermissionCheck calls, and their results return through onActivityResult, which reads
 * imageAction and cameraPhotoPath.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.snackbar.Snackbar
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.Audio
import com.renneza.ilockersecurenotes.database.entity.CreditCard
import com.renneza.ilockersecurenotes.database.entity.CreditCardModel
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.database.entity.Picture
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity
import com.renneza.ilockersecurenotes.encryption.Base64MediaEncrypter
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.encryption.MediaEncrypter
import com.renneza.ilockersecurenotes.ui.adapter.LabelItemInNoteAdapter
import com.renneza.ilockersecurenotes.ui.adapter.NoteMediaAdapter
import com.renneza.ilockersecurenotes.ui.listeners.VoidTextWatcher
import com.renneza.ilockersecurenotes.ui.view.AudioPlayDialog
import com.renneza.ilockersecurenotes.ui.view.NoteColorPickerDialog
import com.renneza.ilockersecurenotes.ui.view.PaperLineEditText
import com.renneza.ilockersecurenotes.ui.view.PreviewPhotoOverlay
import com.renneza.ilockersecurenotes.ui.view.VoiceRecorderDialog
import com.renneza.ilockersecurenotes.utils.BitmapUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.viewmodel.CreateNewNoteViewModel
import com.stfalcon.frescoimageviewer.ImageViewer

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import kotlin.jvm.internal.Ref

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import timber.log.Timber

/**
 * The note editor. Title and text are kept encrypted in the note (Encrypter with the stored
 * passphrase); photos and voices are encrypted files (mediaEncrypter) whose decrypted copies live
 * in cacheDir while the editor is open. Edits are saved when the screen pauses.
 */
@RuntimePermissions
class CreateNewNoteFragment : Fragment(), VoiceRecorderDialog.OnRecordSuccessListener {

    /**
     * Stays null for a new note until something needs it stored (createNoteIfNotExists).
     */
    var noteEntity: NoteEntity? = null

    lateinit var viewModel: CreateNewNoteViewModel

    /**
     * Cleared only in onDestroy, so work begun for one view can finish after that view is gone;
     * the helpers that touch views return early when view is null.
     */
    val disposables = CompositeDisposable()

    lateinit var mediaEncrypter: MediaEncrypter

    val labelListAdapter: LabelItemInNoteAdapter by lazy(LabelListAdapterFactory(this))

    /**
     * Set by showEncryptMediaProgressDialog; addImage dismisses it on success and error,
     * recordSuccess on error.
     */
    var encryptMediaProgressDialog: Dialog? = null

    /**
     * Set by any change to the note; saveNote does nothing while it is false.
     */
    var shouldSaveNote = false

    /**
     * Set in onCreate, before onViewCreated can bind or save any text.
     */
    private lateinit var encrypter: Encrypter
    /**
     * A new adapter for each created view.
     */
    private lateinit var mediaAdapter: NoteMediaAdapter

    /**
     * Publish subjects drop values sent before a subscriber exists; onViewCreated subscribes to
     * them before watchNoteText attaches the text listeners.
     */
    private val titleChanges = PublishSubject.create<String>()
    private val contentChanges = PublishSubject.create<String>()

    // Kept from launchCamera / launchGallery until their result comes back
    private var imageAction = ImageAction.Add
    /**
     * File the camera is told to write to; onActivityResult reads it back for REQUEST_CODE_CAMERA.
     */
    private var cameraPhotoPath: String? = null

    /**
     * Add puts a picture into the note's images; Cover makes it the note's cover.
     */
    enum class ImageAction {
        Add, Cover
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The passphrase is read once per fragment instance.
        encrypter = Encrypter(SharedPrefsHelper.getPassphrase(requireContext()))
        // Media encryption uses the same encrypter, so text and files both depend on one
        // passphrase.
        mediaEncrypter = Base64MediaEncrypter(encrypter)

        // The ViewModel is scoped to this fragment and survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(CreateNewNoteViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_create_new_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clicks are routed by media type; a type other than the three below does nothing.
        mediaAdapter = NoteMediaAdapter(requireContext())
        mediaAdapter.onMediaClickListener = { media ->
            when (media) {
                is Picture -> showPhotoViewer(media)
                is Audio -> showAudioPlayDialog(media)
                is CreditCard -> openCreditCard(media)
            }
        }
        view.findViewById<RecyclerView>(R.id.rv_note_media).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mediaAdapter
        }

        view.findViewById<RecyclerView>(R.id.rv_note_labels).apply {
            // Labels are laid out left to right and wrap onto new rows.
            layoutManager = FlexboxLayoutManager(context).also {
                it.flexWrap = FlexWrap.WRAP
                it.alignItems = AlignItems.STRETCH
                it.flexDirection = FlexDirection.ROW
                it.justifyContent = JustifyContent.FLEX_START
            }
            adapter = labelListAdapter
        }

        view.findViewById<FrameLayout>(R.id.btn_attach).setOnClickListener(AttachMenuClickListener(this))

        view.findViewById<ImageView>(R.id.btn_favorite_icon).setOnClickListener {
            createNoteIfNotExists()
            // createNoteIfNotExists has just set a note, so this block runs.
            noteEntity?.let { note ->
                // A note not stored yet only gets its favourite date through the next save.
                if (note.id == 0L) shouldSaveNote = true
                disposables.add(viewModel.updateNoteFavStatus(note)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FavoriteIconAction(note, this), IgnoreErrorConsumer))
            }
        }

        view.findViewById<ImageView>(R.id.btn_note_color).setOnClickListener {
            NoteColorPickerDialog(requireContext()) { dialog, color ->
                createNoteIfNotExists()
                // The color is stored at once rather than waiting for onPause.
                noteEntity?.color = color
                showNoteColor()
                shouldSaveNote = true
                saveNote()
                dialog.dismiss()
            }.show()
        }

        view.findViewById<ImageView>(R.id.btn_note_cover).setOnClickListener {
            showAddImageOptionsDialog(ImageAction.Cover)
        }

        view.findViewById<ImageView>(R.id.img_note_cover).setOnClickListener {
            noteEntity?.let { note ->
                // The preview deletes the file itself and hands its path back on RESULT_OK.
                startActivityForResult(
                    Intent(requireContext(), PreviewPhotoActivity::class.java)
                        .putExtra(PreviewPhotoActivity.IMAGE_PATH, note.coverPath),
                    REQUEST_CODE_PREVIEW_COVER
                )
            }
        }

        view.findViewById<ImageView>(R.id.btn_delete_note).setOnClickListener {
            DialogManager.alertDialog(
                requireContext(),
                getString(R.string.delete_the_note),
                getString(R.string.are_you_sure),
                getString(R.string.delete),
                getString(R.string.cancel),
                onPositive = DeleteNoteDialogLambda(this),
                onNegative = DeleteNoteNoOp
            )
        }

        // Every edit of the title or text marks the note for saving.
        disposables.add(titleChanges
            .switchMap(TitleToObservable)
            .subscribe({
                // Only typing creates a note, so opening an empty editor and leaving it stores
                // nothing, because shouldSaveNote stays false.
                createNoteIfNotExists()
                shouldSaveNote = true
            }, TitleErrorHandler))
        disposables.add(contentChanges
            .switchMap(ContentToObservable)
            .subscribe({
                createNoteIfNotExists()
                shouldSaveNote = true
            }, ContentErrorHandler))

        // A stored voice list that changes is listed again from scratch.
        viewModel.voices.observe(viewLifecycleOwner, Observer {
            // The adapter's voices are cleared first, so removed recordings disappear; the
            // remaining ones are decrypted again.
            mediaAdapter.clearAudio()
            mediaAdapter.notifyDataSetChanged()
            bindAdditionalAudioToMediaList(it)
        })

        // 0 means a new note; only newInstance(noteId) puts an id here.
        val noteId = arguments?.getLong(ARG_NOTE_ID, 0L) ?: 0L
        if (noteId != 0L) {
            // For a stored note the text listeners are attached in bindNote, after loading, not
            // here.
            disposables.add(viewModel.loadNote(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ note ->
                    noteEntity = note
                    bindNote(note)
                }, IgnoreErrorConsumer))
        } else {
            // Text shared by another app starts a new note that is saved like a typed one.
            arguments?.getString(ARG_SELECTED_TEXT)?.let {
                // Set before watchNoteText attaches the listeners, so this text does not fire the
                // watcher; the note is therefore marked for saving by hand.
                view.findViewById<PaperLineEditText>(R.id.et_note_content).setText(it)
                createNoteIfNotExists()
                shouldSaveNote = true
            }
            watchNoteText(view)
            // For a new note without shared text noteEntity is still null and showLabel does
            // nothing.
            showLabel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen (back, Up, or another activity on top) stores pending edits.
        saveNote()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The saveNote subscription is not in disposables, so clearing does not cancel it.
        disposables.clear()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Routes the result to the PermissionsDispatcher handler, which runs or denies the pending
        // call.
        onRequestPermissionsResult(requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // A missing extra gives label id 0, which addLabel receives unchanged.
            REQUEST_CODE_CHOOSE_LABEL -> if (data != null) {
                createNoteIfNotExists()
                noteEntity?.addLabel(data.getLongExtra("labelId", 0L))
                showLabel()
                shouldSaveNote = true
                saveNote()
            }
            // The camera returns no data Uri, only the file it was given, hence the stored path.
            REQUEST_CODE_CAMERA -> cameraPhotoPath?.let { handleImageFile(it, imageAction) }
            // The gallery returns a content Uri, which is copied before it is used.
            REQUEST_CODE_GALLERY -> data?.data?.let { copyImageFromUri(it, imageAction) }
            // The preview has deleted the cover file, so only the path is cleared.
            REQUEST_CODE_PREVIEW_COVER -> noteEntity?.let { note ->
                note.coverPath = ""
                showCover()
                shouldSaveNote = true
                saveNote()
            }
        }
    }

    /**
     * A new, not yet stored note: categoryId -1 is stored as the "Misc" label by the view model.
     */
    fun createNoteIfNotExists() {
        // Both dates start at the same instant; later saves move only updatedDate, in
        // putEditorTextIntoNote.
        if (noteEntity == null) {
            val now = Date()
            noteEntity = NoteEntity(-1L, now, now, "", "", 0, HashMap(), false, false,
                ArrayList(), 0L, 0L, 0L, ArrayList())
        }
    }

    fun showLabel() {
        // No labels to show until a note exists.
        val note = noteEntity ?: return
        disposables.add(viewModel.loadLabels(note.labelList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(LabelListConsumer(note, this), IgnoreErrorConsumer))
    }

    /**
     * Stores the note with the current title and text when something changed. The save is not
     * kept in disposables, so one started while the screen closes still completes.
     */
    fun saveNote() {
        if (!shouldSaveNote) return
        createNoteIfNotExists()
        val note = noteEntity ?: return
        // Cleared before the asynchronous save, so an edit made while it runs sets the flag again
        // and is stored by the next call.
        shouldSaveNote = false
        // Text is encrypted only at save time, not on each keystroke.
        putEditorTextIntoNote(note)
        viewModel.saveNote(note)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ id ->
                // NOTE_UPDATED keeps the id; a new row gives the note its id.
                if (id != CreateNewNoteViewModel.NOTE_UPDATED) note.id = id
            }, IgnoreErrorConsumer)
    }

    /**
     * Decrypts the given voices into cacheDir and lists them once all are done. A recording
     * already listed (same created date) is not listed twice.
     */
    fun bindAdditionalAudioToMediaList(audios: List<VoiceEntity>) {
        // Returns when the fragment is detached.
        val context = context ?: return
        // Counts finished decryptions; with three voices the adapter is filled only after the
        // third. An empty list emits nothing and adds nothing, and an error from a decryption ends
        // the stream before the count is reached, so none are added.
        var decrypted = 0
        val decryptedAudios = mutableListOf<VoiceEntity>()
        disposables.add(Flowable.fromIterable(audios)
            .concatMap(DecryptVoiceFunction(context, this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ voice ->
                decryptedAudios.add(voice)
                // concatMap decrypts one voice at a time and keeps the input order.
                decrypted++
                if (decrypted == audios.size) {
                    // Guards against voices already in the adapter, for example when two lists are
                    // bound close together.
                    mediaAdapter.addVoices(decryptedAudios.filter { audio ->
                        mediaAdapter.getVoices().none { it.createdDate == audio.createdDate }
                    })
                }
            }, IgnoreErrorConsumer))
    }

    fun showDeletePhotoDialog(deleteFunc: () -> Unit) {
        DialogManager.alertDialog(
            requireContext(),
            getString(R.string.delete_photo),
            getString(R.string.are_you_sure),
            getString(R.string.delete),
            getString(R.string.cancel),
            onPositive = DeletePhotoConfirm(deleteFunc),
            onNegative = DeletePhotoNoOp
        )
    }

    /**
     * path is the decrypted copy shown in the list; its date leads to the encrypted file.
     */
    fun deletePhoto(path: String) {
        val note = noteEntity ?: return
        // Found through the decrypted path, because note.images is keyed by the picture's date,
        // not by path.
        val picture = mediaAdapter.media.firstOrNull { it is Picture && it.path == path } ?: return
        // remove returns the encrypted path stored under that date, which is deleted along with
        // the decrypted copy.
        note.images.remove(picture.createdDate)?.let { File(it).delete() }
        File(path).delete()
        mediaAdapter.removeImage(path)
        shouldSaveNote = true
        saveNote()
    }

    fun sharePhoto(path: String) {
        val context = context ?: return
        // The decrypted copy in cacheDir is shared, with read access granted to the receiving app.
        val uri = FileProvider.getUriForFile(context, NoteApplication.getInstance().appAuthority, File(path))
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    fun showAddImageOptionsDialog(action: ImageAction) {
        val context = context ?: return
        // The positions here match the when below: 0 camera, 1 gallery, 2 link, and 3 only when
        // delete is added.
        val options = arrayListOf(
            getString(R.string.take_photo),
            getString(R.string.choose_from_gallery),
            getString(R.string.image_from_link)
        )
        // Only a cover that is set can be deleted.
        if (action == ImageAction.Cover && !noteEntity?.coverPath.isNullOrEmpty()) {
            options.add(getString(R.string.delete_cover))
        }
        AlertDialog.Builder(context)
            .setTitle(if (action == ImageAction.Cover) R.string.note_cover else R.string.attach_image)
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    // These WithPermissionCheck functions are generated by PermissionsDispatcher
                    // from the annotated methods below and call them once the permission is
                    // granted.
                    0 -> launchCameraWithPermissionCheck(action)
                    1 -> launchGalleryWithPermissionCheck(action)
                    2 -> showImageLinkDialog(action)
                    3 -> showDeleteCoverDialog()
                }
            }
            .show()
    }

    /**
     * Runs block with Pro; without it the activity offers the upgrade instead.
     */
    fun workWithPro(block: () -> Unit) {
        // Outside CreateNewNoteActivity nothing happens.
        val act = activity as? CreateNewNoteActivity ?: return
        if (act.isPro()) {
            block()
        } else {
            act.showUpgradeProDialog()
        }
    }

    /**
     * A card with the same id (edited in the card screen) is replaced, any other is added.
     */
    fun updateCreditCardList(creditCardModel: CreditCardModel) {
        createNoteIfNotExists()
        val note = noteEntity ?: return
        // Worked on a copy, then put back whole.
        val cards = note.creditCardList?.toMutableList() ?: mutableListOf()
        val index = cards.indexOfFirst { it.id == creditCardModel.id }
        // A card whose id is already listed replaces that entry in place; otherwise it is appended
        // at the end.
        if (index >= 0) cards[index] = creditCardModel else cards.add(creditCardModel)
        note.creditCardList = cards
        // The adapter receives the whole list each time.
        mediaAdapter.addCreditCardList(cards)
        shouldSaveNote = true
        saveNote()
    }

    /**
     * The camera writes into a cacheDir file shared through the FileProvider.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun launchCamera(fromAction: ImageAction) {
        val context = context ?: return
        // Named after the current time in milliseconds, so each photo gets its own file.
        val photoFile = File(context.cacheDir, "${System.currentTimeMillis()}.jpg")
        cameraPhotoPath = photoFile.absolutePath
        // Stored because the result arrives later, in onActivityResult.
        imageAction = fromAction
        // Both grant flags let the camera app write into this app's file through the content Uri.
        val uri = FileProvider.getUriForFile(context, NoteApplication.getInstance().appAuthority, photoFile)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun launchGallery(fromAction: ImageAction) {
        // Remembered for onActivityResult, as the gallery result carries no action.
        imageAction = fromAction
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_GALLERY)
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun launchVoiceRecord() {
        // This fragment is the listener, so a finished recording comes back to recordSuccess.
        VoiceRecorderDialog.showDialog(requireContext(), this)
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun showRationaleForCamera(request: PermissionRequest) {
        showRationale(R.string.permission_note_camera_rationale, request)
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showRationaleForGallery(request: PermissionRequest) {
        showRationale(R.string.permission_note_storage_rationale, request)
    }

    @OnShowRationale(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForRecordAudio(request: PermissionRequest) {
        showRationale(R.string.permission_record_audio_rationale, request)
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun showDeniedForCamera() {
        // Reached when the user refuses, or when the rationale is cancelled.
        showSnackbar(R.string.permission_note_camera_denied)
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showDeniedForReadExternalStorage() {
        showSnackbar(R.string.permission_note_storage_denied)
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showDeniedForRecordAudio() {
        showSnackbar(R.string.permission_record_audio_denied)
    }

    /**
     * The recording is stored with the note (saved first so it has an id), encrypted into
     * filesDir and kept as a VoiceEntity row; the plain recording is then deleted.
     */
    override fun recordSuccess(path: String, duration: Long) {
        createNoteIfNotExists()
        val note = noteEntity ?: return
        val name = File(path).nameWithoutExtension
        // Built with the plain recording's path and the note's current id; the later steps receive
        // this same object.
        val voiceEntity = VoiceEntity(path, name, duration, note.id, Date())
        // The current editor text goes into the note, because the note is saved here before the
        // voice.
        putEditorTextIntoNote(note)
        showEncryptMediaProgressDialog()
        // Steps run in order: save the note, encrypt the audio, store the voice row, then delete
        // the plain recording only after all of them complete, so any failure leaves the recording
        // in place.
        disposables.add(viewModel.saveNote(note)
            .doOnSuccess(NoteIdConsumer(note, voiceEntity))
            .flatMapPublisher(EncryptAudioFunction(voiceEntity, this))
            .flatMapCompletable(SaveVoicePathFunction(voiceEntity, this))
            .doOnComplete { File(path).delete() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SaveVoiceCompleteAction(voiceEntity, this), {
                Timber.tag(TAG).e(it)
                encryptMediaProgressDialog?.dismiss()
                showSnackbar(R.string.save_media_failed)
            }))
    }

    private fun bindNote(note: NoteEntity) {
        // Returns when the view is already gone.
        val view = view ?: return
        view.findViewById<EditText>(R.id.et_note_title).setText(decrypt(note.noteTitle))
        view.findViewById<PaperLineEditText>(R.id.et_note_content).setText(decrypt(note.noteContent))
        // Watching starts after the stored text is shown, so opening a note changes nothing.
        watchNoteText(view)

        FavoriteIconAction(note, this).run()
        showNoteColor()
        showCover()
        showLabel()
        // A copy, so later changes to note.images do not touch the map being decrypted.
        bindImages(HashMap(note.images))
        mediaAdapter.addCreditCardList(note.creditCardList ?: emptyList())
        // viewModel.voices is observed in onViewCreated; renameVoice and deleteVoice call
        // setNoteId again after they change a voice.
        viewModel.setNoteId(note.id)
    }

    private fun watchNoteText(view: View) {
        // Every change in either field is sent to its subject.
        view.findViewById<EditText>(R.id.et_note_title).addTextChangedListener(object : VoidTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                titleChanges.onNext(s.toString())
            }
        })
        view.findViewById<PaperLineEditText>(R.id.et_note_content).addTextChangedListener(object : VoidTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                contentChanges.onNext(s.toString())
            }
        })
    }

    /**
     * The title is always stored encrypted; empty text is stored as "", which the list shows as
     * no text.
     */
    private fun putEditorTextIntoNote(note: NoteEntity) {
        val view = view ?: return
        // The title is read as shown, so an empty title is also encrypted.
        val title = view.findViewById<EditText>(R.id.et_note_title).text.toString()
        val content = view.findViewById<PaperLineEditText>(R.id.et_note_content).text.toString()
        note.noteTitle = encrypter.encrypt(title)
        note.noteContent = if (content.isEmpty()) "" else encrypter.encrypt(content)
        // Each save moves the updated date, even when only media changed.
        note.updatedDate = Date()
    }

    /**
     * Empty or unreadable text gives "", as on the note list.
     */
    private fun decrypt(input: String?): String {
        // Null and "" both give "" without calling decrypt.
        if (input.isNullOrEmpty()) return ""
        return try {
            encrypter.decrypt(input)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
            ""
        }
    }

    /**
     * Decrypts the encrypted pictures into cacheDir and lists each under its date.
     */
    private fun bindImages(images: Map<Date, String>) {
        // Decrypts one picture at a time, then lists them together; toList waits for all of them,
        // so a single failure lists none.
        disposables.add(Flowable.fromIterable(images.keys)
            .filter(DatePathPredicate(images))
            .concatMap { date -> mediaEncrypter.decryptImage(images.getValue(date)).map(DatePathPairFunction(date)) }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ pairs -> mediaAdapter.addImages(pairs.toMap()) }, IgnoreErrorConsumer))
    }

    private fun handleImageFile(filePath: String, action: ImageAction) {
        when (action) {
            // The action was chosen when the picture source was picked.
            ImageAction.Add -> addImage(filePath)
            ImageAction.Cover -> setCover(filePath)
        }
    }

    /**
     * The picture is scaled to the screen and encrypted into filesDir; the plain file is deleted.
     */
    private fun addImage(filePath: String) {
        createNoteIfNotExists()
        val note = noteEntity ?: return
        // The date is taken before encryption; it becomes the picture's key in note.images.
        val date = Date()
        val metrics = resources.displayMetrics
        showEncryptMediaProgressDialog()
        // The plain file is deleted only when encryption completes, so a failure leaves it in
        // cacheDir.
        disposables.add(mediaEncrypter.encryptImage(filePath, metrics.widthPixels, metrics.heightPixels)
            .doOnComplete { File(filePath).delete() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ encryptedPath ->
                note.images[date] = encryptedPath
                // Only the new picture is decrypted and added.
                bindImages(mapOf(date to encryptedPath))
                shouldSaveNote = true
                saveNote()
                encryptMediaProgressDialog?.dismiss()
            }, {
                Timber.tag(TAG).e(it)
                encryptMediaProgressDialog?.dismiss()
                showSnackbar(R.string.save_media_failed)
            }))
    }

    /**
     * The cover is shown on the note list straight from its file, so it is kept as a scaled
     * picture in filesDir; a replaced cover file is deleted.
     */
    private fun setCover(filePath: String) {
        val context = context ?: return
        createNoteIfNotExists()
        val note = noteEntity ?: return
        val metrics = resources.displayMetrics
        disposables.add(Single.fromCallable {
            // Named after the current time in milliseconds, so a new cover never overwrites the
            // old file before it is written.
            val cover = File(context.filesDir, "cover_${System.currentTimeMillis()}.png")
            // Scaled to the screen's pixel size before it is saved.
            BitmapUtils.saveBitmap(cover, BitmapUtils.loadBitmapFromFile(filePath, metrics.widthPixels, metrics.heightPixels))
            File(filePath).delete()
            cover.absolutePath
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ coverPath ->
                deleteCoverFile(note)
                note.coverPath = coverPath
                showCover()
                shouldSaveNote = true
                saveNote()
            }, {
                Timber.tag(TAG).e(it)
                showSnackbar(R.string.save_media_failed)
            }))
    }

    private fun showDeleteCoverDialog() {
        DialogManager.alertDialog(
            requireContext(),
            getString(R.string.delete_cover),
            getString(R.string.are_you_sure),
            getString(R.string.delete),
            getString(R.string.cancel),
            onPositive = {
                noteEntity?.let { note ->
                    deleteCoverFile(note)
                    note.coverPath = ""
                    showCover()
                    shouldSaveNote = true
                    saveNote()
                }
            },
            onNegative = DeleteCoverNoOp
        )
    }

    private fun deleteCoverFile(note: NoteEntity) {
        val coverPath = note.coverPath
        // Notes without a cover have a null or empty path, and nothing is deleted.
        if (!coverPath.isNullOrEmpty()) File(coverPath).delete()
    }

    private fun showCover() {
        val cover = view?.findViewById<ImageView>(R.id.img_note_cover) ?: return
        val coverPath = noteEntity?.coverPath
        // An empty path hides the cover view rather than showing an empty image.
        if (!coverPath.isNullOrEmpty()) {
            Glide.with(this).load(coverPath).apply(RequestOptions.centerCropTransform()).into(cover)
            cover.visibility = View.VISIBLE
        } else {
            cover.visibility = View.GONE
        }
    }

    private fun showNoteColor() {
        val button = view?.findViewById<ImageView>(R.id.btn_note_color) ?: return
        val note = noteEntity ?: return
        // The stored color value is mapped to a color resource before it tints the button.
        DisplayUtils.applyColorFilter(
            button,
            ContextCompat.getColor(button.context, DisplayUtils.mapColorToResource(note.color))
        )
    }

    private fun showImageLinkDialog(action: ImageAction) {
        val context = context ?: return
        val input = EditText(context).apply {
            hint = getString(R.string.image_link_hint)
            // Shows a keyboard suited to typing URIs.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.image_from_link)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> downloadImage(input.text.toString().trim(), action) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The linked image is downloaded into cacheDir, then handled like a picked picture.
     */
    private fun downloadImage(link: String, action: ImageAction) {
        val context = context ?: return
        // Named after the current time in milliseconds in cacheDir; after handleImageFile the
        // picture is encrypted or scaled, and the download is deleted.
        val path = File(context.cacheDir, "${System.currentTimeMillis()}.img").absolutePath
        disposables.add(Observable.create(DownloadFromUrlSubscriber(link, path))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleImageFile(path, action) }, {
                Timber.tag(TAG).e(it)
                showSnackbar(R.string.download_image_failed)
            }))
    }

    /**
     * The picked content is copied into cacheDir, because the encrypter reads a file path.
     */
    private fun copyImageFromUri(uri: Uri, action: ImageAction) {
        val context = context ?: return
        disposables.add(Single.fromCallable {
            val file = File(context.cacheDir, "${System.currentTimeMillis()}.img")
            // openInputStream may return null; the !! then throws, and the error handler shows the
            // snackbar.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            file.absolutePath
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleImageFile(it, action) }, {
                Timber.tag(TAG).e(it)
                showSnackbar(R.string.save_media_failed)
            }))
    }

    private fun showPhotoViewer(picture: Picture) {
        val context = context ?: return
        // The viewer gets the decrypted paths in adapter order, so the start position matches the
        // tapped picture.
        val photoList = mediaAdapter.media.filterIsInstance<Picture>()
        // The overlay's listener needs the viewer, which exists only after show returns, so it is
        // passed through this reference.
        val photoViewer = Ref.ObjectRef<ImageViewer?>()
        val overlay = PreviewPhotoOverlay(context, PhotoOverlayClickListener(this, photoViewer))
        photoViewer.element = ImageViewer.Builder<String>(context, photoList.map { it.path })
            .setStartPosition(photoList.indexOf(picture))
            .setOverlayView(overlay)
            .setImageChangeListener(PhotoChangeListener(overlay, photoList))
            .show()
    }

    private fun showAudioPlayDialog(audio: Audio) {
        // A copy, so relisting the voices while the dialog is open does not change its list.
        AudioPlayDialog(requireContext(), audio.path, mediaAdapter.getVoices().toList()).apply {
            onRenameMediaListener = { path, newName -> renameVoice(path, newName) }
            onDeleteMediaListener = { path -> deleteVoice(path) }
        }.show()
    }

    /**
     * A decrypted copy is named "<stored file name>-<random>.m4a", so the part before "-" finds
     * the stored voice.
     */
    private fun storedVoiceFileName(path: String) = File(path).name.substringBefore("-")

    private fun renameVoice(path: String, newName: String) {
        // Example: "abc-X7.m4a" gives "abc"; a name without "-" is used whole.
        val fileName = storedVoiceFileName(path)
        // defer runs the lookup on the io scheduler when subscribed, not on the main thread.
        disposables.add(Completable.defer {
            val voice = viewModel.getVoice(fileName)
            if (voice == null) {
                // With no matching row nothing changes, but the list is still refreshed.
                Completable.complete()
            } else {
                voice.name = newName
                viewModel.saveVoice(voice)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ noteEntity?.let { viewModel.setNoteId(it.id) } }, IgnoreErrorConsumer))
    }

    private fun deleteVoice(path: String) {
        val fileName = storedVoiceFileName(path)
        disposables.add(Completable.defer {
            val voice = viewModel.getVoice(fileName)
            if (voice == null) Completable.complete() else viewModel.deleteVoice(voice.path)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The decrypted copy is deleted only after the row is gone.
                File(path).delete()
                noteEntity?.let { viewModel.setNoteId(it.id) }
            }, IgnoreErrorConsumer))
    }

    /**
     * An attached card opens in the card screen's preview mode; its result comes back to the
     * activity, which hands it to updateCreditCardList.
     */
    private fun openCreditCard(creditCard: CreditCard) {
        val act = activity ?: return
        // The card is looked up by id in the note's own list, so a card missing there does not
        // open.
        val card = noteEntity?.creditCardList?.firstOrNull { it.id == creditCard.id } ?: return
        DisplayUtils.openAddCreditCardForResult(
            act,
            CreateNewNoteActivity.REQUEST_CODE_OPEN_CREDIT_CARD,
            card.id,
            card.number,
            card.name,
            card.expire,
            card.cvv,
            card.backgroundColor
        )
    }

    private fun showEncryptMediaProgressDialog() {
        // Indeterminate and not cancelable, so the user waits until the encryption ends.
        encryptMediaProgressDialog = ProgressDialog.show(
            requireContext(), null, getString(R.string.encrypting_media), true, false
        )
    }

    private fun showRationale(messageRes: Int, request: PermissionRequest) {
        // proceed asks for the permission again; cancel leads to the OnPermissionDenied handler.
        DialogManager.alertDialog(
            requireContext(),
            getString(R.string.permission_required),
            getString(messageRes),
            null,
            null,
            onPositive = { request.proceed() },
            onNegative = { request.cancel() }
        )
    }

    private fun showSnackbar(messageRes: Int) {
        // Returns when the view is already gone, so late errors show nothing.
        val rootLayout = view?.findViewById<ConstraintLayout>(R.id.root_layout) ?: return
        Snackbar.make(rootLayout, getString(messageRes), Snackbar.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "CreateNewNoteFragment"

        private const val ARG_NOTE_ID = "note_id"
        private const val ARG_SELECTED_TEXT = "selected_text"

        /**
         * LabelChooseActivity's result: extra "labelId" (Long).
         */
        const val REQUEST_CODE_CHOOSE_LABEL = 993

        private const val REQUEST_CODE_CAMERA = 990
        private const val REQUEST_CODE_GALLERY = 991
        private const val REQUEST_CODE_PREVIEW_COVER = 992

        fun newInstance(): CreateNewNoteFragment = CreateNewNoteFragment()

        /**
         * With null, getString(ARG_SELECTED_TEXT) gives null and the editor starts empty.
         */
        fun newInstance(selectedText: String?): CreateNewNoteFragment {
            val fragment = CreateNewNoteFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SELECTED_TEXT, selectedText)
            }
            return fragment
        }

        /**
         * An id of 0 is treated as a new note.
         */
        fun newInstance(noteId: Long): CreateNewNoteFragment {
            val fragment = CreateNewNoteFragment()
            fragment.arguments = Bundle().apply {
                putLong(ARG_NOTE_ID, noteId)
            }
            return fragment
        }
    }
}

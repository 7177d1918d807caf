/*
 * Shows the user's notes in a list and runs bulk actions on the notes the user selects. Notes come
 * from LiveData on NoteListViewModel. Each emission is split into pinned and unpinned notes, each
 * group is sorted by the stored sort type, and the result goes to NoteAdapter with pinned notes
 * first. Selecting notes opens a bottom menu whose delete, share, favourite, archive and pin
 * actions call the view model on the io scheduler, report back on the main thread, and clear the
 * selection. The floating button is hidden and shown through EventBus events that this fragment
 * posts and also receives while it is started. noteAdapter is created in onViewCreated, before
 * onActivityCreated subscribes to the view model, and later callbacks depend on that order.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.ui.adapter.NoteAdapter
import com.renneza.ilockersecurenotes.ui.events.HideFabEvent
import com.renneza.ilockersecurenotes.ui.events.ShowFabEvent
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.utils.StringUtils
import com.renneza.ilockersecurenotes.viewmodel.NoteListViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements OnBackPressed so the host can first let this fragment use a back press to end note
 * selection.
 */
class NoteListFragment : Fragment(), OnBackPressed {

    /**
     * Assigned by initNoteListUi during onViewCreated. onBack, onResume, showFAB and every
     * observer read it, so none of them may run before the view exists.
     */
    private lateinit var noteAdapter: NoteAdapter
    /**
     * Holds the subscriptions from the delete, favourite, archive, pin and trash calls. It is
     * disposed once, in onDestroy.
     */
    private val disposables = CompositeDisposable()

    private lateinit var viewModel: NoteListViewModel

    /**
     * Last font size read from preferences. It stays 0.0F until onViewCreated reads it, and
     * onResume compares against it to detect a change made elsewhere.
     */
    private var currentFontSize = 0.0F

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_note_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before anything else here, because it creates noteAdapter, which the click
        // handlers and subscribeUi use.
        initNoteListUi()

        view.findViewById<LinearLayout>(R.id.action_delete_view).setOnClickListener {
            showDeleteNoteDialog()
        }

        view.findViewById<LinearLayout>(R.id.action_share_view).setOnClickListener {
            shareSelectedNotes()
        }

        view.findViewById<LinearLayout>(R.id.action_pin_view).setOnClickListener {
            // The label decides the direction. If it currently reads the pin string the selected
            // notes are pinned, otherwise they are unpinned. updateActionPinUi keeps the label in
            // step with the selection.
            val isPinned = view.findViewById<TextView>(R.id.tv_action_pin).text.toString() == getString(R.string.pin)

            pinNotes(isPinned)
        }

        view.findViewById<LinearLayout>(R.id.action_fav_view).setOnClickListener {
            val isFav = view.findViewById<TextView>(R.id.tv_action_fav).text.toString() == getString(R.string.favorite)

            favNotes(isFav)
        }

        view.findViewById<LinearLayout>(R.id.action_archive_view).setOnClickListener {
            val isArchive = view.findViewById<TextView>(R.id.tv_action_archive).text.toString() == getString(R.string.archive)

            archiveNotes(isArchive)
        }

        // Tabs are matched by their visible text against string resources, so a tab title must
        // equal one of those strings exactly. A tab with any other text changes nothing.
        view.findViewById<TabLayout>(R.id.filter_tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is ignored.
                tab ?: return

                tab.text.let {
                    when (it) {
                        getString(R.string.filter_recent) -> {
                            filter(NoteAdapter.FILTER_NONE)
                        }
                        getString(R.string.filter_favourite) -> {
                            filter(NoteAdapter.FILTER_FAV)
                        }
                        getString(R.string.filter_archive) -> {
                            filter(NoteAdapter.FILTER_ARCHIVE)
                        }
                    }
                }
            }

        })

        initFontSize()

        // Seeds the cached size so that the first onResume sees no change and does not redraw.
        context?.let {
            currentFontSize = SharedPrefsHelper.getFontSizeSettings(it)
        }
    }

    private fun initFontSize() {
        context?.let {
            SharedPrefsHelper.getFontSizeSettings(it)
            resources.getDimension(R.dimen.font_size_tiny)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onViewCreated, so noteAdapter already exists when the observers in
        // subscribeUi first deliver data.
        viewModel = ViewModelProviders.of(this).get(NoteListViewModel::class.java)

        subscribeUi(viewModel)
    }

    override fun onBack(): Boolean {
        // With a selection active, the back press is consumed: the selection is cleared and the
        // bottom menu hidden. Returning false lets the host handle it.
        if (noteAdapter.selectingNoteCount() > 0) {
            clearSelectingNote()
            return true
        }

        return false
    }

    override fun onStart() {
        super.onStart()

        // Registered only between onStart and onStop, so HideFabEvent and ShowFabEvent posted
        // while the fragment is stopped never reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Answers that arrive later would reach a fragment that has no view any more.
        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the adapter's passphrase on every resume, before any redraw below.
        noteAdapter.updatePassPhrase()

        context?.let {
            // Compares the stored size with the cached one. On a change it updates the cache and
            // rebinds every row through notifyDataSetChanged.
            if (currentFontSize != SharedPrefsHelper.getFontSizeSettings(it)) {
                currentFontSize = SharedPrefsHelper.getFontSizeSettings(it)
                initFontSize()
                noteAdapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * ThreadMode.MAIN delivers on the main thread, which the view calls need. requireView throws
     * if the view is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: HideFabEvent) {
        requireView().findViewById<FloatingActionButton>(R.id.fab_button).hide()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShowFabEvent) {
        showFAB()
    }

    /**
     * Callbacks given to the adapter. showFooterAction refreshes the action labels and then
     * reveals the bottom menu, and openNoteDetail opens the editor for the tapped note's id.
     */
    private val noteAdapterListener = object : NoteAdapter.NoteAdapterListener {
        override fun showFooterAction() {
            updateActionUI()
            toggleBottomAction(true)
        }

        override fun openNoteDetail(noteEntity: NoteEntity) {
            context?.let {
                startActivity(CreateNewNoteActivity.newIntent(it, noteEntity.id))
            }
        }
    }

    /**
     * Delete and share are enabled only when at least one note is selected. Each toggle offers its
     * forward action unless any selected note already has that state. For example, if two notes
     * are selected and one has favDate > 0, showFav becomes false, the label reads unfavorite, and
     * a tap calls favNotes(false).
     */
    fun updateActionUI() {
        updateActionDeleteUi(noteAdapter.selectingNoteCount() > 0)
        updateActionShareUi(noteAdapter.selectingNoteCount() > 0)

        var showFav = true
        var showArchive = true
        var showPin = true

        noteAdapter.getSelectedNotes().forEach {
            if (it.favDate > 0)
                showFav = false

            if (it.archiveDate > 0)
                showArchive = false

            if (it.isPined)
                showPin = false
        }

        updateActionFavUi(showFav)

        updateActionArchiveUi(showArchive)

        updateActionPinUi(showPin)
    }

    private fun subscribeUi(noteListViewModel: NoteListViewModel) {
        // getNotes and searchNotes both feed updateNotesList, so the list shows whichever of them
        // emitted last.
        noteListViewModel.getLabels().observe(this, Observer { noteAdapter.setLabels(it) })

        noteListViewModel.getNotes().observe(this, Observer {
            updateNotesList(it)

            // Notes with a nonzero trashedDate go to checkTrashedNotes after each emission. A null
            // emission passes null, which checkTrashedNotes ignores.
            it?.filter { it.trashedDate != 0L }.also {
                checkTrashedNotes(it)
            }
        })

        noteListViewModel.searchNotes().observe(this, Observer {
            updateNotesList(it)
        })

        noteListViewModel.noteCount().observe(this, Observer {
            // A null count is treated as 0, which shows the tutorial view.
            if ((it ?: 0) == 0) {
                requireView().findViewById<RelativeLayout>(R.id.tutorial_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.tutorial_view).visibility = View.GONE
            }

            // The floating button's click listener is set only here, again on each count emission,
            // so the button does nothing until the first count arrives.
            requireView().findViewById<FloatingActionButton>(R.id.fab_button).apply {
                setOnClickListener {
                    startCreateNewNoteActivity()
                }
            }
        })

    }

    private fun updateNotesList(notes: List<NoteEntity>?) {
        // The Encrypter is needed only for sorting by title and is null without a context. Without
        // a context the sort type falls back to SORT_BY_DATE_ASC.
        val encrypter = context?.let {
            Encrypter(SharedPrefsHelper.getPassphrase(it))
        }

        val sortType = context?.let {
            SharedPrefsHelper.getSortingType(it)
        } ?: SharedPrefsHelper.SORT_BY_DATE_ASC

        // Each group is sorted on its own and the pinned group is added first. For example, [A
        // unpinned, B pinned, C unpinned] becomes [B] followed by the sorted [A, C]. A null list
        // gives two nulls and an empty adapter list.
        val sortedPinnedNotes = getSortedPinnedNotes(notes, encrypter, sortType)
        val sortedNormalNotes = getSortedNormalNotes(notes, encrypter, sortType)

        val listNotes = mutableListOf<NoteEntity>()
        sortedPinnedNotes?.let {
            listNotes.addAll(it)
        }
        sortedNormalNotes?.let {
            listNotes.addAll(it)
        }

        noteAdapter.setNoteList(listNotes)
    }

    private fun getSortedNormalNotes(notes: List<NoteEntity>?, encrypter: Encrypter?, sortType: Int): List<NoteEntity>? =
            notes?.filter { !it.isPined }.let {
                getSortedNotes(it, encrypter, sortType)
            }

    private fun getSortedPinnedNotes(notes: List<NoteEntity>?, encrypter: Encrypter?, sortType: Int): List<NoteEntity>? =
            notes?.filter { it.isPined }.let {
                getSortedNotes(it, encrypter, sortType)
            }

    // 1: newest update first, 2: title ascending, 3: title descending, otherwise oldest update first
    private fun getSortedNotes(notes: List<NoteEntity>?, encrypter: Encrypter?, sortType: Int): List<NoteEntity>? =
            when (sortType) {
                // This branch passes (note1, note2) to DateTimeUtils.compare, while the else
                // branch passes (note2, note1). The argument order is the only difference between
                // them. sortedWith returns a new list.
                SharedPrefsHelper.SORT_BY_DATE_DSC -> notes?.sortedWith(Comparator { note1, note2 ->
                    DateTimeUtils.compare(note1.updatedDate, note2.updatedDate)
                })
                SharedPrefsHelper.SORT_BY_TITLE_ASC -> compareNotesByTitle(notes, encrypter)
                SharedPrefsHelper.SORT_BY_TITLE_DSC -> compareNotesByTitle(notes, encrypter, false)
                else -> notes?.sortedWith(Comparator { note1, note2 ->
                    DateTimeUtils.compare(note2.updatedDate, note1.updatedDate)
                })
            }

    /**
     * Without an Encrypter, title order cannot be computed, so notes are ordered by updated date
     * with the same argument order as SORT_BY_DATE_DSC, whatever asc is.
     */
    private fun compareNotesByTitle(notes: List<NoteEntity>?, encrypter: Encrypter?, asc: Boolean = true) =
            when {
                encrypter == null -> notes?.sortedWith(Comparator { note1, note2 ->
                    DateTimeUtils.compare(note1.updatedDate, note2.updatedDate)
                })
                // Both titles are decrypted inside every comparison, so a sort decrypts titles
                // about n log n times. The descending branch only swaps the two arguments.
                asc -> notes?.sortedWith(Comparator { o1, o2 ->
                    StringUtils.compare(
                            encrypter.decrypt(o1.noteTitle),
                            encrypter.decrypt(o2.noteTitle)
                    )
                })
                else -> notes?.sortedWith(Comparator { o1, o2 ->
                    StringUtils.compare(
                            encrypter.decrypt(o2.noteTitle),
                            encrypter.decrypt(o1.noteTitle)
                    )
                })
            }

    private fun initNoteListUi() {
        // Starts the adapter with an empty list so it can be bound before any data arrives.
        noteAdapter = NoteAdapter(context, noteAdapterListener).apply {
            setNoteList(mutableListOf<NoteEntity>())
        }

        requireView().findViewById<RecyclerView>(R.id.note_list_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@NoteListFragment.context)
            adapter = noteAdapter
        }

        // The spacing dimension is truncated to whole pixels, or 0 without a context.
        val spacingInPixel = context?.resources?.getDimension(R.dimen.spacing_small)?.toInt()
                ?: 0
        requireView().findViewById<RecyclerView>(R.id.note_list_recyclerview).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // Views that are being removed report NO_POSITION and get no offsets.
                if (position == RecyclerView.NO_POSITION)
                    return

                // View types 1 and 3 get horizontal spacing, all others vertical spacing
                val viewType = noteAdapter.getItemViewType(position)
                if (viewType == NoteAdapter.TYPE_PINNED_TITLE || viewType == NoteAdapter.TYPE_OTHER_TITLE) {
                    outRect.left = spacingInPixel
                    outRect.right = spacingInPixel
                } else {
                    outRect.top = spacingInPixel
                    outRect.bottom = spacingInPixel
                }
            }
        })
    }

    /**
     * Internal so other code in the module can start the create-note flow. It does nothing without
     * an activity.
     */
    internal fun startCreateNewNoteActivity() {
        activity?.let {
            startActivity(CreateNewNoteActivity.newIntent(it))
        }
    }

    private fun showDeleteNoteDialog() {
        context?.let {
            // The confirm button runs deleteSelectedNotes, and cancel does nothing.
            DialogManager.alertDialog(
                it,
                getString(R.string.delete_the_note),
                getString(R.string.are_you_sure),
                getString(R.string.delete),
                getString(R.string.cancel),
                { deleteSelectedNotes() },
                {})
        }
    }

    private fun deleteSelectedNotes() {
        // The selection is read here, before clearSelectingNote runs. Because clearing happens
        // right after subscribing, the selection is dropped whether or not the deletion later
        // succeeds, and the Snackbar reports the outcome.
        val disposable = viewModel.deleteNotes(noteAdapter.getSelectedNotes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposables.add(it) }
                .subscribe({
                    Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.delete_notes_succeed), Snackbar.LENGTH_SHORT).show()
                }, {
                    Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.delete_note_failed), Snackbar.LENGTH_SHORT).show()
                })
        disposables.add(disposable)

        clearSelectingNote()
    }

    private fun shareSelectedNotes() {
        val encrypter = activity?.let {
            Encrypter(SharedPrefsHelper.getPassphrase(it))
        }
        var shareText = ""
        noteAdapter.getSelectedNotes().forEach {
            // Each note adds its decrypted title between asterisks, a newline and its decrypted
            // content. Nothing separates one note's content from the next note's title.
            shareText += "** ${encrypter?.decrypt(it.noteTitle)} ** \n${encrypter?.decrypt(it.noteContent)}"
        }

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        sendIntent.type = "text/plain"
        // Sends the text as text/plain through ACTION_SEND inside a chooser, then clears the
        // selection.
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_note)))

        clearSelectingNote()
    }

    private fun favNotes(isFav: Boolean) {
        // isFav true marks the selected notes as favourites and false removes the mark. Success is
        // silent and only a failure shows a Snackbar.
        val disposable = viewModel.updateNotesFavStatus(noteAdapter.getSelectedNotes(), isFav)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposables.add(it) }
                .subscribe({

                }, {
                    Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.fav_notes_failed), Snackbar.LENGTH_SHORT).show()
                })

        disposables.add(disposable)

        clearSelectingNote()
    }

    private fun archiveNotes(isArchive: Boolean) {
        // isArchive true archives the selected notes and false unarchives them. Only a failure is
        // reported.
        val disposable = viewModel.updateNotesArchiveStatus(noteAdapter.getSelectedNotes(), isArchive)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposables.add(it) }
                .subscribe({

                }, {
                    Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.archive_notes_failed), Snackbar.LENGTH_SHORT).show()
                })

        disposables.add(disposable)

        clearSelectingNote()
    }

    private fun pinNotes(isPinned: Boolean) {
        // isPinned true pins the selected notes and false unpins them. Only a failure is reported.
        val disposable = viewModel.updateNotesPinStatus(noteAdapter.getSelectedNotes(), isPinned)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposables.add(it) }
                .subscribe({

                }, {
                    Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.pin_notes_failed), Snackbar.LENGTH_SHORT).show()
                })

        disposables.add(disposable)

        clearSelectingNote()
    }

    private fun updateActionDeleteUi(enable: Boolean) {
        // A disabled action stays visible at half opacity instead of disappearing.
        requireView().findViewById<LinearLayout>(R.id.action_delete_view).run {
            isEnabled = enable
            alpha = if (enable)
                1F
            else
                0.5F
        }
    }

    private fun updateActionShareUi(enable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.action_share_view).run {
            isEnabled = enable
            alpha = if (enable)
                1F
            else
                0.5F
        }
    }

    private fun updateActionFavUi(showFav: Boolean) {
        // The label also serves as state, since the click handler in onViewCreated compares it to
        // R.string.favorite to pick the direction.
        requireView().findViewById<TextView>(R.id.tv_action_fav).setText(if (showFav) {
            R.string.favorite
        } else {
            R.string.unfavorite
        })

        requireView().findViewById<ImageView>(R.id.img_action_fav).setImageResource(if (showFav) {
            R.drawable.ic_favorite_black_24dp
        } else {
            R.drawable.ic_unfavorite_black_24dp
        })
    }

    private fun updateActionArchiveUi(showArchive: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_action_archive).setText(if (showArchive) {
            R.string.archive
        } else {
            R.string.unarchive
        })

        requireView().findViewById<ImageView>(R.id.img_action_archive).setImageResource(if (showArchive) {
            R.drawable.ic_archive_black_24dp
        } else {
            R.drawable.ic_unarchive_black_24dp
        })
    }

    private fun updateActionPinUi(showPin: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_action_pin).setText(if (showPin) {
            R.string.pin
        } else {
            R.string.unpin
        })

        requireView().findViewById<ImageView>(R.id.img_action_pin).setImageResource(if (showPin) {
            R.drawable.ic_pin_outline_24
        } else {
            R.drawable.ic_unpin_outline_24
        })
    }

    private fun clearSelectingNote() {
        // Empties the adapter's selection, hides the bottom menu and posts ShowFabEvent.
        noteAdapter.clearAllSelectedItems()

        toggleBottomAction(isShow = false)
    }

    /**
     * The posted events come back to this fragment's own subscribers while it is registered, which
     * hide or show the floating button.
     */
    private fun toggleBottomAction(isShow: Boolean) {
        if (isShow) {
            requireView().findViewById<LinearLayout>(R.id.bottom_menu_view).visibility = View.VISIBLE
            EventBus.getDefault().post(HideFabEvent())
        } else {
            requireView().findViewById<LinearLayout>(R.id.bottom_menu_view).visibility = View.GONE
            EventBus.getDefault().post(ShowFabEvent())
        }

    }

    private fun showFAB() {
        // Returns early once detached. The button appears only when no note is selected, so a
        // ShowFabEvent cannot reveal it during selection.
        if (isDetached) return

        if (noteAdapter.selectingNoteCount() == 0) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_button).run {
                show()
            }
        }
    }

    companion object {
        fun newInstance(): NoteListFragment =
                NoteListFragment()
    }

    fun search(keyword: String) {
        // Keyword filtering is done by the adapter and does not touch the view model.
        noteAdapter.setKeyword(keyword)
    }

    /**
     * Re-sorts the latest cached notes value with the current sort type. viewModel must already be
     * set, which happens in onActivityCreated.
     */
    fun updateSortType() = updateNotesList(viewModel.getNotes().value)

    private fun filter(mode: Int) {
        // mode is one of NoteAdapter's FILTER constants, chosen by the tab listener.
        noteAdapter.setFilterMode(mode)
    }

    private fun checkTrashedNotes(trashedNotes: List<NoteEntity>?) {
        // A null list is ignored. Both the result and any error of the check are discarded.
        trashedNotes ?: return

        val disposable = viewModel.checkTrashedNotes(trashedNotes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {

                })

        disposables.add(disposable)

    }
}

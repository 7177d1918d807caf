/*
 * Shows trashed notes in a two-column staggered grid and lets the user restore or permanently
 * delete one by tapping it. onCreate applies the stored theme, builds the adapter with an
 * Encrypter from the stored passphrase, and observes the view model's labels and notes. Each notes
 * update keeps only trashed notes, most recently updated first. Delete and restore run as Rx work
 * on the io scheduler and report the result in a snackbar on the main thread. Their disposables
 * live in a CompositeDisposable created in onStart and cleared in onStop, so results arriving
 * after a stop are not delivered.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.ui.adapter.EqualSpacingItemDecoration
import com.renneza.ilockersecurenotes.ui.adapter.TrashAdapter
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.viewmodel.NoteListViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_trash.*

class TrashActivity : AppCompatActivity() {
    private lateinit var viewModel: NoteListViewModel
    private lateinit var noteAdapter: TrashAdapter
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before choosing a theme, but used only by the follow-system case. If the stored
        // theme matches none of the three constants, setTheme is not called and the manifest theme
        // stays in effect.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, 2 = follow system
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                setTheme(R.style.ActivityThemeLight)
            }
            SharedPrefsHelper.APP_THEME_DARK -> {
                setTheme(R.style.ActivityThemeDark)
            }
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                // Only UI_MODE_NIGHT_YES selects the dark theme; "no" and "undefined" both fall
                // back to light.
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.ActivityThemeDark)
                } else {
                    setTheme(R.style.ActivityThemeLight)
                }
            }
        }
        // setTheme must come before super.onCreate and setContentView, otherwise the views would
        // already be inflated with the default theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trash)

        toolbar.title = getString(R.string.trash)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        viewModel = ViewModelProviders.of(this).get(NoteListViewModel::class.java)
        // The adapter must exist before subscribeUi, because both observers call the lateinit
        // noteAdapter as soon as LiveData delivers a value.
        initNoteListUi()
        subscribeUi(viewModel)
    }

    private fun subscribeUi(noteListViewModel: NoteListViewModel) {
        noteListViewModel.labels.observe(this@TrashActivity, Observer { labelEntities ->
            noteAdapter.setLabels(labelEntities)
        })

        noteListViewModel.notes.observe(this@TrashActivity, Observer { notes ->
            updateNotesList(notes)
        })
    }

    private fun updateNotesList(notes: List<NoteEntity>?) {
        // A trashedDate of 0 marks a note that is not in the trash, so only trashed notes pass the
        // filter. A null list reaches setData as null rather than as an empty list.
        val filterNotes = notes?.filter { note -> note.trashedDate != 0L }
            ?.sortedWith(Comparator { note1, note2 -> compareNotesByUpdatedDate(note1, note2) })
        noteAdapter.setData(filterNotes)
    }

    // Orders notes newest first: if note1 was updated at t2 and note2 at t1, with t2 after t1, the
    // result is -1 and note1 sorts ahead. Equal dates give 0, which keeps their relative order.
    private fun compareNotesByUpdatedDate(note1: NoteEntity, note2: NoteEntity): Int {
        return when {
            note1.updatedDate == note2.updatedDate -> 0
            note1.updatedDate.after(note2.updatedDate) -> -1
            else -> 1
        }
    }

    private fun initNoteListUi() {
        noteAdapter = TrashAdapter(
            this@TrashActivity, Encrypter(SharedPrefsHelper.getPassphrase(this)), onItemClickListener
        )
        // With a cache size of 0, off-screen item views are not kept ready for reuse and are bound
        // again when they scroll back into view.
        recyclerView.setItemViewCacheSize(0)
        recyclerView.addItemDecoration(
            EqualSpacingItemDecoration(
                resources.getDimension(R.dimen.spacing_tiny).toInt()
            )
        )
        recyclerView.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = noteAdapter
    }

    // A property initializer runs during construction, before onCreate, so this listener is
    // already set when initNoteListUi passes it to the adapter.
    private val onItemClickListener = object : TrashAdapter.OnItemClickListener {
        override fun onItemClick(noteEntity: NoteEntity) {
            showRestoreOrPermanentlyDeleteNoteDialog(noteEntity)
        }
    }

    private fun showRestoreOrPermanentlyDeleteNoteDialog(noteEntity: NoteEntity) {
        // The title is empty; the delete action wraps the single note in a list because
        // permanentlyDeleteSelectedNotes accepts many notes.
        DialogManager.alertDialog(
            this,
            "",
            getString(R.string.restore_or_permanently_delete_the_note),
            getString(R.string.delete),
            getString(R.string.restore_note),
            { permanentlyDeleteSelectedNotes(arrayListOf(noteEntity)) },
            { restoreNote(noteEntity) }
        )
    }

    private fun permanentlyDeleteSelectedNotes(selectedNotes: List<NoteEntity>) {
        // The database work runs on the io scheduler and the snackbar on the main thread; the
        // subscription is tracked so onStop can dispose it.
        val d =
            viewModel.permanentlyDeleteNotes(selectedNotes).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Snackbar.make(
                        root_layout,
                        getString(R.string.permanently_delete_notes_succeed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }, {
                    Snackbar.make(
                        root_layout,
                        getString(R.string.permanently_delete_note_failed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                })
        disposables.add(d)
    }

    private fun restoreNote(selectedNote: NoteEntity) {
        val d =
            viewModel.restoreNotes(arrayListOf(selectedNote)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Snackbar.make(
                        root_layout,
                        getString(R.string.restore_notes_succeed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }, {
                    Snackbar.make(
                        root_layout,
                        getString(R.string.restore_notes_failed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                })
        disposables.add(d)
    }

    override fun onStart() {
        super.onStart()
        // A fresh container is created on each start. Delete and restore are only reachable from
        // dialogs shown while the activity is started, so the lateinit field is set before they
        // use it.
        disposables = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        // Disposes pending subscriptions, so neither snackbar is shown for work that completes
        // after the activity stops.
        disposables.clear()
    }

    // The up arrow finishes the activity. True is returned for every item, including ones not
    // handled here.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }
}

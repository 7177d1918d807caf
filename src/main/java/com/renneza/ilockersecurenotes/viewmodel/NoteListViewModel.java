/*
 * Wraps the repository's note, label and note-count streams in MediatorLiveData for the UI, and
 * turns a search query into a stream of results with switchMap. Bulk actions take a list of notes,
 * change those same objects (trash, pin, favourite or archive state) and then write the whole
 * batch through the repository in one call. Each action is returned as an RxJava Completable, so
 * nothing happens until the caller subscribes, and the caller picks the thread it runs on.
 */
package com.renneza.ilockersecurenotes.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.renneza.ilockersecurenotes.DataRepository;
import com.renneza.ilockersecurenotes.NoteApplication;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteListViewModel extends AndroidViewModel {

    private final MediatorLiveData<List<NoteEntity>> mObservableNotes;
    private final MediatorLiveData<List<LabelEntity>> mObservableLabels;
    private final MediatorLiveData<Integer> mObservableNoteCount;
    /**
     * The product 604,800,000 is worked out in int arithmetic and fits within int range before it
     * is widened to long.
     */
    private final long oneWeekInMillis = 7 * 24 * 60 * 60 * 1000;

    private DataRepository repository;
    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private final LiveData<List<NoteEntity>> searchResults;

    public NoteListViewModel(Application application) {
        super(application);
        repository = ((NoteApplication) application).getRepository();

        mObservableNotes = new MediatorLiveData<>();
        // Starts as null, so observers see null until the repository's first emission arrives.
        mObservableNotes.setValue(null);

        mObservableLabels = new MediatorLiveData<>();
        mObservableLabels.setValue(null);

        mObservableNoteCount = new MediatorLiveData<>();
        mObservableNoteCount.setValue(null);

        LiveData<List<NoteEntity>> notes = repository.getNotes();
        mObservableNotes.addSource(notes, mObservableNotes::setValue);

        LiveData<List<LabelEntity>> labels = repository.getLabels();
        mObservableLabels.addSource(labels, mObservableLabels::setValue);

        LiveData<Integer> noteCount = repository.getNoteCount();
        mObservableNoteCount.addSource(noteCount, mObservableNoteCount::setValue);

        // Each new query swaps in a fresh repository search source and drops the previous one.
        // Until setQuery is first called, searchQuery holds no value, so this emits nothing.
        searchResults = Transformations.switchMap(searchQuery,
                query -> repository.searchNote(query));
    }

    public void setQuery(final String query) {
        // The query must not be null. For example, "  Foo " becomes "foo", and a repeat of the
        // current query returns early without starting a new search.
        String trimmedLowercaseQuery = query.toLowerCase(Locale.getDefault()).trim();
        if (trimmedLowercaseQuery.equals(searchQuery.getValue())) {
            return;
        }
        searchQuery.setValue(trimmedLowercaseQuery);
    }

    public MutableLiveData<List<NoteEntity>> getNotes() {
        return mObservableNotes;
    }

    public LiveData<List<LabelEntity>> getLabels() {
        return mObservableLabels;
    }

    public LiveData<Integer> noteCount() {
        return mObservableNoteCount;
    }

    public LiveData<List<NoteEntity>> searchNotes() {
        return searchResults;
    }

    public Completable permanentlyDeleteNotes(List<NoteEntity> notes) {
        // Removes every given note from storage in a single repository call rather than stamping a
        // trash date.
        return Completable.fromAction(() -> repository.deleteNote(notes.toArray(new NoteEntity[0])));
    }

    public Completable deleteNotes(List<NoteEntity> notes) {
        return Completable.fromAction(() -> {
            for (int i = 0; i < notes.size(); i++) {
                // Each note gets a trash timestamp of the current time, taken separately for each
                // note; checkTrashedNotes later measures age from this value.
                notes.get(i).setTrashedDate(new Date().getTime());
            }
            repository.updateNotes(notes.toArray(new NoteEntity[0]));
        });
    }

    public Completable restoreNotes(List<NoteEntity> notes) {
        return Completable.fromAction(() -> {
            for (int i = 0; i < notes.size(); i++) {
                // Zero clears the trash timestamp.
                notes.get(i).setTrashedDate(0);
            }
            repository.updateNotes(notes.toArray(new NoteEntity[0]));
        });
    }

    public Completable checkTrashedNotes(List<NoteEntity> notes) {
        return Completable.fromAction(() -> {
            List<NoteEntity> expiredNotes = new ArrayList<>();
            long currentDate = new Date().getTime();

            for (int i = 0; i < notes.size(); i++) {
                // For example, a note trashed eight days ago gives a difference of 691,200,000,
                // which is more than 604,800,000, so it is deleted. A note trashed six days ago is
                // kept.
                if (currentDate - notes.get(i).getTrashedDate() > oneWeekInMillis) {
                    expiredNotes.add(notes.get(i));
                }
            }
            // Called even when no note has expired, in which case it receives an empty array.
            repository.deleteNote(expiredNotes.toArray(new NoteEntity[0]));
        });
    }

    public Completable updateNotesPinStatus(List<NoteEntity> notes, boolean newStatus) {
        return Completable.fromAction(() -> {
            for (NoteEntity note : notes) {
                note.setPined(newStatus);
            }
            repository.updateNotes(notes.toArray(new NoteEntity[0]));
        });
    }

    public Completable updateNotesFavStatus(List<NoteEntity> notes, boolean newStatus) {
        return Completable.fromAction(() -> {
            // One timestamp is shared by every note in the batch; unfavouriting resets the date to
            // zero.
            long currentDate = new Date().getTime();
            for (NoteEntity note : notes) {
                if (newStatus) {
                    note.setFavDate(currentDate);
                } else {
                    note.setFavDate(0);
                }

            }
            repository.updateNotes(notes.toArray(new NoteEntity[0]));
        });
    }

    public Completable updateNotesArchiveStatus(List<NoteEntity> notes, boolean newStatus) {
        return Completable.fromAction(() -> {
            // Archiving uses the same scheme: the shared current time marks a note archived, and
            // zero unarchives it.
            long currentDate = new Date().getTime();
            for (NoteEntity note : notes) {
                if (newStatus) {
                    note.setArchiveDate(currentDate);
                } else {
                    note.setArchiveDate(0);
                }
            }
            repository.updateNotes(notes.toArray(new NoteEntity[0]));
        });
    }
}

/*
 * Single shared access point to AppDatabase: three MediatorLiveData streams for notes, labels and
 * categories are fed from DAO queries, and every other method forwards straight to the matching
 * DAO. Reads come in three forms: LiveData for observers, plain calls that run the query on the
 * caller's thread, and RxJava Single or Completable wrappers that do no work until subscribed. The
 * database passed to the first getInstance call is the one used for the rest of the process.
 */
package com.renneza.ilockersecurenotes;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.renneza.ilockersecurenotes.database.AppDatabase;
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity;
import com.renneza.ilockersecurenotes.database.entity.CategoryEntity;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity;
import com.renneza.ilockersecurenotes.utils.Optional;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public class DataRepository {
    /**
     * Created lazily by getInstance and never cleared, so every later caller gets the same
     * repository.
     */
    private static DataRepository sInstance;

    private final AppDatabase mDatabase;

    /**
     * Each mediator republishes its DAO query only after the database reports it has been created.
     */
    private MediatorLiveData<List<NoteEntity>> mObservableNotes;
    private MediatorLiveData<List<LabelEntity>> mObservableLabels;
    private MediatorLiveData<List<CategoryEntity>> mObservableCates;

    /**
     * Attaches each mediator to its DAO LiveData once; the sources stay attached for as long as
     * the singleton lives.
     */
    private DataRepository(final AppDatabase database) {
        mDatabase = database;

        mObservableNotes = new MediatorLiveData<>();
        mObservableLabels = new MediatorLiveData<>();
        mObservableCates = new MediatorLiveData<>();

        mObservableNotes.addSource(mDatabase.noteDao().loadAllNotes(),
                noteEntityList -> {
                    // Results that arrive while getDatabaseCreated still holds null are dropped,
                    // so observers see no list until creation has been signalled; postValue queues
                    // the update for the main thread instead of setting it inline.
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableNotes.postValue(noteEntityList);
                    }
                });

        mObservableLabels.addSource(mDatabase.labelDao().getLabelListAsync(),
                labelEntityList -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableLabels.postValue(labelEntityList);
                    }
                });

        mObservableCates.addSource(mDatabase.categoryDao().loadAllCategories(),
                categoryEntityList -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableCates.postValue(categoryEntityList);
                    }
                });
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both passed the outer check from building two
     * repositories.
     */
    public static DataRepository getInstance(final AppDatabase database) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(database);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the mediator itself, so each call hands out the same stream rather than a new query.
     */
    public LiveData<List<CategoryEntity>> getCates() {
        return mObservableCates;
    }

    public LiveData<List<LabelEntity>> getLabels() {
        return mObservableLabels;
    }

    public LiveData<List<NoteEntity>> getNotes() {
        return mObservableNotes;
    }

    /**
     * Runs on the calling thread and returns the entity directly rather than a LiveData.
     */
    public LabelEntity getLabelSync(long labelId) {
        return mDatabase.labelDao().getLabelByIdSync(labelId);
    }

    public List<LabelEntity> getLabelsSync(List<Long> labelIds) {
        return mDatabase.labelDao().getLabelByListIdsSync(labelIds);
    }

    public LabelEntity getLabelSync(String name) {
        return mDatabase.labelDao().getLabelsByNameSync(name);
    }

    /**
     * Surrounds the query with % so the DAO's pattern match finds it anywhere in the name, e.g.
     * "work" becomes "%work%".
     */
    public LiveData<List<LabelEntity>> searchLabels(String query) {
        return mDatabase.labelDao().getLabelsByQuery("%" + query + "%");
    }

    /**
     * Returns the id the DAO reports for the inserted row.
     */
    public long insertLabel(LabelEntity labelEntity) {
        return mDatabase.labelDao().insertLabel(labelEntity);
    }

    public void updateLabel(LabelEntity labelEntity) {
        mDatabase.labelDao().updateLabel(labelEntity);
    }

    public void deleteLabel(LabelEntity labelEntity) {
        mDatabase.labelDao().deleteLabel(labelEntity);
    }

    public LiveData<Integer> getNoteCount() {
        return mDatabase.noteDao().getNoteCount();
    }

    public LiveData<NoteEntity> getNoteById(long noteId) {
        return mDatabase.noteDao().getNoteById(noteId);
    }

    public NoteEntity getNoteByIdSync(long noteId) {
        return mDatabase.noteDao().getNoteByIdSync(noteId);
    }

    public long insertNote(NoteEntity noteEntity) {
        return mDatabase.noteDao().insertNote(noteEntity);
    }

    public void updateNote(NoteEntity noteEntity) {
        mDatabase.noteDao().updateNote(noteEntity);
    }

    /**
     * Varargs, so several notes are updated through one DAO call.
     */
    public void updateNotes(NoteEntity... notes) {
        mDatabase.noteDao().updateNotes(notes);
    }

    /**
     * All given notes go to the DAO in one call; calling with no arguments passes an empty array.
     */
    public void deleteNote(NoteEntity... notes) {
        mDatabase.noteDao().deleteNotes(notes);
    }

    public LiveData<List<NoteEntity>> searchNote(String query) {
        return mDatabase.noteDao().getNotesByQuery("%" + query + "%");
    }

    public LiveData<List<VoiceEntity>> getVoicesByNoteId(long noteId) {
        return mDatabase.voiceDao().getVoicesByNoteId(noteId);
    }

    public VoiceEntity getVoiceByPathSync(String path) {
        return mDatabase.voiceDao().getVoiceByPathSync(path);
    }

    public VoiceEntity getVoiceByFileNameSync(String fileName) {
        // Unlike getVoiceByPathSync, this matches the file name as a substring, e.g. "abc" becomes
        // "%abc%", yet only one entity is returned.
        return mDatabase.voiceDao().getVoiceByFileNameSync("%" + fileName + "%");
    }

    public void insertVoice(VoiceEntity voiceEntity) {
        mDatabase.voiceDao().insertVoice(voiceEntity);
    }

    public void updateVoice(VoiceEntity voiceEntity) {
        mDatabase.voiceDao().updateVoice(voiceEntity);
    }

    public void deleteVoice(String path) {
        mDatabase.voiceDao().deleteVoice(path);
    }

    /**
     * Deferred: the DAO lookup runs on whatever thread subscribes. The result is wrapped in the
     * app's Optional because an RxJava 2 Single cannot emit null, which would otherwise turn a
     * missing package into an error.
     */
    public Single<Optional<AppLockEntity>> getAppLockByAppPackageName(String packageName) {
        return Single.fromCallable(() -> new Optional<>(mDatabase.appLockDao().getAppLockByAppPackageName(packageName)));
    }

    /**
     * Nothing is written until the Completable is subscribed; the subscriber's scheduler decides
     * the thread.
     */
    public Completable insertAppLockEntity(AppLockEntity appLockEntity) {
        return Completable.fromAction(() -> mDatabase.appLockDao().insertAppLock(appLockEntity));
    }

    public Completable removeAppLockEntity(AppLockEntity appLockEntity) {
        return Completable.fromAction(() -> mDatabase.appLockDao().removeAppLock(appLockEntity));
    }

    public LiveData<List<AppLockEntity>> getAppLockListAsync() {
        return mDatabase.appLockDao().getAppLockListAsync();
    }

    public LiveData<List<EncryptedFolder>> getEncryptedFolderByParentId(long parentId) {
        return mDatabase.encryptedFolderDao().getEncryptedFolderByParentId(parentId);
    }

    /**
     * The DAO already returns a Single, so it is passed through unchanged.
     */
    public Single<List<EncryptedFolder>> getEncryptedFolderByParentIdSingle(long parentId) {
        return mDatabase.encryptedFolderDao().getEncryptedFolderByParentIdSingle(parentId);
    }

    public Single<List<EncryptedFolder>> getEncryptedFolderAll() {
        return mDatabase.encryptedFolderDao().getEncryptedFolderAll();
    }

    public LiveData<EncryptedFolder> getEncryptedFolderById(long id) {
        return mDatabase.encryptedFolderDao().getEncryptedFolderById(id);
    }

    public EncryptedFolder getEncryptedFolderByIdSync(long id) {
        return mDatabase.encryptedFolderDao().getEncryptedFolderByIdSync(id);
    }

    /**
     * Like the app-lock writes, deferred until subscription.
     */
    public Completable insertFolder(EncryptedFolder encryptedFolder) {
        return Completable.fromAction(() -> mDatabase.encryptedFolderDao().insertEncryptedFolder(encryptedFolder));
    }

    public Completable updateFolder(EncryptedFolder encryptedFolder) {
        return Completable.fromAction(() -> mDatabase.encryptedFolderDao().updateEncryptedFolder(encryptedFolder));
    }

    /**
     * Removes one folder by its id; deleteFolderByParentId below removes the folders whose parent
     * is a given id.
     */
    public Completable deleteFolder(long id) {
        return Completable.fromAction(() -> mDatabase.encryptedFolderDao().deleteEncryptedFolderById(id));
    }

    public Completable deleteFolderByParentId(long parentId) {
        return Completable.fromAction(() -> mDatabase.encryptedFolderDao().deleteEncryptedFolderByParentId(parentId));
    }

}

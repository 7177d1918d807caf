/*
 * Builds the app's single Room database over six entity tables on the first getInstance call, with
 * the converters for dates, credit cards and encrypted folders. Five DAOs are generated by Room,
 * while the notes DAO is built on each call from a hand-kept implementation. When the database
 * file is first created, a callback seeds one "Misc" label row. A LiveData flag, posted right
 * after the build, tells observers that the instance exists.
 */
package com.renneza.ilockersecurenotes.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renneza.ilockersecurenotes.AppExecutors;
import com.renneza.ilockersecurenotes.database.converter.CreditCardConverters;
import com.renneza.ilockersecurenotes.database.converter.DBTypeConverters;
import com.renneza.ilockersecurenotes.database.dao.AppLockDao;
import com.renneza.ilockersecurenotes.database.dao.CategoryDao;
import com.renneza.ilockersecurenotes.database.dao.EncryptedFolderConverters;
import com.renneza.ilockersecurenotes.database.dao.EncryptedFolderDao;
import com.renneza.ilockersecurenotes.database.dao.LabelDao;
import com.renneza.ilockersecurenotes.database.dao.NoteDao;
import com.renneza.ilockersecurenotes.database.dao.NoteDao_Impl;
import com.renneza.ilockersecurenotes.database.dao.VoiceDao;
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity;
import com.renneza.ilockersecurenotes.database.entity.CategoryEntity;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity;
import com.renneza.ilockersecurenotes.database.model.Colors;

/**
 * The app's Room database, one instance per process.
 */
@Database(entities = {NoteEntity.class, LabelEntity.class, CategoryEntity.class, VoiceEntity.class,
        AppLockEntity.class, EncryptedFolder.class}, version = 1, exportSchema = false)
@TypeConverters({DBTypeConverters.class, CreditCardConverters.class, EncryptedFolderConverters.class})
public abstract class AppDatabase extends RoomDatabase {

    // The file name in the app's databases directory; a new name opens a new, empty database and
    // leaves the old data in the old file.
    private static final String DATABASE_NAME = "secure-notes-db";

    // Volatile so that a thread reading it outside the lock in getInstance sees a fully built
    // instance, not a partly published one.
    private static volatile AppDatabase sInstance;

    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    /**
     * Not abstract, so Room generates no notes DAO: the hand-kept NoteDao_Impl runs the notes SQL.
     */
    public NoteDao noteDao() {
        // Each call builds a new NoteDao_Impl over this database instead of handing back one
        // shared DAO object.
        return new NoteDao_Impl(this);
    }

    public abstract LabelDao labelDao();

    public abstract CategoryDao categoryDao();

    public abstract VoiceDao voiceDao();

    public abstract AppLockDao appLockDao();

    public abstract EncryptedFolderDao encryptedFolderDao();

    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        // The check without the lock keeps later calls cheap, and the check inside it stops two
        // threads that both saw null from building two databases.
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // The application context is kept rather than the caller's, so an Activity
                    // passed in is not held alive by the process-wide instance.
                    sInstance = buildDatabase(context.getApplicationContext());
                    sInstance.setDatabaseCreated();
                }
            }
        }
        return sInstance;
    }

    /**
     * The "Misc" label is written while the file is created, so it is there before the first
     * query returns.
     */
    private static AppDatabase buildDatabase(final Context appContext) {
        return Room.databaseBuilder(appContext, AppDatabase.class, DATABASE_NAME)
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        // Room calls onCreate only when the file is first made, not on each open,
                        // so this row is inserted once; the values are passed as bind arguments.
                        db.execSQL("INSERT INTO label (label_name, label_color, label_customized) VALUES (?, ?, ?)",
                                new Object[]{"Misc", Colors.COLOR_1, 0});
                    }
                })
                .build();
    }

    /**
     * Posted when the instance is built, before any DAO LiveData of it exists, so the value is
     * set before the first DAO emission reaches the main thread.
     */
    private void setDatabaseCreated() {
        mIsDatabaseCreated.postValue(true);
    }

    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }
}

/*
 * Maps the `notes` table to NoteEntity objects and back for the NoteDao interface, with every
 * operation sent through one RoomDatabase. Writes go through statement adapters built once in the
 * constructor, and each write runs inside its own transaction. Reads come in two forms. The
 * LiveData forms bind their query once and recompute it on the database's query executor whenever
 * the invalidation tracker reports a change to `notes`. The Sync forms run on the caller's thread
 * and return a single snapshot. All row reads map the same sixteen columns through the same
 * converters that the adapters use when writing.
 */
package com.renneza.ilockersecurenotes.database.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renneza.ilockersecurenotes.database.converter.CreditCardConverters;
import com.renneza.ilockersecurenotes.database.converter.DBTypeConverters;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every method here touches only the `notes` table. Changing a column therefore means editing the
 * three write bindings, the update SQL and all five row-reading blocks together.
 */
public final class NoteDao_Impl implements NoteDao {
    /**
     * This database is shared by all operations. It opens and closes the transactions, runs the
     * cursor queries and provides the invalidation tracker that the LiveData queries listen to.
     */
    private final RoomDatabase __db;

    /**
     * Used by insertAll. On a key conflict, OR REPLACE removes the existing row and writes the new
     * one, so re-inserting a note with a known id overwrites it.
     */
    private final EntityInsertionAdapter __insertionAdapterOfNoteEntity;

    /**
     * Used by insertNote. On a key conflict, OR FAIL raises an error instead of overwriting, so
     * the call throws and its transaction is rolled back.
     */
    private final EntityInsertionAdapter __insertNoteAdapter;

    /**
     * Deletes one row per entity, matching on id alone.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfNoteEntity;

    /**
     * Rewrites all sixteen columns of the row whose id matches the entity's id. It is shared by
     * updateNotes and updateNote.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfNoteEntity;

    /**
     * A reusable statement that empties the table. Callers must acquire it and later release it so
     * the compiled statement can be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllNotes;

    /**
     * Only builds the statement holders and keeps the database reference. No SQL runs here; each
     * holder supplies its SQL text through createQuery.
     */
    public NoteDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNoteEntity = new EntityInsertionAdapter<NoteEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends an id of 0 to SQLite as NULL rather than the number 0. Every
                // other value is passed through unchanged, so an entity with id 7 is stored with
                // id 7.
                return "INSERT OR REPLACE INTO `notes`(`id`,`categoryId`,`createdDate`,`updatedDate`,`noteContent`,`noteTitle`,`color`,`isPined`,`hasVoices`,`images`,`creditCardList`,`trashedDate`,`favDate`,`archiveDate`,`coverPath`,`labelList`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
                // The bind positions must follow the column order written in the query above.
                // Position 1 is id, 2 is categoryId, and so on up to 16 for labelList; swapping
                // two binds silently stores values in the wrong columns.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getCategoryId());
                // Both dates pass through DBTypeConverters.dateToTimestamp and are stored as text.
                // When the converter returns null, the column gets SQL NULL.
                final String _tmp = DBTypeConverters.dateToTimestamp(value.getCreatedDate());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                final String _tmp_1 = DBTypeConverters.dateToTimestamp(value.getUpdatedDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp_1);
                }
                // bindString does not accept null, so every nullable text value is checked first
                // and routed to bindNull instead.
                if (value.getNoteContent() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNoteContent());
                }
                if (value.getNoteTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getNoteTitle());
                }
                // The int color is widened to long, because integer binds take a long.
                stmt.bindLong(7, value.getColor());
                // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
                // The read blocks turn any non-zero value back into true.
                final int _tmp_2 = value.isPined() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3 = value.hasVoices() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                // The images map is flattened into one string by DBTypeConverters.fromMap, and
                // that string is the only form stored in the row.
                final String _tmp_4 = DBTypeConverters.fromMap(value.getImages());
                if (_tmp_4 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_4);
                }
                // The credit card list is stored as a single string from CreditCardConverters.
                // Reading it back goes through fromStringToListCreditCard, so the two converters
                // must stay inverse to each other.
                final String _tmp_5 = CreditCardConverters.fromListCreditCardToString(value.getCreditCardList());
                if (_tmp_5 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_5);
                }
                // These three timestamps are bound as raw numbers with no converter, unlike
                // createdDate and updatedDate, which are stored as converted text.
                stmt.bindLong(12, value.getTrashedDate());
                stmt.bindLong(13, value.getFavDate());
                stmt.bindLong(14, value.getArchiveDate());
                if (value.getCoverPath() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getCoverPath());
                }
                // The label list is flattened into one string, and fromStringToListId parses it
                // back when the row is read.
                final String _tmp_6 = DBTypeConverters.fromListIdToString(value.getLabelList());
                if (_tmp_6 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_6);
                }
            }
        };
        // This adapter binds exactly like the OR REPLACE adapter and differs only in its conflict
        // clause.
        this.__insertNoteAdapter = new EntityInsertionAdapter<NoteEntity>(__db) {
            @Override
            public String createQuery() {
                // Same column list and nullif id handling as the replace statement. An id that
                // already exists makes the statement fail rather than overwrite the row.
                return "INSERT OR FAIL INTO `notes`(`id`,`categoryId`,`createdDate`,`updatedDate`,`noteContent`,`noteTitle`,`color`,`isPined`,`hasVoices`,`images`,`creditCardList`,`trashedDate`,`favDate`,`archiveDate`,`coverPath`,`labelList`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
                // This binding sequence is a copy of the one in the replace adapter, and the two
                // must be edited in step. If only one changes, notes written by insertAll and by
                // insertNote end up with different column layouts.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getCategoryId());
                final String _tmp = DBTypeConverters.dateToTimestamp(value.getCreatedDate());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                final String _tmp_1 = DBTypeConverters.dateToTimestamp(value.getUpdatedDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp_1);
                }
                if (value.getNoteContent() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNoteContent());
                }
                if (value.getNoteTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getNoteTitle());
                }
                stmt.bindLong(7, value.getColor());
                final int _tmp_2 = value.isPined() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3 = value.hasVoices() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                final String _tmp_4 = DBTypeConverters.fromMap(value.getImages());
                if (_tmp_4 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_4);
                }
                final String _tmp_5 = CreditCardConverters.fromListCreditCardToString(value.getCreditCardList());
                if (_tmp_5 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_5);
                }
                stmt.bindLong(12, value.getTrashedDate());
                stmt.bindLong(13, value.getFavDate());
                stmt.bindLong(14, value.getArchiveDate());
                if (value.getCoverPath() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getCoverPath());
                }
                final String _tmp_6 = DBTypeConverters.fromListIdToString(value.getLabelList());
                if (_tmp_6 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_6);
                }
            }
        };
        // The deletion adapter needs nothing from the entity but its id. Every other field of the
        // passed object is ignored.
        this.__deletionAdapterOfNoteEntity = new EntityDeletionOrUpdateAdapter<NoteEntity>(__db) {
            @Override
            public String createQuery() {
                // Matching on id only means a stale copy of a note still deletes the current row
                // with that id.
                return "DELETE FROM `notes` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
                // Binds the single placeholder. An id with no row deletes nothing and raises no
                // error.
                stmt.bindLong(1, value.getId());
            }
        };
        // The update adapter writes the whole entity back, not just the changed fields. Passing an
        // object that was filled only partly overwrites the other columns with its defaults or
        // NULLs.
        this.__updateAdapterOfNoteEntity = new EntityDeletionOrUpdateAdapter<NoteEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT undoes this statement's change when a constraint fails, and the error
                // then propagates. Positions 1 to 16 fill SET, and position 17 fills the WHERE id.
                return "UPDATE OR ABORT `notes` SET `id` = ?,`categoryId` = ?,`createdDate` = ?,`updatedDate` = ?,`noteContent` = ?,`noteTitle` = ?,`color` = ?,`isPined` = ?,`hasVoices` = ?,`images` = ?,`creditCardList` = ?,`trashedDate` = ?,`favDate` = ?,`archiveDate` = ?,`coverPath` = ?,`labelList` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
                // The same sixteen binds as the insert adapters, in the same order, so stored
                // values look identical whether a row was inserted or updated.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getCategoryId());
                final String _tmp = DBTypeConverters.dateToTimestamp(value.getCreatedDate());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                final String _tmp_1 = DBTypeConverters.dateToTimestamp(value.getUpdatedDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp_1);
                }
                if (value.getNoteContent() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNoteContent());
                }
                if (value.getNoteTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getNoteTitle());
                }
                stmt.bindLong(7, value.getColor());
                final int _tmp_2 = value.isPined() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3 = value.hasVoices() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                final String _tmp_4 = DBTypeConverters.fromMap(value.getImages());
                if (_tmp_4 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_4);
                }
                final String _tmp_5 = CreditCardConverters.fromListCreditCardToString(value.getCreditCardList());
                if (_tmp_5 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_5);
                }
                stmt.bindLong(12, value.getTrashedDate());
                stmt.bindLong(13, value.getFavDate());
                stmt.bindLong(14, value.getArchiveDate());
                if (value.getCoverPath() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getCoverPath());
                }
                final String _tmp_6 = DBTypeConverters.fromListIdToString(value.getLabelList());
                if (_tmp_6 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_6);
                }
                // The WHERE id uses the same getId value as position 1. For example, an entity
                // with id 12 rewrites row 12 and keeps its id at 12.
                stmt.bindLong(17, value.getId());
            }
        };
        // A shared statement with no parameters; acquire hands out the same compiled statement
        // again once it has been released.
        this.__preparedStmtOfDeleteAllNotes = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every note row is removed.
                final String _query = "DELETE FROM notes";
                return _query;
            }
        };
    }

    /**
     * Inserts the list in one transaction. If any element fails, endTransaction runs without the
     * success mark and none of the list is kept.
     */
    @Override
    public void insertAll(List<NoteEntity> items) {
        __db.beginTransaction();
        try {
            // Each element is bound and executed through the OR REPLACE adapter, so duplicate ids
            // within the list end up as the last element with that id.
            __insertionAdapterOfNoteEntity.insert(items);
            // Marking success just before the finally block is what commits the work. An exception
            // thrown earlier skips this mark, and endTransaction then rolls back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Inserts one note with OR FAIL and returns the row id that SQLite reports for the new row.
     */
    @Override
    public long insertNote(NoteEntity item) {
        __db.beginTransaction();
        try {
            // insertAndReturnId returns the inserted row's id. When id 0 was turned into NULL,
            // this is how the caller learns the value the row actually received.
            long _result = __insertNoteAdapter.insertAndReturnId(item);
            __db.setTransactionSuccessful();
            // The return value is computed after the success mark. The finally block still ends
            // the transaction before the caller receives it.
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * All the given notes are deleted together or not at all. An empty varargs array opens and
     * commits an empty transaction.
     */
    @Override
    public void deleteNotes(NoteEntity... items) {
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per element. Its count of affected rows is not
            // passed on to the caller.
            __deletionAdapterOfNoteEntity.handleMultiple(items);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Applies a full-row update to each given note inside one transaction. A failure on one
     * element rolls back the updates already made to the others.
     */
    @Override
    public void updateNotes(NoteEntity... items) {
        __db.beginTransaction();
        try {
            // Notes whose id has no row update nothing and raise no error, so this cannot be used
            // to create notes.
            __updateAdapterOfNoteEntity.handleMultiple(items);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The single-entity form of updateNotes, using the same adapter and the same full-column
     * rewrite.
     */
    @Override
    public void updateNote(NoteEntity item) {
        __db.beginTransaction();
        try {
            __updateAdapterOfNoteEntity.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Empties the table in one transaction. LiveData queries on `notes` are then notified through
     * the invalidation tracker.
     */
    @Override
    public void deleteAllNotes() {
        // The statement is taken before the transaction starts, so the finally block can always
        // release it, even when beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNotes.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of removed rows, but that count is dropped
            // here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction. Releasing earlier could let another caller reuse
            // the statement while this delete is still in use.
            __preparedStmtOfDeleteAllNotes.release(_stmt);
        }
    }

    /**
     * Returns every note as a LiveData that recomputes the full list whenever `notes` changes. It
     * returns all rows in whatever order SQLite yields, because the query has no ORDER BY.
     */
    @Override
    public LiveData<List<NoteEntity>> loadAllNotes() {
        final String _sql = "SELECT * from notes";
        // The statement is acquired once per call to this method and kept for the LiveData's whole
        // lifetime. Every recomputation reuses it rather than acquiring a new one.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // compute runs on the database's query executor, not the caller's thread, so the list
        // reaches observers asynchronously.
        return new ComputableLiveData<List<NoteEntity>>(__db.getQueryExecutor()) {
            // Holding the observer in a field gives it a strong reference for as long as this
            // LiveData object is alive.
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<NoteEntity> compute() {
                // The observer is created and registered on the first compute only. Later
                // recomputations see the field set and skip registration, so there is one
                // registration per LiveData.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("notes") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // A change to `notes` marks the data stale, and ComputableLiveData
                            // then runs compute again to deliver a fresh list.
                            invalidate();
                        }
                    };
                    // The tracker keeps only a weak reference to the observer, so registration
                    // alone does not keep this LiveData reachable.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Runs the stored statement. The cursor is new on each compute, while the
                // statement is the same object each time.
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name, so the order of the columns returned by
                    // SELECT * does not matter. A renamed or missing column throws
                    // IllegalArgumentException here, before any row is read.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
                    final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
                    final int _cursorIndexOfUpdatedDate = _cursor.getColumnIndexOrThrow("updatedDate");
                    final int _cursorIndexOfNoteContent = _cursor.getColumnIndexOrThrow("noteContent");
                    final int _cursorIndexOfNoteTitle = _cursor.getColumnIndexOrThrow("noteTitle");
                    final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
                    final int _cursorIndexOfPined = _cursor.getColumnIndexOrThrow("isPined");
                    final int _cursorIndexOfHasVoices = _cursor.getColumnIndexOrThrow("hasVoices");
                    final int _cursorIndexOfImages = _cursor.getColumnIndexOrThrow("images");
                    final int _cursorIndexOfCreditCardList = _cursor.getColumnIndexOrThrow("creditCardList");
                    final int _cursorIndexOfTrashedDate = _cursor.getColumnIndexOrThrow("trashedDate");
                    final int _cursorIndexOfFavDate = _cursor.getColumnIndexOrThrow("favDate");
                    final int _cursorIndexOfArchiveDate = _cursor.getColumnIndexOrThrow("archiveDate");
                    final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
                    final int _cursorIndexOfLabelList = _cursor.getColumnIndexOrThrow("labelList");
                    // Sized from the cursor's row count, which avoids growing the list while rows
                    // are added. An empty table yields an empty list, never null.
                    final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
                    // One NoteEntity is built for each row. Every field is read into a local
                    // first, and the object is filled through its setters afterwards.
                    while(_cursor.moveToNext()) {
                        final NoteEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpCategoryId;
                        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedDate);
                        final String _tmpNoteContent;
                        _tmpNoteContent = _cursor.getString(_cursorIndexOfNoteContent);
                        final String _tmpNoteTitle;
                        _tmpNoteTitle = _cursor.getString(_cursorIndexOfNoteTitle);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpPined;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPined);
                        // Any non-zero stored value counts as pinned. For example, a stored 1
                        // becomes true and a stored 0 becomes false.
                        _tmpPined = _tmp_2 != 0;
                        final boolean _tmpHasVoices;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfHasVoices);
                        _tmpHasVoices = _tmp_3 != 0;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfImages);
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfCreditCardList);
                        final long _tmpTrashedDate;
                        _tmpTrashedDate = _cursor.getLong(_cursorIndexOfTrashedDate);
                        final long _tmpFavDate;
                        _tmpFavDate = _cursor.getLong(_cursorIndexOfFavDate);
                        final long _tmpArchiveDate;
                        _tmpArchiveDate = _cursor.getLong(_cursorIndexOfArchiveDate);
                        final String _tmpCoverPath;
                        _tmpCoverPath = _cursor.getString(_cursorIndexOfCoverPath);
                        final String _tmp_6;
                        _tmp_6 = _cursor.getString(_cursorIndexOfLabelList);
                        // A fresh entity is created for each row, so entities returned by
                        // different computations never share state.
                        _item = new NoteEntity();
                        _item.setId(_tmpId);
                        _item.setCategoryId(_tmpCategoryId);
                        // Text dates go back through DBTypeConverters.fromTimestamp, the inverse
                        // of the dateToTimestamp call used when binding.
                        _item.setCreatedDate(DBTypeConverters.fromTimestamp(_tmp));
                        _item.setUpdatedDate(DBTypeConverters.fromTimestamp(_tmp_1));
                        _item.setNoteContent(_tmpNoteContent);
                        _item.setNoteTitle(_tmpNoteTitle);
                        _item.setColor(_tmpColor);
                        _item.setPined(_tmpPined);
                        _item.setHasVoices(_tmpHasVoices);
                        // The images string is parsed back into a map by
                        // DBTypeConverters.fromString, the read-side pair of fromMap.
                        _item.setImages(DBTypeConverters.fromString(_tmp_4));
                        _item.setCreditCardList(CreditCardConverters.fromStringToListCreditCard(_tmp_5));
                        _item.setTrashedDate(_tmpTrashedDate);
                        _item.setFavDate(_tmpFavDate);
                        _item.setArchiveDate(_tmpArchiveDate);
                        _item.setCoverPath(_tmpCoverPath);
                        _item.setLabelList(DBTypeConverters.fromStringToListId(_tmp_6));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor in finally frees it even when a converter throws. The
                    // statement itself stays open for the next recomputation.
                    _cursor.close();
                }
            }

            // The stored statement is released only when this ComputableLiveData is finalized.
            // Until then it stays held for as long as the object is reachable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * A blocking version of loadAllNotes that runs the query once on the calling thread and
     * returns a plain list.
     */
    @Override
    public List<NoteEntity> loadAllNotesSync() {
        final String _sql = "SELECT * from notes";
        // A statement acquired here belongs to this call alone and is released in the finally
        // block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The query runs on whichever thread calls this method, so that caller decides whether it
        // is safe to block.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
            final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
            final int _cursorIndexOfUpdatedDate = _cursor.getColumnIndexOrThrow("updatedDate");
            final int _cursorIndexOfNoteContent = _cursor.getColumnIndexOrThrow("noteContent");
            final int _cursorIndexOfNoteTitle = _cursor.getColumnIndexOrThrow("noteTitle");
            final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
            final int _cursorIndexOfPined = _cursor.getColumnIndexOrThrow("isPined");
            final int _cursorIndexOfHasVoices = _cursor.getColumnIndexOrThrow("hasVoices");
            final int _cursorIndexOfImages = _cursor.getColumnIndexOrThrow("images");
            final int _cursorIndexOfCreditCardList = _cursor.getColumnIndexOrThrow("creditCardList");
            final int _cursorIndexOfTrashedDate = _cursor.getColumnIndexOrThrow("trashedDate");
            final int _cursorIndexOfFavDate = _cursor.getColumnIndexOrThrow("favDate");
            final int _cursorIndexOfArchiveDate = _cursor.getColumnIndexOrThrow("archiveDate");
            final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
            final int _cursorIndexOfLabelList = _cursor.getColumnIndexOrThrow("labelList");
            // The same name-based column lookup and per-row mapping as in loadAllNotes, without an
            // observer or recomputation.
            final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final NoteEntity _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpCategoryId;
                _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedDate);
                final String _tmpNoteContent;
                _tmpNoteContent = _cursor.getString(_cursorIndexOfNoteContent);
                final String _tmpNoteTitle;
                _tmpNoteTitle = _cursor.getString(_cursorIndexOfNoteTitle);
                final int _tmpColor;
                _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                final boolean _tmpPined;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPined);
                _tmpPined = _tmp_2 != 0;
                final boolean _tmpHasVoices;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfHasVoices);
                _tmpHasVoices = _tmp_3 != 0;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfImages);
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfCreditCardList);
                final long _tmpTrashedDate;
                _tmpTrashedDate = _cursor.getLong(_cursorIndexOfTrashedDate);
                final long _tmpFavDate;
                _tmpFavDate = _cursor.getLong(_cursorIndexOfFavDate);
                final long _tmpArchiveDate;
                _tmpArchiveDate = _cursor.getLong(_cursorIndexOfArchiveDate);
                final String _tmpCoverPath;
                _tmpCoverPath = _cursor.getString(_cursorIndexOfCoverPath);
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfLabelList);
                _item = new NoteEntity();
                _item.setId(_tmpId);
                _item.setCategoryId(_tmpCategoryId);
                _item.setCreatedDate(DBTypeConverters.fromTimestamp(_tmp));
                _item.setUpdatedDate(DBTypeConverters.fromTimestamp(_tmp_1));
                _item.setNoteContent(_tmpNoteContent);
                _item.setNoteTitle(_tmpNoteTitle);
                _item.setColor(_tmpColor);
                _item.setPined(_tmpPined);
                _item.setHasVoices(_tmpHasVoices);
                _item.setImages(DBTypeConverters.fromString(_tmp_4));
                _item.setCreditCardList(CreditCardConverters.fromStringToListCreditCard(_tmp_5));
                _item.setTrashedDate(_tmpTrashedDate);
                _item.setFavDate(_tmpFavDate);
                _item.setArchiveDate(_tmpArchiveDate);
                _item.setCoverPath(_tmpCoverPath);
                _item.setLabelList(DBTypeConverters.fromStringToListId(_tmp_6));
                _result.add(_item);
            }
            // The list is a snapshot, so later writes to `notes` do not change it.
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed first and the statement released second. Both happen even when
            // mapping a row throws.
            _statement.release();
        }
    }

    /**
     * Watches a single note by id. The LiveData emits null whenever no row has that id, for
     * instance after the note is deleted.
     */
    @Override
    public LiveData<NoteEntity> getNoteById(long id) {
        final String _sql = "SELECT * from notes where id = ?";
        // One placeholder is declared, and the id is bound to it immediately. The bound value then
        // stays fixed for every recomputation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // The observer here is registered on the whole `notes` table, so a change to any note
        // triggers a recompute, not only a change to this id.
        return new ComputableLiveData<NoteEntity>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected NoteEntity compute() {
                // As in loadAllNotes, registration happens on the first compute only, guarded by
                // the null check.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("notes") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The query reuses the statement that was bound when getNoteById was called.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
                    final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
                    final int _cursorIndexOfUpdatedDate = _cursor.getColumnIndexOrThrow("updatedDate");
                    final int _cursorIndexOfNoteContent = _cursor.getColumnIndexOrThrow("noteContent");
                    final int _cursorIndexOfNoteTitle = _cursor.getColumnIndexOrThrow("noteTitle");
                    final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
                    final int _cursorIndexOfPined = _cursor.getColumnIndexOrThrow("isPined");
                    final int _cursorIndexOfHasVoices = _cursor.getColumnIndexOrThrow("hasVoices");
                    final int _cursorIndexOfImages = _cursor.getColumnIndexOrThrow("images");
                    final int _cursorIndexOfCreditCardList = _cursor.getColumnIndexOrThrow("creditCardList");
                    final int _cursorIndexOfTrashedDate = _cursor.getColumnIndexOrThrow("trashedDate");
                    final int _cursorIndexOfFavDate = _cursor.getColumnIndexOrThrow("favDate");
                    final int _cursorIndexOfArchiveDate = _cursor.getColumnIndexOrThrow("archiveDate");
                    final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
                    final int _cursorIndexOfLabelList = _cursor.getColumnIndexOrThrow("labelList");
                    final NoteEntity _result;
                    // Only the first row is mapped, and any further rows are ignored. An empty
                    // cursor leaves the result null.
                    if(_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpCategoryId;
                        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedDate);
                        final String _tmpNoteContent;
                        _tmpNoteContent = _cursor.getString(_cursorIndexOfNoteContent);
                        final String _tmpNoteTitle;
                        _tmpNoteTitle = _cursor.getString(_cursorIndexOfNoteTitle);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpPined;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPined);
                        _tmpPined = _tmp_2 != 0;
                        final boolean _tmpHasVoices;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfHasVoices);
                        _tmpHasVoices = _tmp_3 != 0;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfImages);
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfCreditCardList);
                        final long _tmpTrashedDate;
                        _tmpTrashedDate = _cursor.getLong(_cursorIndexOfTrashedDate);
                        final long _tmpFavDate;
                        _tmpFavDate = _cursor.getLong(_cursorIndexOfFavDate);
                        final long _tmpArchiveDate;
                        _tmpArchiveDate = _cursor.getLong(_cursorIndexOfArchiveDate);
                        final String _tmpCoverPath;
                        _tmpCoverPath = _cursor.getString(_cursorIndexOfCoverPath);
                        final String _tmp_6;
                        _tmp_6 = _cursor.getString(_cursorIndexOfLabelList);
                        _result = new NoteEntity();
                        _result.setId(_tmpId);
                        _result.setCategoryId(_tmpCategoryId);
                        _result.setCreatedDate(DBTypeConverters.fromTimestamp(_tmp));
                        _result.setUpdatedDate(DBTypeConverters.fromTimestamp(_tmp_1));
                        _result.setNoteContent(_tmpNoteContent);
                        _result.setNoteTitle(_tmpNoteTitle);
                        _result.setColor(_tmpColor);
                        _result.setPined(_tmpPined);
                        _result.setHasVoices(_tmpHasVoices);
                        _result.setImages(DBTypeConverters.fromString(_tmp_4));
                        _result.setCreditCardList(CreditCardConverters.fromStringToListCreditCard(_tmp_5));
                        _result.setTrashedDate(_tmpTrashedDate);
                        _result.setFavDate(_tmpFavDate);
                        _result.setArchiveDate(_tmpArchiveDate);
                        _result.setCoverPath(_tmpCoverPath);
                        _result.setLabelList(DBTypeConverters.fromStringToListId(_tmp_6));
                    } else {
                        // A null result means no row matched the id. Observers receive that null
                        // as a normal value rather than an error.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed after every compute, while the statement stays bound
                    // until finalize.
                    _cursor.close();
                }
            }

            // Finalization releases the id-bound statement. Until then the statement belongs to
            // this LiveData alone.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Looks up one note by id on the calling thread. It returns null when no row matches.
     */
    @Override
    public NoteEntity getNoteByIdSync(long id) {
        final String _sql = "SELECT * from notes where id = ?";
        // The statement is acquired for this call only and gets its single placeholder bound right
        // away.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Runs the lookup at once on the calling thread, with no invalidation tracking involved.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
            final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
            final int _cursorIndexOfUpdatedDate = _cursor.getColumnIndexOrThrow("updatedDate");
            final int _cursorIndexOfNoteContent = _cursor.getColumnIndexOrThrow("noteContent");
            final int _cursorIndexOfNoteTitle = _cursor.getColumnIndexOrThrow("noteTitle");
            final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
            final int _cursorIndexOfPined = _cursor.getColumnIndexOrThrow("isPined");
            final int _cursorIndexOfHasVoices = _cursor.getColumnIndexOrThrow("hasVoices");
            final int _cursorIndexOfImages = _cursor.getColumnIndexOrThrow("images");
            final int _cursorIndexOfCreditCardList = _cursor.getColumnIndexOrThrow("creditCardList");
            final int _cursorIndexOfTrashedDate = _cursor.getColumnIndexOrThrow("trashedDate");
            final int _cursorIndexOfFavDate = _cursor.getColumnIndexOrThrow("favDate");
            final int _cursorIndexOfArchiveDate = _cursor.getColumnIndexOrThrow("archiveDate");
            final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
            final int _cursorIndexOfLabelList = _cursor.getColumnIndexOrThrow("labelList");
            final NoteEntity _result;
            // If several rows share the id, only the first returned row is converted.
            if(_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpCategoryId;
                _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedDate);
                final String _tmpNoteContent;
                _tmpNoteContent = _cursor.getString(_cursorIndexOfNoteContent);
                final String _tmpNoteTitle;
                _tmpNoteTitle = _cursor.getString(_cursorIndexOfNoteTitle);
                final int _tmpColor;
                _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                final boolean _tmpPined;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPined);
                _tmpPined = _tmp_2 != 0;
                final boolean _tmpHasVoices;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfHasVoices);
                _tmpHasVoices = _tmp_3 != 0;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfImages);
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfCreditCardList);
                final long _tmpTrashedDate;
                _tmpTrashedDate = _cursor.getLong(_cursorIndexOfTrashedDate);
                final long _tmpFavDate;
                _tmpFavDate = _cursor.getLong(_cursorIndexOfFavDate);
                final long _tmpArchiveDate;
                _tmpArchiveDate = _cursor.getLong(_cursorIndexOfArchiveDate);
                final String _tmpCoverPath;
                _tmpCoverPath = _cursor.getString(_cursorIndexOfCoverPath);
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfLabelList);
                _result = new NoteEntity();
                _result.setId(_tmpId);
                _result.setCategoryId(_tmpCategoryId);
                _result.setCreatedDate(DBTypeConverters.fromTimestamp(_tmp));
                _result.setUpdatedDate(DBTypeConverters.fromTimestamp(_tmp_1));
                _result.setNoteContent(_tmpNoteContent);
                _result.setNoteTitle(_tmpNoteTitle);
                _result.setColor(_tmpColor);
                _result.setPined(_tmpPined);
                _result.setHasVoices(_tmpHasVoices);
                _result.setImages(DBTypeConverters.fromString(_tmp_4));
                _result.setCreditCardList(CreditCardConverters.fromStringToListCreditCard(_tmp_5));
                _result.setTrashedDate(_tmpTrashedDate);
                _result.setFavDate(_tmpFavDate);
                _result.setArchiveDate(_tmpArchiveDate);
                _result.setCoverPath(_tmpCoverPath);
                _result.setLabelList(DBTypeConverters.fromStringToListId(_tmp_6));
            } else {
                // An absent id gives null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released after the cursor is closed, because this statement is not kept for reuse
            // beyond the call.
            _statement.release();
        }
    }

    /**
     * Searches the title and the content with the same LIKE pattern, recomputing whenever `notes`
     * changes. A note matches when either field matches the pattern.
     */
    @Override
    public LiveData<List<NoteEntity>> getNotesByQuery(String query) {
        // The query adds no wildcards itself, so the caller must supply them. For example,
        // "%milk%" matches any title or content containing milk, while "milk" matches only a field
        // whose whole value is milk.
        final String _sql = "SELECT * from notes where noteTitle LIKE ? OR noteContent LIKE ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null query binds NULL. Since `x LIKE NULL` yields NULL, the WHERE clause is never true
        // and the list comes back empty.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        // The second placeholder receives the same value as the first, so one pattern is tested
        // against both columns.
        _argIndex = 2;
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        // Both parameters are bound once, before the LiveData is created. A new search string
        // needs a new call to this method.
        return new ComputableLiveData<List<NoteEntity>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<NoteEntity> compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("notes") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Runs the two-pattern search with the parameters that were bound at creation
                // time.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
                    final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
                    final int _cursorIndexOfUpdatedDate = _cursor.getColumnIndexOrThrow("updatedDate");
                    final int _cursorIndexOfNoteContent = _cursor.getColumnIndexOrThrow("noteContent");
                    final int _cursorIndexOfNoteTitle = _cursor.getColumnIndexOrThrow("noteTitle");
                    final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
                    final int _cursorIndexOfPined = _cursor.getColumnIndexOrThrow("isPined");
                    final int _cursorIndexOfHasVoices = _cursor.getColumnIndexOrThrow("hasVoices");
                    final int _cursorIndexOfImages = _cursor.getColumnIndexOrThrow("images");
                    final int _cursorIndexOfCreditCardList = _cursor.getColumnIndexOrThrow("creditCardList");
                    final int _cursorIndexOfTrashedDate = _cursor.getColumnIndexOrThrow("trashedDate");
                    final int _cursorIndexOfFavDate = _cursor.getColumnIndexOrThrow("favDate");
                    final int _cursorIndexOfArchiveDate = _cursor.getColumnIndexOrThrow("archiveDate");
                    final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
                    final int _cursorIndexOfLabelList = _cursor.getColumnIndexOrThrow("labelList");
                    // The rows are mapped exactly as in loadAllNotes. A search with no hits
                    // produces an empty list.
                    final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final NoteEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpCategoryId;
                        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedDate);
                        final String _tmpNoteContent;
                        _tmpNoteContent = _cursor.getString(_cursorIndexOfNoteContent);
                        final String _tmpNoteTitle;
                        _tmpNoteTitle = _cursor.getString(_cursorIndexOfNoteTitle);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpPined;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPined);
                        _tmpPined = _tmp_2 != 0;
                        final boolean _tmpHasVoices;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfHasVoices);
                        _tmpHasVoices = _tmp_3 != 0;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfImages);
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfCreditCardList);
                        final long _tmpTrashedDate;
                        _tmpTrashedDate = _cursor.getLong(_cursorIndexOfTrashedDate);
                        final long _tmpFavDate;
                        _tmpFavDate = _cursor.getLong(_cursorIndexOfFavDate);
                        final long _tmpArchiveDate;
                        _tmpArchiveDate = _cursor.getLong(_cursorIndexOfArchiveDate);
                        final String _tmpCoverPath;
                        _tmpCoverPath = _cursor.getString(_cursorIndexOfCoverPath);
                        final String _tmp_6;
                        _tmp_6 = _cursor.getString(_cursorIndexOfLabelList);
                        _item = new NoteEntity();
                        _item.setId(_tmpId);
                        _item.setCategoryId(_tmpCategoryId);
                        _item.setCreatedDate(DBTypeConverters.fromTimestamp(_tmp));
                        _item.setUpdatedDate(DBTypeConverters.fromTimestamp(_tmp_1));
                        _item.setNoteContent(_tmpNoteContent);
                        _item.setNoteTitle(_tmpNoteTitle);
                        _item.setColor(_tmpColor);
                        _item.setPined(_tmpPined);
                        _item.setHasVoices(_tmpHasVoices);
                        _item.setImages(DBTypeConverters.fromString(_tmp_4));
                        _item.setCreditCardList(CreditCardConverters.fromStringToListCreditCard(_tmp_5));
                        _item.setTrashedDate(_tmpTrashedDate);
                        _item.setFavDate(_tmpFavDate);
                        _item.setArchiveDate(_tmpArchiveDate);
                        _item.setCoverPath(_tmpCoverPath);
                        _item.setLabelList(DBTypeConverters.fromStringToListId(_tmp_6));
                        _result.add(_item);
                    }
                    // Matches are returned in the order SQLite returns them, because the query has
                    // no ORDER BY.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releasing the statement here frees the search parameters bound when the query
                // was created.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Publishes the number of notes and recomputes it on every change to `notes`.
     */
    @Override
    public LiveData<Integer> getNoteCount() {
        // COUNT(*) returns exactly one row with a non-null integer, so an empty table yields 0.
        // For example, after deleteAllNotes the next emitted value is 0.
        final String _sql = "SELECT COUNT(*) FROM notes";
        // There are no placeholders to bind, so the statement is acquired with zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<Integer>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Integer compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("notes") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    // Uses the same lazy, weak registration as the list queries.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Integer _result;
                    // The single aggregate row is read from column 0.
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        // A NULL in column 0 becomes a null Integer, and any other value is read
                        // as an int.
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The count statement is released only when this LiveData object is finalized.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }
}

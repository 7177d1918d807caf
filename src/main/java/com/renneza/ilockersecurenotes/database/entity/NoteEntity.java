/*
 * Holds one note as a Room row in the notes table, with plain getters and setters over its title,
 * content, dates, color, pin flag, attachments and label ids. The image map and the label list may
 * be null in a row, so getImages and addLabel create them when first needed. hasVoiceNotes asks
 * the given VoiceDao for the note's recordings instead of trusting the stored hasVoices flag. The
 * nested NoteCategoryJoin only pairs a category id with a note id, both as strings.
 */
package com.renneza.ilockersecurenotes.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.renneza.ilockersecurenotes.database.dao.VoiceDao;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table and column names are the ones the hand-kept NoteDao_Impl uses. categoryId holds a label
 * id (the "Misc" label when none is chosen), so it has no foreign key to the category table. The
 * index on categoryId lets lookups by it avoid scanning the whole table.
 */
@Entity(tableName = "notes", indices = {@Index(value = "categoryId")})
public class NoteEntity {

    // Stored as it was at the last save; hasVoiceNotes queries the real state.
    @ColumnInfo(name = "hasVoices")
    private boolean hasVoices = false;
    // Room fills this in on insert; a note built by either constructor keeps 0 until then or until
    // setId is called.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;
    @ColumnInfo(name = "categoryId")
    private long categoryId;
    @ColumnInfo(name = "createdDate")
    private Date createdDate;
    @ColumnInfo(name = "updatedDate")
    private Date updatedDate;
    @ColumnInfo(name = "noteContent")
    private String noteContent;
    @ColumnInfo(name = "noteTitle")
    private String noteTitle;
    @ColumnInfo(name = "color")
    private int color;
    @ColumnInfo(name = "images")
    private Map<Date, String> images;
    @ColumnInfo(name = "isPined")
    private boolean isPined;
    @ColumnInfo(name = "creditCardList")
    private List<CreditCardModel> creditCardList;
    // Starts at 0 and changes only through the full constructor or setTrashedDate; favDate and
    // archiveDate below follow the same pattern.
    @ColumnInfo(name = "trashedDate")
    private long trashedDate = 0;

    @ColumnInfo(name = "favDate")
    private long favDate = 0;

    @ColumnInfo(name = "archiveDate")
    private long archiveDate = 0;

    // Starts as an empty string rather than null, and neither constructor sets it, so only
    // setCoverPath or a loaded row gives it another value.
    @ColumnInfo(name = "coverPath")
    private String coverPath = "";

    // May be null after the no-argument constructor or setLabelList(null); getLabelList and
    // addLabel each handle that case in their own way.
    @ColumnInfo(name = "labelList")
    private List<Long> labelList;

    public NoteEntity() {

    }

    /**
     * @param categoryId               Parent Category Id
     * @param createdDate              Created date for Note
     * @param updatedDate              Updated date for Note
     * @param noteContent              Note Content
     * @param noteTitle                Note Title
     * @param color                    Note Color
     * @param images                   Note Attached Images (map with date as key and path as value)
     * @param isPined                  boolean for pined note
     * @param hasVoices                whether the note has voice recordings
     * @param creditCardList           Attached Credit Card Details
     * @param trashedDate              trashedDate
     * @param favDate                  favDate
     * @param archiveDate              archiveDate
     * @param labelList                Ids of the labels attached to the note
     */
    public NoteEntity(long categoryId, Date createdDate, Date updatedDate, String noteContent, String noteTitle, int color, Map<Date, String> images, boolean isPined, boolean hasVoices, List<CreditCardModel> creditCardList, long trashedDate, long favDate, long archiveDate, List<Long> labelList) {
        // Copies every argument as given, so the map and lists stay shared with the caller; id and
        // coverPath keep their field defaults.
        this.categoryId = categoryId;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.noteContent = noteContent;
        this.noteTitle = noteTitle;
        this.color = color;
        this.images = images;
        this.isPined = isPined;
        this.hasVoices = hasVoices;
        this.creditCardList = creditCardList;
        this.trashedDate = trashedDate;
        this.favDate = favDate;
        this.archiveDate = archiveDate;
        this.labelList = labelList;
    }

    // ==================================
    // Note Properties...
    // ==================================

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }


    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Map<Date, String> getImages() {
        // The new map is stored in the field, so a caller can put entries into the returned map
        // and they stay on this note.
        if (images == null) {
            images = new HashMap<>();
        }
        return images;
    }

    public void setImages(Map<Date, String> images) {
        this.images = images;
    }

    public boolean isPined() {
        return isPined;
    }

    public void setPined(boolean pined) {
        isPined = pined;
    }

    public boolean hasVoices() {
        return hasVoices;
    }

    public Observable<Boolean> hasVoiceNotes(VoiceDao voiceDao) {
        // fromCallable defers the query until subscription, so it runs on whatever scheduler the
        // subscriber picks and reads the id field at that moment. It emits true for one or more
        // recordings and false for none.
        return Observable.fromCallable(() -> {
            return voiceDao.getVoicesByNoteIdSync(id).size() > 0;
        });
    }

    public void setHasVoices(boolean hasVoices) {
        this.hasVoices = hasVoices;
    }

    public void setCreditCardList(List<CreditCardModel> creditCardList) {
        this.creditCardList = creditCardList;
    }

    public List<CreditCardModel> getCreditCardList() {
        return creditCardList;
    }

    public long getTrashedDate() {
        return trashedDate;
    }

    public void setTrashedDate(long trashedDate) {
        this.trashedDate = trashedDate;
    }

    public long getFavDate() {
        return favDate;
    }

    public void setFavDate(long favDate) {
        this.favDate = favDate;
    }

    public long getArchiveDate() {
        return archiveDate;
    }

    public void setArchiveDate(long archiveDate) {
        this.archiveDate = archiveDate;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public List<Long> getLabelList() {
        // When the field is null this returns a fresh empty list that is not stored, so adding to
        // it does not change the note; use addLabel for that.
        return labelList == null ? new ArrayList<>() : labelList;
    }

    public void setLabelList(List<Long> labelList) {
        this.labelList = labelList;
    }

    // Appends without a duplicate check, so adding label 7 twice leaves [7, 7].
    public void addLabel(Long labelId) {
        if (this.labelList == null) {
            this.labelList = new ArrayList<>();
        }
        labelList.add(labelId);
    }

    public void removeLabel(Long labelId) {
        if (this.labelList == null) {
            return;
        }
        // Stops after the first match, so removing 3 from [3, 5, 3] leaves [5, 3]. labelId.equals
        // is called on the argument, so a null labelId throws NullPointerException unless the list
        // is empty. Indexing by int i calls remove(int), not remove(Object).
        for (int i = 0; i < labelList.size(); i++) {
            Long currentLabelId = labelList.get(i);
            if (labelId.equals(currentLabelId)) {
                labelList.remove(i);
                break;
            }
        }
    }

    // Returns 1 for a pinned note and 0 otherwise, so sorting by this value in descending order
    // puts pinned notes first.
    public int order() {
        return isPined ? 1 : 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out hasVoices, the trash, favorite and archive dates, and coverPath. Dates, the
        // map and the lists print through their own toString.
        return "NoteEntity{" +
                "id=" + id +
                ", categoryId=" + categoryId +
                ", createdDate='" + createdDate + '\'' +
                ", updatedDate='" + updatedDate + '\'' +
                ", noteContent='" + noteContent + '\'' +
                ", noteTitle='" + noteTitle + '\'' +
                ", color=" + color +
                ", images=" + images +
                ", isPined=" + isPined +
                ", creditCardList=" + creditCardList +
                ", labelList=" + labelList +
                '}';
    }

    // Both ids are final strings set once in the constructor; nothing else in NoteEntity reads or
    // builds this type.
    public static class NoteCategoryJoin {

        public final String categoryId;
        public final String noteId;

        public NoteCategoryJoin(String categoryId, String noteId) {
            this.categoryId = categoryId;
            this.noteId = noteId;
        }
    }
}

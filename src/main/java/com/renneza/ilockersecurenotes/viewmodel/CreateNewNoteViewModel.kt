/*
 * Loads, saves, trashes and favourites notes, finds or creates labels by name, and keeps voice
 * rows in step with their files through the NoteApplication repository. Work wrapped in Single or
 * Completable runs only on subscription; getVoice runs at once on the caller's thread.
 */
package com.renneza.ilockersecurenotes.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.renneza.ilockersecurenotes.DataRepository
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.database.entity.NoteEntity
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import java.util.Date

class CreateNewNoteViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val NOTE_UPDATED = -1L
    }

    private val repository: DataRepository
    private val noteId = MutableLiveData<Long>()

    init {
        repository = (application as NoteApplication).repository
    }

    /**
     * Emits nothing until setNoteId is called; each new id swaps in that note's voice query.
     */
    val voices: LiveData<List<VoiceEntity>> =
        Transformations.switchMap(noteId) { id -> repository.getVoicesByNoteId(id) }

    fun setNoteId(id: Long) {
        noteId.value = id
    }

    fun loadLabels(ids: List<Long>): Single<List<LabelEntity>> {
        return Single.fromCallable {
            repository.getLabelsSync(ids)
        }
    }

    fun loadNote(id: Long): Single<NoteEntity> {
        return Single.fromCallable {
            repository.getNoteByIdSync(id)
        }
    }

    /**
     * Reuses the id of an existing label with this name; only if none exists does it insert one
     * with the given color and return insertLabel's result.
     */
    fun saveCategory(categoryName: String, color: Int): Single<Long> {
        return Single.fromCallable {
            repository.getLabelSync(categoryName)?.id
                ?: repository.insertLabel(LabelEntity(name = categoryName, color = color))
        }
    }

    /**
     * A categoryId of -1 becomes the id of the label named "Misc". New notes return insertNote's
     * result; stored notes are updated and return NOTE_UPDATED (-1), so callers can tell the cases
     * apart.
     */
    fun saveNote(note: NoteEntity): Single<Long> {
        return Single.fromCallable {
            val noteToUpdate = repository.getNoteByIdSync(note.id)
            val label = repository.getLabelSync("Misc")
            if (note.categoryId == -1L) note.categoryId = label.id
            if (noteToUpdate == null) repository.insertNote(note) else {
                repository.updateNote(note)
                NOTE_UPDATED
            }
        }
    }

    fun deleteNote(note: NoteEntity): Completable {
        return Completable.fromAction {
            // Trashing only stamps the time and updates; the row stays stored.
            note.trashedDate = Date().time
            repository.updateNote(note)
        }
    }

    fun saveVoice(voiceEntity: VoiceEntity): Completable =
        Completable.fromCallable {
            // Matches on path: an existing row is updated, otherwise the entity is inserted.
            val voiceToUpdate = repository.getVoiceByPathSync(voiceEntity.path)
            if (voiceToUpdate == null) repository.insertVoice(voiceEntity) else
                repository.updateVoice(voiceEntity)
        }

    fun deleteVoice(path: String): Completable {
        return Completable.fromAction {
            repository.deleteVoice(path)
            File(path).delete()
        }
    }

    fun getVoice(fileName: String): VoiceEntity? {
        return repository.getVoiceByFileNameSync(fileName)

    }

    fun updateNoteFavStatus(note: NoteEntity): Completable {
        return Completable.fromAction {
            val currentDate = Date().time
            // A favDate of 0 marks a non-favourite, so it becomes the current time; any other
            // value resets to 0.
            if (note.favDate == 0L) note.favDate = currentDate else note.favDate = 0L
            repository.updateNote(note)
        }
    }
}

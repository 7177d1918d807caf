/*
 * Backs label management with a live label list plus insert, update and delete, each wrapped in a
 * Completable so repository work runs only when subscribed.
 */
package com.renneza.ilockersecurenotes.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import io.reactivex.Completable

class LabelsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Although lazy, this is resolved during construction because the labels initializer reads it
     * immediately.
     */
    private val repository by lazy {(app as NoteApplication).getRepository()}
    val labels: LiveData<List<LabelEntity>> = repository.getLabels()

    fun insertLabel(labelEntity: LabelEntity): Completable {
        return Completable.fromAction { repository.insertLabel(labelEntity) }
    }

    fun updateLabel(labelEntity: LabelEntity): Completable {
        return Completable.fromAction { repository.updateLabel(labelEntity) }
    }

    fun deleteLabel(labelEntity: LabelEntity): Completable {
        return Completable.fromAction {
            // The notes that carry the label drop its id, so no note keeps an id whose label is gone
            // (or that a later label reuses).
            val notes = getApplication<NoteApplication>().getDatabase().noteDao().loadAllNotesSync()
                .filter { it.labelList.contains(labelEntity.id) }
            notes.forEach { it.removeLabel(labelEntity.id) }
            // With no matching notes this passes an empty vararg array.
            repository.updateNotes(*notes.toTypedArray())
            // Runs only after the note update returns; if that throws, the Completable errors and
            // the label is kept.
            repository.deleteLabel(labelEntity)
        }
    }
}

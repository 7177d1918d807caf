/*
 * Gives a label picker the repository's live label list, fetched once at construction, and a way
 * to add a label.
 */
package com.renneza.ilockersecurenotes.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.renneza.ilockersecurenotes.DataRepository
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import io.reactivex.Single

class LabelChooseViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DataRepository
    val labels: LiveData<List<LabelEntity>>

    init {
        repository = (app as NoteApplication).getRepository()
        labels = repository.getLabels()
    }

    fun insertLabel(labelEntity: LabelEntity): Single<Long> {
        // fromCallable runs the insert only on subscription, emits the returned Long, and turns a
        // thrown exception into onError.
        return Single.fromCallable{ repository.insertLabel(labelEntity) }
    }
}

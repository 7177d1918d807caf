/*
 * Exposes encrypted folders from the shared repository, keyed by the currently selected folder id.
 * Assigning folderId pushes the id into one LiveData that both folderEntity and childrenFolder
 * switch onto, so each re-queries the repository for that folder and its direct children whenever
 * the id changes. The write and bulk-read methods return the repository's Single or Completable
 * unchanged, leaving subscription to the caller.
 */
package com.renneza.ilockersecurenotes.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.renneza.ilockersecurenotes.DataRepository
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import io.reactivex.Completable
import io.reactivex.Single

class FileListViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: DataRepository = (application as NoteApplication).getRepository()
    private val folderIdData: MutableLiveData<Long> = MutableLiveData()
    /**
     * switchMap drops the previous query's source when a new id arrives, so observers see only
     * data for the latest id, and nothing is emitted until folderId is first set.
     */
    val folderEntity: LiveData<EncryptedFolder> = Transformations.switchMap(folderIdData) { id -> repository.getEncryptedFolderById(id) }
    val childrenFolder: LiveData<List<EncryptedFolder>> = Transformations.switchMap(folderIdData) { id -> repository.getEncryptedFolderByParentId(id) }

    var folderId: Long?
        get() = folderIdData.value
        set(id) {
            // Goes through LiveData.setValue, so the setter must be called on the main thread.
            folderIdData.value = id
        }

    fun getAllFolder(): Single<List<EncryptedFolder>> {
        return repository.getEncryptedFolderAll()
    }

    fun createFolder(folder: EncryptedFolder): Completable {
        return repository.insertFolder(folder)
    }

    fun updateFolder(folder: EncryptedFolder): Completable {
        return repository.updateFolder(folder)
    }

    fun deleteFolder(id: Long): Completable {
        return repository.deleteFolder(id)
    }

    fun deleteFolderByParentId(parentId: Long): Completable {
        return repository.deleteFolderByParentId(parentId)
    }
}

/*
 * Lists installed apps that have a launcher activity and adds, removes and observes per-package
 * lock rows in the repository taken from NoteApplication.
 */
package com.renneza.ilockersecurenotes.viewmodel

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.DataRepository
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity
import io.reactivex.Completable
import io.reactivex.Single

class AppListViewModel(val app: Application) : AndroidViewModel(app) {
    private val repository: DataRepository

    init {
        // The cast requires the app's Application to be NoteApplication; any other type throws at
        // construction.
        repository = (app as NoteApplication).repository
    }

    fun listAllApps(): Single<List<ResolveInfo>> {
        // The package manager query runs on the subscribing scheduler, not when this method is
        // called.
        return Single.fromCallable {
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            app.packageManager.queryIntentActivities(intent, 0)
        }
    }

    fun insertAppLock(appPackageName: String): Completable {
        return repository.insertAppLockEntity(AppLockEntity(appPackageName, 0))
    }

    fun removeAppLockEntity(appPackageName: String): Completable {
        return repository.removeAppLockEntity(AppLockEntity(appPackageName, 0))
    }

    fun getAppLockListAsync(): LiveData<MutableList<AppLockEntity>> {
        return repository.appLockListAsync
    }
}

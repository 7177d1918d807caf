/*
 * Room queries on the app_lock table: an observed list of all locks, a lookup by package name,
 * insert-or-replace, and deletes of one row or all rows.
 */
package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity

@Dao
interface AppLockDao {

    /**
     * Room re-runs the query and pushes a new list whenever app_lock changes.
     */
    @Query("SELECT * FROM app_lock")
    fun getAppLockListAsync(): LiveData<MutableList<AppLockEntity>>

    /**
     * Blocking lookup that runs on the caller's thread.
     */
    @Query("SELECT * FROM app_lock WHERE appPackageName = :appPackageName")
    fun getAppLockByAppPackageName(appPackageName: String): AppLockEntity

    /**
     * An already locked package has its row replaced, which is how a new lastLockedTime is stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppLock(entity: AppLockEntity)

    @Delete
    fun removeAppLock(entity: AppLockEntity)

    @Query("DELETE FROM app_lock")
    fun deleteAllAppLocks()
}

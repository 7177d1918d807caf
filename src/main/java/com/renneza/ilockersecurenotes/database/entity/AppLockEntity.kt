package com.renneza.ilockersecurenotes.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_lock")
data class AppLockEntity(
    @PrimaryKey val appPackageName: String,
    val lastLockedTime: Long
) {
    // Two locks are the same when they refer to the same package.
    override fun equals(other: Any?): Boolean {
        if (other is AppLockEntity) {
            return appPackageName == other.appPackageName
        }

        return super.equals(other)
    }

    /**
     * Hashes only the package name to agree with equals; lastLockedTime is ignored.
     */
    override fun hashCode(): Int = appPackageName.hashCode()
}

/*
 * Room DAO that gives all category rows as LiveData, which Room emits again whenever the category
 * table changes.
 */
package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.renneza.ilockersecurenotes.database.entity.CategoryEntity

@Dao
interface CategoryDao {

    @Query("SELECT * FROM category")
    fun loadAllCategories(): LiveData<List<CategoryEntity>>
}

/*
 * Room access to the label table. Lookups go by id, id list, name and LIKE pattern, in blocking or
 * LiveData form, alongside insert, update and delete. Customized labels, those with
 * label_customized = 1, can be wiped in one call while the others stay.
 */
package com.renneza.ilockersecurenotes.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renneza.ilockersecurenotes.database.entity.LabelEntity

@Dao
interface LabelDao {

    @Query("SELECT * FROM label WHERE label_id = :id")
    fun getLabelByIdSync(id: Long): LabelEntity

    @Query("SELECT * FROM label WHERE label_id in(:ids)")
    fun getLabelByListIdsSync(ids: List<Long>): MutableList<LabelEntity>

    @Query("SELECT * FROM label WHERE label_id = :id")
    fun getLabelById(id: Long): LiveData<LabelEntity>

    @Query("SELECT * FROM label")
    fun getLabelListAsync(): LiveData<MutableList<LabelEntity>>

    @Query("SELECT * FROM label")
    fun getLabelListSync(): MutableList<LabelEntity>

    @Query("SELECT * FROM label WHERE label_name = :name")
    fun getLabelsByNameSync(name: String): LabelEntity

    /**
     * The caller supplies any % wildcards, because the query string is matched exactly as given.
     */
    @Query("SELECT * FROM label WHERE label_name like  :query")
    fun getLabelsByQuery(query: String): LiveData<MutableList<LabelEntity>>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateLabel(entity: LabelEntity)

    /**
     * This plain insert aborts with an exception on a duplicate id, and the returned Long is the
     * new row id.
     */
    @Insert
    fun insertLabel(entity: LabelEntity): Long

    /**
     * A restored label whose id already exists (the seeded "Misc" one) keeps the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(entities: List<LabelEntity>)

    @Delete
    fun removeLabel(entity: LabelEntity)

    /**
     * Has the same effect as removeLabel, since both delete by primary key.
     */
    @Delete
    fun deleteLabel(entity: LabelEntity)

    @Query("DELETE FROM label where label_customized = 1")
    fun deleteCustomizedLabels()
}

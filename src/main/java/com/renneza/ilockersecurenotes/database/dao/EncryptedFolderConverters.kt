package com.renneza.ilockersecurenotes.database.dao

import androidx.room.TypeConverter
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.renneza.ilockersecurenotes.Constants
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile

/**
 * Room converters that store a folder's file list as one JSON string column. The files' dates
 * are written in Constants.DATE_FORMAT, which does not depend on the locale. The folder's own
 * date goes through DBTypeConverters.
 */
object EncryptedFolderConverters {
    private val gson = GsonBuilder().setDateFormat(Constants.DATE_FORMAT).create()

    private val type = object : TypeToken<ArrayList<EncryptedFile>>() {}.type

    @TypeConverter
    @JvmStatic
    fun fromEncryptedFileList(files: ArrayList<EncryptedFile>?): String? {
        return files?.let { gson.toJson(it, type) }
    }

    @TypeConverter
    @JvmStatic
    fun toEncryptedFileList(value: String?): ArrayList<EncryptedFile>? {
        return value?.let { gson.fromJson<ArrayList<EncryptedFile>>(it, type) }
    }
}

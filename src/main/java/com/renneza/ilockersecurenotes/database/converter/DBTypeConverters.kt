package com.renneza.ilockersecurenotes.database.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renneza.ilockersecurenotes.Constants
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Room converters for the notes columns. Dates are stored as Constants.DATE_FORMAT strings (down
 * to milliseconds), and the image map and label id list as JSON. Null stays null both ways.
 */
object DBTypeConverters {
    private val gson = Gson()

    @TypeConverter
    @JvmStatic
    fun dateToTimestamp(date: Date?): String? {
        return date?.let { SimpleDateFormat(Constants.DATE_FORMAT, Locale.US).format(it) }
    }

    @TypeConverter
    @JvmStatic
    fun fromTimestamp(value: String?): Date? {
        return value?.let { SimpleDateFormat(Constants.DATE_FORMAT, Locale.US).parse(it) }
    }

    /**
     * The date keys are written as timestamps, so they read back exactly.
     */
    @TypeConverter
    @JvmStatic
    fun fromMap(images: Map<Date, String>?): String? {
        return images?.let { map ->
            gson.toJson(map.mapKeys { dateToTimestamp(it.key) }, object : TypeToken<Map<String, String>>() {}.type)
        }
    }

    /**
     * Returns a HashMap, so entries can be added to a loaded note's images.
     */
    @TypeConverter
    @JvmStatic
    fun fromString(value: String?): Map<Date, String>? {
        return value?.let {
            val map: Map<String, String> = gson.fromJson(it, object : TypeToken<Map<String, String>>() {}.type)
            HashMap<Date, String>().apply { map.forEach { (key, path) -> put(fromTimestamp(key)!!, path) } }
        }
    }

    @TypeConverter
    @JvmStatic
    fun fromListIdToString(ids: List<Long>?): String? {
        return ids?.let { gson.toJson(it, object : TypeToken<List<Long>>() {}.type) }
    }

    /**
     * Returns an ArrayList, so ids can be added to a loaded note's labels.
     */
    @TypeConverter
    @JvmStatic
    fun fromStringToListId(value: String?): List<Long>? {
        return value?.let { gson.fromJson<ArrayList<Long>>(it, object : TypeToken<ArrayList<Long>>() {}.type) }
    }
}

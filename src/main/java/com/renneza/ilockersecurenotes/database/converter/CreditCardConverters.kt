/*
 * Lets Room store a list of CreditCardModel in one text column as a JSON array and read it back.
 * Writing uses plain Gson, while reading registers a hand-written deserializer that reads each
 * field as a string. Both directions treat null as an empty list, so a null list is stored as "[]"
 * and a null column reads as an empty list.
 */
package com.renneza.ilockersecurenotes.database.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.renneza.ilockersecurenotes.database.entity.CreditCardModel
import java.lang.reflect.Type

object CreditCardConverters {
    @TypeConverter
    @JvmStatic
    fun fromListCreditCardToString(creditCardModels: List<CreditCardModel>?): String {
        val gson = Gson()
        // The TypeToken carries the element type past erasure, so Gson writes each element as a
        // CreditCardModel.
        val type = object : TypeToken<List<CreditCardModel?>?>() {}.type
        return if (creditCardModels == null) {
            gson.toJson(listOf<CreditCardModel>(), type)
        } else{
            gson.toJson(creditCardModels, type)
        }
    }

    @TypeConverter
    @JvmStatic
    fun fromStringToListCreditCard(creditCards: String?): List<CreditCardModel> {
        if (creditCards == null) {
            return emptyList()
        }

        val gsonBuilder = GsonBuilder()
        // Registered below for CreditCardModel, so Gson calls it once for each array element.
        val deserializer = object : JsonDeserializer<CreditCardModel> {
            override fun deserialize(
                json: JsonElement?,
                typeOfT: Type?,
                context: JsonDeserializationContext?
            ): CreditCardModel {
                val jsonObject = json?.asJsonObject

                val id = jsonObject?.get("id")?.asString
                val createdDate = jsonObject?.get("createdDate")?.asString
                val number = jsonObject?.get("number")?.asString
                val name = jsonObject?.get("name")?.asString
                val expire = jsonObject?.get("expire")?.asString
                val cvv = jsonObject?.get("cvv")?.asString
                // An object without a backgroundColor key gets an empty string, so this is the
                // only field allowed to be absent.
                val backgroundColor =
                    if (jsonObject?.has("backgroundColor") == true) jsonObject.get("backgroundColor")?.asString else ""

                // A missing id, createdDate, number, name, expire or cvv key makes its !! throw,
                // so one incomplete entry fails the whole read.
                return CreditCardModel(
                    id!!,
                    createdDate!!,
                    number!!,
                    name!!,
                    expire!!,
                    cvv!!,
                    backgroundColor!!
                )
            }
        }

        gsonBuilder.registerTypeAdapter(
            CreditCardModel::class.java,
            deserializer
        )

        return gsonBuilder.create().fromJson<List<CreditCardModel>>(
            creditCards,
            object : TypeToken<List<CreditCardModel?>?>() {}.type)
    }
}

package com.calbeza.gen6.data

import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Reads back the A–Z menu's saved classifications: the use counts behind the popular list
 * (written by UserPreferences.putIntMap as Gson JSON) and the favourites in the order they were
 * favourited (written by UserPreferences.putStringList as the list's toString, "[a, b]").
 */
object ClassificationPreferences {

    /**
     * Counts by classification id; empty when nothing is stored or the stored text is not a JSON
     * map.
     */
    fun loadPopularClassifications(): MutableMap<String, Int> {
        val stored = UserPreferences.getStringPref(StringPreferenceKey.FREQUENTLY_VISITED) ?: return LinkedHashMap()
        return try {
            Gson().fromJson<Map<String, Int>>(stored, FrequentClassificationsType().type)?.let { LinkedHashMap(it) } ?: LinkedHashMap()
        } catch (e: JsonSyntaxException) {
            LinkedHashMap()
        }
    }

    /**
     * "[a, b]" gives [a, b]; "[]" or nothing stored gives an empty list.
     */
    fun loadFavouriteClassifications(): ArrayList<String> {
        val stored = UserPreferences.getStringPref(StringPreferenceKey.FAVORITED_CLASSIFICATIONS) ?: return ArrayList()
        val body = stored.removePrefix("[").removeSuffix("]")
        if (body.isBlank()) return ArrayList()
        return ArrayList(body.split(", "))
    }
}

package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Receives NativeEvent.SortOrderChanged from a web view: one SortOrderMessage, or an array of them,
 * as JSON. Each is stored in SortOrderRegistry under its classification, replacing the earlier one.
 */
class SortOrderChangedHandler : JsMessageReceiver {
    override fun postMessage(message: String) {
        try {
            val messages = if (message.trimStart().startsWith("[")) {
                Gson().fromJson(message, Array<SortOrderMessage>::class.java)?.toList() ?: emptyList()
            } else {
                listOfNotNull(Gson().fromJson(message, SortOrderMessage::class.java))
            }
            messages.forEach { SortOrderRegistry.sortOrderMessages[it.classification] = it }
        } catch (e: JsonParseException) {
            ErrorReporter.trace("Failed to decode SortOrderMessage - $e", message)
        }
    }
}

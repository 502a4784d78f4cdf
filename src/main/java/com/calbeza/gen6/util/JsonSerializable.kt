/*
 * Gives implementers a toJson that serializes them with a fresh Gson per call.
 */
package com.calbeza.gen6.util

import com.google.gson.Gson

interface JsonSerializable {

    fun toJson() : String {
        return Gson().toJson(this)
    }

}

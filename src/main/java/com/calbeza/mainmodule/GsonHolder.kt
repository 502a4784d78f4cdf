/*
 * Holds one Gson instance for the whole module to share.
 */
package com.calbeza.mainmodule

import com.google.gson.Gson

object GsonHolder {
    val gson = Gson()
}

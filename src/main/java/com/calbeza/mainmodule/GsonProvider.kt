/*
 * Holds the single shared Gson instance that the push bridge uses to decode messages.
 */
package com.calbeza.mainmodule

import com.google.gson.Gson

val gson = Gson()

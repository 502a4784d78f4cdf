/*
 * JSON payload pairing a favourite type string with its list of favourite entries.
 */
package com.calbeza.favouriteslib

import com.calbeza.gen6.data.Marker

@Marker
data class FavouritesData(val type: String, val faves: ArrayList<String>)

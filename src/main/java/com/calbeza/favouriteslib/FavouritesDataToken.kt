/*
 * Captures the FavouritesData type for Gson's fromJson when decoding web view messages.
 */
package com.calbeza.favouriteslib

import com.google.gson.reflect.TypeToken

class FavouritesDataToken : TypeToken<FavouritesData>()

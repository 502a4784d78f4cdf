/*
 * Supplies the Type that Gson deserializes stored GeoComplyPreferences JSON into.
 */
package com.calbeza.geocomplymodule.utils

import com.google.gson.reflect.TypeToken

class GeoComplyPreferencesToken : TypeToken<GeoComplyUtils.GeoComplyPreferences>() {}

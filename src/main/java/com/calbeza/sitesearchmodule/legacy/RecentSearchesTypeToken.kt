/*
 * Gives Gson the SiteSearchPreferences type for parsing stored preference JSON.
 */
package com.calbeza.sitesearchmodule.legacy

import com.calbeza.sitesearchmodule.SiteSearchPreferences
import com.google.gson.reflect.TypeToken

class RecentSearchesTypeToken : TypeToken<SiteSearchPreferences>()

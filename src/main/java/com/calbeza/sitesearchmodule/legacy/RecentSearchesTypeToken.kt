package com.calbeza.sitesearchmodule.legacy

import com.calbeza.sitesearchmodule.SiteSearchPreferences

/**
 * RecentSearchesView passes this to Gson when parsing stored SiteSearchPreferences.
 */
class RecentSearchesTypeToken : q5.a_2<SiteSearchPreferences>()

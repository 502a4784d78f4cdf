package com.calbeza.lateralswitcher

import com.calbeza.applicationpreferences.HintPreferences

/**
 * Gson type of HintPreferences.
 */
class HintPreferencesTypeToken : com.google.gson.reflect.TypeToken<HintPreferences>()

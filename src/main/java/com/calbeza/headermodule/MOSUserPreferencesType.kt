package com.calbeza.headermodule

import com.calbeza.applicationpreferences.MOSUserPreferences
import com.google.gson.reflect.TypeToken

/**
 * Its type is passed to Gson as the target type for MOSUserPreferences JSON.
 */
class MOSUserPreferencesType : TypeToken<MOSUserPreferences>()

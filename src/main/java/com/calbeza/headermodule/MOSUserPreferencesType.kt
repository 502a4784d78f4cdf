package com.calbeza.headermodule

import com.calbeza.applicationpreferences.MOSUserPreferences

/**
 * Its b is passed to Gson as the target type for MOSUserPreferences JSON.
 */
class MOSUserPreferencesType : q5.a_2<MOSUserPreferences>()

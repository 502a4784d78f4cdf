package com.calbeza.lateralswitcher

import com.calbeza.applicationpreferences.HintPreferences

/**
 * Its b value is what showHint passes to Gson to parse HintPreferences.
 */
class HintPreferencesTypeToken : q5.a_2<HintPreferences>()

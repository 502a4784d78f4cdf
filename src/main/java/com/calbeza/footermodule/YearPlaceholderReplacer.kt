package com.calbeza.footermodule

import com.calbeza.gen6.data.DataRegistry
import java.util.Calendar
import java.util.Date

// Replaces every "~" in the text with the current year.
internal val YearPlaceholderReplacer: (String) -> String = { text ->
    val date = DataRegistry.util.serverTime ?: Date()
    val cal = Calendar.getInstance().apply { setTime(date) }
    text.replace("~", cal[Calendar.YEAR].toString())
}

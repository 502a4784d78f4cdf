package com.calbeza.membersmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

/**
 * Text formats of the small badge labels (the "live" badge): bold white text centred on the
 * badge's own fill.
 */
internal object LabelFormats {
    val textFormat: TextStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.white, Gravity.Center) }
}

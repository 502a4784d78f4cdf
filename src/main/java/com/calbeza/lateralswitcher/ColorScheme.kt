/*
 * Builds a four-colour palette from one base colour. Accent and background depend on whether
 * match-live is available, while border and highlight always come from the base.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.ui.ArgbColor

class ColorScheme(val base: ArgbColor, matchLiveAvailable: Boolean) {
    var highlight: ArgbColor
    var background: ArgbColor
    var border: ArgbColor
    var accent: ArgbColor

    init {
        if(matchLiveAvailable) {
            accent = base.adjustColor(1.25f, 1.13f)
            background = base.darkColor()
        } else {
            accent = base.adjustColor(6.5f, 1.3f)
            background = base
        }

        border = base.mediumColor()
        highlight = base.adjustColor(1f, 1.3f)
    }
}

/*
 * Holds shared text styles for the logout modal and two lookup tables that turn string type codes
 * into LogoutModal classes to build. The styles differ only in typeface, size and colour, and all
 * are centred.
 */
package com.calbeza.loginmodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import app.theme.ThemeColors
import kotlin.reflect.KClass

object LogoutModalStyles {
    /**
     * Each style is built lazily on first read, so the ThemeColors values are taken at that moment
     * and reused afterwards.
     */
    val smallTextStyle: TextStyle by lazy {
        TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 14f,
            color = ThemeColors.shale,
            alignment = Gravity.Center,
            lineBreakMode = TextTruncation.WrapWord,
            lineSpacing = 3F,
        )
    }

    val boldTextStyle: TextStyle by lazy {
        TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 15f,
            color = ThemeColors.smoke,
            alignment = Gravity.Center,
        )
    }

    val regularTextStyle: TextStyle by lazy {
        TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 15f,
            color = ThemeColors.obsidian,
            alignment = Gravity.Center,
        )
    }

    /**
     * Maps a string type code to an item class. A code outside the keys, such as "4", gets null
     * from get. The same codes in baseElementsMap select different classes, so the right map must
     * be used.
     */
    internal val customItemsMap: Map<String, KClass<out LogoutModal.BaseModalItem>> =
        mapOf(
            "1" to LogoutModal.SimpleListPanel::class,
            "2" to LogoutModal.ListPanel::class,
            "3" to LogoutModal.WebViewPanel::class,
        )

    internal val baseElementsMap: Map<String, KClass<out StemView>> =
        mapOf(
            "1" to LogoutModal.ContainerPanel::class,
            "2" to LogoutModal.TextLabel::class,
            "3" to LogoutModal.DelegateButton::class,
        )
}

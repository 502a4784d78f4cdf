/*
 * Holds the app-wide table from page-type strings to the view classes that render them. Also
 * offers helpers for building text styles from string attributes and for checking whether a
 * package is installed. The table is built once and exposed unchanged through registry.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ViewFactoryRegistry

object PageTypeRegistry {
    /**
     * Maps page type string identifiers (eg: "1", "2") to the view class that renders that page type.
     */
    private val pageTypes = ViewFactoryRegistry().apply {
        register("1", WelcomeScreenView::class)
        register("2", PaddedLayoutView::class)
        register("3", StartupBannerView::class)
        register("4", StemTextView2::class)
        register("5", SpacedLayoutView::class)
        register("6", StartupWelcomeView::class)
        register("7", WelcomeScreen::class)
        register("8", StartupTextView::class)
        register("9", StartupCaptionView::class)
        register("10", StemBannerView::class)
        register("11", StemTextView::class)
        register("12", WelcomeScreenView2::class)
        register("13", StartupSubtitleView::class)
        register("14", StartupSpacerView::class)
        register("15", HomeBannerView::class)
        register("16", StemRowView::class)
        register("17", HeaderView::class)
    }

    /**
     * Builds a [TextStyle] from the size, bold flag, hex colour and alignment strings,
     * falling back to a default style when the size can't be parsed.
     */
    private fun createTextStyle(
        stringSize: String,
        boldFlag: String,
        stringColor: String,
        textAlignment: String
    ): TextStyle {
        // size is null if the size string can't be parsed
        val size = stringSize.toFloatOrNull() ?: return TextStyle(
            Typeface.DEFAULT,
            11f,
            ThemeColors.mist,
            Gravity.Center,
            TextTruncation.WrapWord,
            3f
        )

        // Alignment "1" is left and "2" is right; anything else, including an empty string,
        // centres the text.
        val gravity = when (textAlignment) {
            "1" -> Gravity.Left
            "2" -> Gravity.Right
            else -> Gravity.Center
        }

        // Only the exact flag "1" selects bold; the two branches differ in typeface alone.
        return if (boldFlag == "1") {
            // The colour is parsed as hex into a Long and then cut to its low 32 bits, so
            // "FF336699" becomes opaque ARGB 0xFF336699. Unlike the size, it has no fallback: a
            // non-hex string makes toLong throw NumberFormatException.
            TextStyle(
                Typeface.DEFAULT_BOLD,
                size,
                ArgbColor(stringColor.toLong(16).toInt()),
                gravity,
                TextTruncation.WrapWord,
                3f
            )
        } else {
            TextStyle(
                Typeface.DEFAULT,
                size,
                ArgbColor(stringColor.toLong(16).toInt()),
                gravity,
                TextTruncation.WrapWord,
                3f
            )
        }
    }

    /**
     * Returns the [TextStyle] for the given text attributes.
     */
    fun textStyleOf(
        stringSize: String,
        boldFlag: String,
        stringColor: String,
        textAlignment: String
    ): TextStyle {
        // Delegates straight to createTextStyle. An unparsable size such as "" or "abc" yields the
        // default 11-unit centred mist style and ignores the other arguments.
        return createTextStyle(stringSize, boldFlag, stringColor, textAlignment)
    }


    /**
     * Asks PackageManager for the package's info with no flags; a NameNotFoundException means the
     * package is absent, so the result is false.
     */
    fun isPackageInstalled(context: Context, packageID: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageID, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Each read returns the same registry instance built above.
     */
    val registry: ViewFactoryRegistry get() = pageTypes
}

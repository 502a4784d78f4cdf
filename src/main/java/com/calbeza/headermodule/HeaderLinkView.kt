/*
 * Shows the stem's text attribute as a small link sized to its text, and navigates on tap. A tap
 * uses the stem's link URL when present; otherwise it builds one from the configured domain, with
 * the subdomain put in place of www and the path appended. If either the subdomain or the path is
 * missing, nothing happens.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.TextFormat

class HeaderLinkView(context: Context) : StemAttributeView(context) {

    override fun createChildren() {
        moduleName = com.calbeza.gen6.util.ModuleName.HeaderModule
        stemAttributeName = HashedValue.text
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true

        textFormat = TextFormat(Typeface.DEFAULT, 10f, ThemeColors.smoke, Gravity.Natural)

        tapHandler = {
            val attributes = stem?.data
            if (attributes != null) {
                val route = HashedValue.linkUrl(attributes)
                if (route != null) {
                    Navigator.navigateTo(route)
                } else {
                    val usUrl = attributes.getString(HashedValue.subdomainKey())
                    if (usUrl != null) {
                        val testUrl = attributes.getString(HashedValue.pathKey())
                        if (testUrl != null) {
                            // The replace call swaps every occurrence of www in the
                            // host-with-scheme string, matching case, and the path is appended
                            // with no separator added.
                            val url: String = DataRegistry.config.domain.toHostWithScheme().replace("www", usUrl, false) + testUrl
                            Navigator.navigateTo(url)
                        }
                    }
                }
            }
        }
        // Runs only after the module, attribute, sizing, text format and tap handler have been
        // assigned above.
        super.createChildren()
    }
}

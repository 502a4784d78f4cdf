/*
 * Builds a tap action that resolves a link item's primary link through HashedValue.linkValue and
 * navigates to it. It follows the same steps as OpenLinkAction, but reads the primary link and
 * suffix keys. Nothing happens without a stem or a link.
 */
package com.calbeza.footermodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import java.net.URLDecoder

// Absolute links are opened decoded; relative ones replace the "www" part of the configured host.
internal fun OpenUrlAction(item: FooterModule.LinkItem): () -> Unit = {
    val stem = item.stem
    if (stem != null) {
        val link = HashedValue.linkValue(stem.data)

        if (link != null) {
            // Any value starting with "http", including "https", is treated as absolute.
            if (link.startsWith("http")) {
                val navigateTo = URLDecoder.decode(link, "UTF-8")
                Navigator.instance.navigateTo(navigateTo)
            } else {
                // The suffix is optional; without it the rewritten host alone is opened.
                val suffix = stem.data.getString(HashedValue.getLinkSuffixKey())

                if (suffix != null) {
                    // For the link "help", every "www" in the configured host becomes "help", and
                    // the suffix is then appended.
                    Navigator.instance.navigateTo(
                        DataRegistry.config.domain.toHostWithScheme().replace("www", link) + suffix
                    )
                } else {
                    val navigateTo = DataRegistry.config.domain.toHostWithScheme().replace("www", link)
                    Navigator.instance.navigateTo(navigateTo)
                }
            }
        }
    }
}

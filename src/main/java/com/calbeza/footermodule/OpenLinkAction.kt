/*
 * Builds a tap action for a link item that reads the alternate link from the item's stem data and
 * passes the resulting URL to the shared Navigator. Nothing happens when the item has no stem or
 * no alternate link.
 */
package com.calbeza.footermodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import java.net.URLDecoder

// Absolute links are opened decoded; relative ones replace the "www" part of the configured host.
internal fun OpenLinkAction(item: FooterModule.LinkItem): () -> Unit = {
    val stem = item.stem
    if (stem != null) {
        val link = stem.data.getString(HashedValue.getAltLinkKey())

        if (link != null) {
            // Any value starting with "http" counts as absolute, so "https" links take this branch
            // as well.
            if (link.startsWith("http")) {
                // Percent-escapes are decoded as UTF-8, and "+" becomes a space.
                val navigateTo = URLDecoder.decode(link, "UTF-8")
                Navigator.instance.navigateTo(navigateTo)
            } else {
                val suffix = stem.data.getString(HashedValue.getAltLinkSuffixKey())

                if (suffix != null) {
                    // For the link "help", the "www" in the configured host becomes "help" and the
                    // suffix is then appended. replace swaps every "www", and a host without one
                    // is left unchanged.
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

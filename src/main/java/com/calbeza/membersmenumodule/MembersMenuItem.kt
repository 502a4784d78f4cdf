/*
 * A menu button that acts only on taps that pass isTap(). On such a tap it first runs the
 * secondary action of the shared MenuStateHolder state. After a 0.3 delay it navigates to a URL
 * built from its stem's host and label attributes.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after

class MembersMenuItem(context: Context): MembersMenuButton(context) {

    override var tapHandler: ((TapEvent) -> Unit)? = {
        if (isTap()) {
            MenuStateHolder.state?.onSecondaryAction()
            after(.3f) {
                val url = buildUrl()
                // An empty string means there was no stem or a missing host or label value, so no
                // navigation happens.
                if (url.isNotEmpty()) {
                    Navigator.instance.navigateTo(url)
                }
            }
        }
    }

    // Swaps the "www" part of the base URL for the stem's subdomain and appends its page.
    private fun buildUrl(): String {
        // The URL stays empty unless the stem exists and both attributes are non-null.
        var url = ""
        stem?.let {
            val baseUrl = DataRegistry.config.domain.toHostWithScheme()
            val subDomain = it.data.getString(HashedValue.hostKey)
            val page = it.data.getString(HashedValue.labelKey)
            if (page != null && subDomain != null) {
                val formattedUrl = baseUrl.replace("www", subDomain)
                url = formattedUrl + (it.data.getString(HashedValue.labelKey) ?: "")
            }
        }
        return url
    }
}

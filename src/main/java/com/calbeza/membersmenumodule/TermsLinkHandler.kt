package com.calbeza.membersmenumodule

import com.calbeza.gen6.navigation.Navigator

/**
 * Opens an offer's terms link through the app's navigator; an empty link opens nothing.
 */
object TermsLinkHandler {

    fun open(url: String) {
        if (url.isNotEmpty()) {
            Navigator.instance.navigateTo(url)
        }
    }
}

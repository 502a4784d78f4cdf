package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.cardstack.CardStack
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.mainmodule.tabs.Resizable

/**
 * The in-play tab: a card stack whose web view shows the in-play overview page (IP#B1). In-play
 * page data opens in it; any other page data is handed to the navigator.
 */
class OverviewCard(context: Context) : CardStack(context), PageListener, Resizable {

    override fun createChildren() {
        super.createChildren()
        webView.loadHash("IP#B1")
    }

    override fun loadPageData(pageData: String) {
        if (pageData.contains("/IP/")) {
            webView.loadHash(pageData.trim('/').replace("/", "#"))
        } else Navigator.navigateTo(
            pageData
                .replace("#", "")
                .replace("/", "#")
        )
    }

    /** Tapping the selected tab again closes the top card. */
    override fun dismiss() {
        scheduleTopCardDismiss()
    }

    override fun onResize(newHeight: Float) {
    }
}

package com.calbeza.sportsbook

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkParserTest {

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun notificationLinkAndAppHostLinkAreRouted() {
        val fromNotification = Intent().putExtra("link", "/#/IP/B1/")
        assertEquals(RouteResult(LaunchType.NOTIFICATION, "/#/IP/B1/"), DeepLinkParser.parse(fromNotification, false))

        val https = "https://www.northwind.example.com/sb/#/AS/B1/"
        assertEquals(RouteResult(LaunchType.DEEPLINK, https), DeepLinkParser.parse(view(https), false))
    }

    @Test
    fun unknownOrEmptyLinksFallBack() {
        assertEquals(RouteResult(LaunchType.NORMAL), DeepLinkParser.parse(Intent(), false))

        // another subdomain of the app's host is not the app's host
        val other = "https://m.northwind.example.com/sb/#/AS/"
        assertEquals(RouteResult(LaunchType.NORMAL_LINK, other), DeepLinkParser.parse(view(other), false))

        val instantBet = "https://www.northwind.example.com/offers?instantbet=1"
        assertEquals(RouteResult(LaunchType.INSTANT_BET, instantBet), DeepLinkParser.parse(view(instantBet), false))
    }
}

/*
 * Helpers that turn java.net cookies into WebView cookie strings, pick the domain a cookie should
 * be set on, and copy a java.net CookieStore into the WebView cookie jar. getCookieDomain makes
 * that choice: the host itself for localhost-style hosts, otherwise a dotted suffix from
 * getBaseDomain; copyForDomain, domainOf and syncToWebView all build on it. toSetCookieString
 * writes no domain attribute, so the URL handed to setCookie decides the domain.
 */
package com.calbeza.gen6.cookies

import android.os.Build
import android.webkit.CookieManager
import com.calbeza.gen6.data.DataRegistry
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * A leading dot takes the target's cookie domain, a www host takes the target host, any other
 * domain has its base suffix swapped for the target's; a null lookup yields null.
 */
fun HttpCookie.copyForDomain(toDomain: URL): HttpCookie? { //returns a copy of the cookie moved onto the given domain
    val newDomain =
        if (domain.first() == '.') cookieDomainOf(toDomain)
        else if (domain.contains("www")) toDomain.host
        else getBaseDomain(domain)?.let { oldBase ->
            cookieDomainOf(toDomain)?.let { newBase ->
                domain.replace(oldBase, newBase)
            }
        }

    return if (newDomain == null) null else (clone() as HttpCookie).also { newCookie ->
        newCookie.domain = newDomain
    }
}

/**
 * Builds the suffix from the last label leftwards, each with a leading dot, stopping after the
 * first label that holds a digit: "a.b2.example.com" gives ".b2.example.com", and "example.com"
 * gives ".example.com".
 */
fun getBaseDomain(domain: String): String? {
    var baseDomain = ""

    for (part in domain.split(".").asReversed()) {
        baseDomain = ".$part$baseDomain"
        if (part.any { it.isDigit() })
            break
    }

    return if(baseDomain.isEmpty()) null else baseDomain
}

/**
 * Hosts containing "localhost" or "192" are used unchanged; every other host goes through
 * getBaseDomain.
 */
fun getCookieDomain(domain: URL): String? {
    val host = domain.host ?: domain.toString()

    return if(host.contains("localhost") || host.contains("192")) domain.host ?: domain.toString()
    else getBaseDomain(domain.host ?: domain.toString())
}

fun CookieStore.syncToWebView() {
    val webView = CookieManager.getInstance()
    webView.removeAllCookies(null)
    webView.flush()

    val baseDomain = getCookieDomain(DataRegistry.config.domain) ?: return


    for (cookie in cookies) {
        // Cookies of the base domain, except members hosts, are mirrored onto localhost
        if (!cookie.domain.contains("members") && cookie.domain.endsWith(baseDomain)) {
            webView.setCookie("localhost", cookie.toSetCookieString().replace("; secure", ""))
        }

        val cookieDomain = if (cookie.secure && !cookie.domain.contains("https://")) {
            "https://${cookie.domain.replace("http://", "")}"
        } else {
            cookie.domain
        }

        webView.setCookie(cookieDomain, cookie.toSetCookieString())
    }
    webView.flush()
}

fun HttpCookie.toSetCookieString(): String {
    val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    val calendar = Calendar.getInstance()
    // The lenient calendar rolls the seconds field over, so at 12:00:30 a maxAge of 86400 gives
    // 12:00:00 the next day, up to 59 seconds short of now plus maxAge.
    calendar.set(Calendar.SECOND, maxAge.toInt())

    // A negative maxAge leaves out expires, so the WebView keeps the cookie as a session cookie.
    val expires = if (maxAge < 0) "" else "; expires=${dateFormat.format(calendar.time)}"

    val path = if (this.path != null) "; path=${this.path}" else ""
    val secure = if (this.secure) "; secure" else ""
    // HttpCookie.isHttpOnly exists only from API 24, so older devices never get the httponly flag.
    val httpOnly = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isHttpOnly) "; httponly" else ""


    return "$name=$value$expires$path$secure$httpOnly"
}

fun URL.domainOf(): String? {
    return cookieDomainOf(this)
}

private fun cookieDomainOf(url: URL): String? {
    return getCookieDomain(url)
}

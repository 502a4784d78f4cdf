/*
 * Keeps one shared cookie repository that reads and writes cookies in the java.net store of a
 * WebViewCookieManager and mirrors each write into the Android WebView cookie jar. init must run
 * first: until it does, reads return null or an empty array and setCookieValue only logs a trace
 * through ErrorReporter. A cookie value may hold several key=value pairs joined by '&', which
 * getCookieValue and setCookieValue address through their attribute argument. activeDomain is the
 * default domain whenever a caller passes none.
 */
package com.calbeza.gen6.cookies

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import java.net.CookieHandler
import java.net.HttpCookie
import java.net.URI
import java.net.URL

/**
 * The constructor is private and the single instance lives in the companion object, so all callers
 * share webManager and activeDomain.
 */
class CookieRepository private constructor() : Delegates<CookieListener> {
    /**
     * Null until init; the cookie methods check it and fall back to null, an empty array or doing
     * nothing.
     */
    private var webManager: WebViewCookieManager? = null
    /**
     * Fallback domain for reads and writes when no domain is passed; when it is null, getCookies
     * returns every stored cookie.
     */
    var activeDomain: URL? = null
    private val delegateList = DelegateList<CookieListener>()

    /**
     * Returns the value of a stored cookie named name whose domain is a suffix of the host. With
     * an attribute, only that pair's value from the '&'-joined list is returned: value
     * "a=1&uqid=xyz" with attribute "uqid" gives "xyz". A pair without '=' is skipped, a cookie
     * lacking the pair lets the scan go on, and null comes back when nothing matches.
     */
    fun getCookieValue(name: String, attribute: String? = null, domain: URL? = null): String? {
        val store = webManager?.cookieStore

        if (store == null) {
            ErrorReporter.trace("Cookie Store Is Null On Get", "Name: $name Domain: $domain")
            return null
        }

        val cookieDomain = domain ?: activeDomain
        val cookieDomainHost = cookieDomain?.host

        if (cookieDomainHost == null) {
            ErrorReporter.trace("Host in Cookie Store Is Null On Get", "Name: $name Domain: $domain Active Domain: $activeDomain  ${store.cookies}")
            return null
        }
        for (cookie in store.cookies) {
            // The emulator's host loopback address is stored for localhost
            val storedDomain = if (cookie.domain == "10.0.2.2") "localhost" else cookie.domain
            if (!cookieDomainHost.endsWith(storedDomain)) {
                continue
            }

            if (cookie.name == name) {
                if (attribute == null) {
                    return cookie.value
                } else {
                    for (inner in cookie.value.split("&")) {
                        val items = inner.split("=")

                        if (items[0] == attribute && items.size > 1) {
                            return items[1]
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Writes one cookie into the java.net store and the WebView. The domain falls back from the
     * argument to activeDomain's host, then activeDomain as text, then the configured domain's
     * host. An existing cookie of that name is replaced: with a non-empty attribute its matching
     * pair is rewritten or a new pair appended, with an empty attribute the whole value is
     * swapped. On a replaced cookie the secure flag can be added but never cleared.
     */
    fun setCookieValue(name: String, attribute: String, value: String, domain: String? = null, expiry: Long? = null, secure: Boolean = false) {
        val store = webManager?.cookieStore

        if (store == null) {
            ErrorReporter.trace("Cookie Store Is Null On Set", "Name: $name Domain: $domain")
            return
        }

        var cookieDomain = domain ?: activeDomain?.host
        if (cookieDomain == null) {
            cookieDomain = activeDomain?.toString() ?: DataRegistry.config.domain.host
        }

        if (cookieDomain != null) {
            // The domain text becomes a URI unchanged, and this same URI is used for the lookup,
            // the removal and the add.
            val cookieUri = URI.create(cookieDomain)
            var updatedCookie: HttpCookie? = null
            // The label lets a rewritten pair end the scan over all cookies at once.
            cookies@ for (cookie in getCookies(cookieUri)) {
                if (name == cookie.name) {
                    if (attribute.isNotEmpty()) {
                        for (inner in cookie.value.split("&")) {
                            val items = inner.split("=")
                            if (items[0] == attribute) {
                                store.remove(cookieUri, cookie)
                                // With an explicit expiry a fresh cookie is built so maxAge is
                                // exactly expiry; only path and secure are carried over from the
                                // old cookie.
                                updatedCookie = if (expiry != null) {
                                    HttpCookie(cookie.name, replacePair(cookie.value, inner, "${items[0]}=$value")).apply {
                                        this.domain = cookieDomain
                                        maxAge = expiry
                                        this.secure = cookie.secure || secure
                                        path = cookie.path
                                    }
                                } else {
                                    (cookie.clone() as HttpCookie).apply {
                                        this.value = replacePair(cookie.value, inner, "${items[0]}=$value")
                                        this.domain = cookieDomain
                                        // The clone keeps the old attributes; an expired or
                                        // session cookie (maxAge -1) gets 86400 seconds, one day,
                                        // otherwise its maxAge stays.
                                        maxAge = if (hasExpired() || maxAge == -1L) 60 * 60 * 24L else maxAge
                                        this.secure = cookie.secure || secure
                                    }
                                }
                                break@cookies
                            }
                        }
                    }
                    // Reached when the attribute is empty or the value has no pair with that key:
                    // the value is replaced whole, or "&attribute=value" is appended, so "a=1"
                    // with lgs=0 becomes "a=1&lgs=0".
                    if (updatedCookie == null) {
                        store.remove(cookieUri, cookie)
                        updatedCookie = if (expiry != null) {
                            val cookieValue = if (attribute.isEmpty()) value else "${cookie.value}&$attribute=$value"
                            HttpCookie(cookie.name, cookieValue).apply {
                                this.domain = cookieDomain
                                maxAge = expiry
                                this.secure = cookie.secure || secure
                                path = cookie.path
                            }
                        } else {
                            (cookie.clone() as HttpCookie).apply {
                                this.value = if (attribute.isEmpty()) value else "${cookie.value}&$attribute=$value"
                                this.domain = cookieDomain
                                maxAge = if (hasExpired() || maxAge == -1L) 60 * 60 * 24L else maxAge
                                this.secure = cookie.secure || secure
                            }
                        }
                    }
                }
            }
            // No cookie of that name was found: a new one gets path "/", one day of maxAge unless
            // expiry is given, and either the bare value or a single attribute=value pair.
            val newCookie = updatedCookie ?: HttpCookie(name, if (attribute.isEmpty()) value else "$attribute=$value").apply {
                path = "/"
                this.domain = cookieDomain
                maxAge = expiry ?: 60 * 60 * 24L
                this.secure = secure
            }
            store.add(cookieUri, newCookie)
            val cookieStr = newCookie.toSetCookieString()
            // Except on members domains, each write is also set on localhost with the secure flag
            // removed, like syncToWebView.
            if (!cookieDomain.contains("members")) {
                webManager?.webViewManager?.setCookie("localhost", cookieStr.replace("; secure", ""))
            }

            val fullCookieDomain = if (newCookie.secure && !cookieDomain.contains("https://")) {
                "https://${cookieDomain.replace("http://", "")}"
            } else {
                cookieDomain
            }

            webManager?.webViewManager?.setCookie(fullCookieDomain, cookieStr)
            // flush writes the WebView cookies to persistent storage right away.
            webManager?.webViewManager?.flush()
        } else {
            ErrorReporter.trace("Host in Cookie Store Is Null On Set", "Name: $name Domain: $domain Cookies: ${store.cookies}")
        }
    }

    /**
     * Wrapping in '&' makes only a whole pair match: "a=1&b=2" with inner "b=2" and pair "b=5"
     * goes "&a=1&b=2&" to "&a=1&b=5&" to "a=1&b=5", and "ab=2" could never match "b=2".
     */
    private fun replacePair(cookieValue: String, inner: String, pair: String): String {
        return "&$cookieValue&".replaceFirst("&$inner&", "&$pair&").removeSurrounding("&")
    }

    /**
     * Stores the session id as the whole value of the pstk cookie on the active domain's cookie
     * domain, such as a dotted base domain.
     */
    fun setSessionId(sessionId: String) {
        setCookieValue("pstk", "", sessionId, activeDomain?.let { getCookieDomain(it) })
    }

    /**
     * Sets only the uqid pair inside usdi, leaving its other pairs as they are.
     */
    fun setUqid(uqid: String) {
        setCookieValue("usdi", "uqid", uqid, activeDomain?.let { getCookieDomain(it) })
    }

    /**
     * Returns the store's cookies for domain, else for activeDomain, else all of them; empty
     * before init.
     */
    fun getCookies(domain: URI? = null): Array<HttpCookie> {
        return if (webManager?.cookieStore == null) {
            arrayOf()
        } else {
            val store = webManager!!.cookieStore
            val uri = domain ?: activeDomain?.toURI()

            if (uri == null) {
                val list = store.cookies
                list.toTypedArray()
            } else {
                store[uri].toTypedArray()
            }
        }
    }

    override fun addDelegate(delegate: CookieListener) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: CookieListener) {
        delegateList.removeDelegate(delegate)
    }

    override val delegates: ArrayList<CookieListener>
        get() = delegateList.delegates

    /**
     * Clears both the java.net store and the WebView jar through WebViewCookieManager.clearAll.
     */
    fun clearCookies() {
        webManager?.clearAll()
    }

    fun getSessionIdCookie(): String? {
        return getCookieValue("pstk", null, activeDomain)
    }

    /**
     * Registers the manager as the JVM-wide default CookieHandler, so HttpURLConnection reads and
     * writes the same store, then copies that store into the WebView; calling it again replaces
     * the manager.
     */
    fun init(context: Context) {
        webManager = WebViewCookieManager(context).apply {
            CookieHandler.setDefault(this)
            syncToWebView()
        }
    }

    /**
     * maxAge is always passed as expiry, so a -1 session cookie stays a session cookie instead of
     * taking the one-day default; a null domain falls back as in setCookieValue.
     */
    fun addCookie(cookie: HttpCookie) {
        setCookieValue(cookie.name, "", cookie.value, cookie.domain, cookie.maxAge, cookie.secure)
    }

    /**
     * Sets the lgs pair of the session cookie to "1" or "0", leaving the domain to the fallback
     * order.
     */
    fun setLoggedIn(logged: Boolean) {
        setCookieValue("session", "lgs", if (logged) "1" else "0")
    }

    fun syncCookies() {
        webManager?.syncToWebView()
    }

    companion object {
        @JvmField
        val instance = CookieRepository()
        fun getInstance(): CookieRepository {
            return instance
        }
    }
}

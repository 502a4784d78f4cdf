/*
 * Keeps HTTP cookies in memory, grouped by domain, and saves each domain's list to
 * SharedPreferences as JSON so cookies outlast the process. The constructor reloads every stored
 * entry through Gson with HttpCookieAdapter. add and remove change the map while holding the
 * ReentrantLock, then rewrite that domain's preference entry. get and getCookies drop expired
 * cookies from the map as they read, but they leave storage unchanged. removeAll empties both the
 * map and the preferences, then calls syncToWebView.
 */
package com.calbeza.gen6.cookies

import android.content.Context
import android.content.SharedPreferences
import com.calbeza.gen6.reporting.ErrorReporter
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PersistentCookieStore(
    val context: Context
) : CookieStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE)

    /**
     * Keys are cookie domains exactly as stored, with or without a leading dot, and add keeps at
     * most one cookie of each name in a list.
     */
    private val cookies = LinkedHashMap<String, ArrayList<HttpCookie>>()
    /**
     * A non-fair lock that guards every read and change of cookies.
     */
    private val lock = ReentrantLock(false)
    private val gson = GsonBuilder()
        .registerTypeAdapter(HttpCookie::class.java, HttpCookieAdapter())
        .create()

    init {
        for ((key, value) in preferences.all) {
            try {
                val listType = object : TypeToken<ArrayList<HttpCookie>>() {}.type
                val loadedCookies: ArrayList<HttpCookie> = gson.fromJson(value.toString(), listType)
                // Cookies whose domain differs from their key are dropped, so a cookie with domain
                // ".example.com" saved under "example.com" is not loaded.
                cookies[key] = loadedCookies.filterTo(ArrayList<HttpCookie>()) { it.domain == key }
            } catch (t: Throwable) {
                // A failing entry is skipped, and the remaining keys still load.
                ErrorReporter.trace("Error loading key $key from cookie store -> ${t.message}")
            }
        }
    }

    // Host of the URI without its scheme, used as the key of the stored cookies.
    private fun URI.toDomainKey(): String {
        val baseUri = try {
            URI(scheme ?: "https", host, null, null, null).toString()
        } catch (e: URISyntaxException) {
            // Falls back to the whole URI string, and the scheme prefix is still removed below.
            toString()
        }
        return baseUri.replace("${scheme ?: "https"}://", "")
    }

    override fun add(uri: URI?, cookie: HttpCookie?) {
        if (cookie == null) {
            ErrorReporter.trace("tried to add null cookie to cookie store")
            return
        }

        if (uri == null) {
            ErrorReporter.trace("tried to add cookie ${cookie.name} with null URI to cookie store")
            return
        }

        lock.withLock {
            // Replace a cookie of the same name under the domain, then under the dotted domain,
            // else start a new list for the domain.
            cookies[cookie.domain]?.let {
                it.removeAll { it.name == cookie.name }
                it.add(cookie)
            } ?: cookies[".${cookie.domain}"]?.let {
                // The domain is changed to its dotted form so that the write below goes to the
                // dotted key; for example, "example.com" becomes ".example.com" when only the
                // dotted list exists.
                cookie.domain = ".${cookie.domain}"
                it.removeAll { it.name == cookie.name }
                it.add(cookie)
            } ?: run {
                cookies[cookie.domain] = ArrayList<HttpCookie>().apply { add(cookie) }
            }

            // Only this cookie's domain entry is rewritten, and apply() stores it asynchronously.
            synchronized(this) {
                try {
                    preferences.edit().putString(
                        cookie.domain,
                        gson.toJson(cookies[cookie.domain])
                    ).apply()
                } catch (e: Exception) {
                    ErrorReporter.trace(
                        "Error writing cookie to persistent storage -> ${e.message} -> ${e.cause}",
                        "Cookie: ${cookie.name}, domain: ${cookie.domain}"
                    )
                }
            }
        }
    }

    /**
     * The caller must hold lock, because expired cookies are removed from the in-memory list in
     * place; duplicates are detected with HttpCookie.equals.
     */
    private fun getUnexpiredCookies(domain: String): List<HttpCookie> {
        val out = mutableListOf<HttpCookie>()
        cookies[domain]?.let { domainCookies ->
            val it = domainCookies.iterator()
            while (it.hasNext()) {
                val cookie = it.next()
                if (!cookie.hasExpired()) {
                    if (!out.contains(cookie)) {
                        out.add(cookie)
                    }
                } else {
                    it.remove()
                }
            }
        }
        return out
    }

    override fun get(uri: URI?): List<HttpCookie?> {
        if (uri == null) {
            ErrorReporter.trace("attempted to get cookie store for null uri")
            return emptyList()
        }

        val out = mutableListOf<HttpCookie>()
        lock.lock()
        // The lookup key is the URI's host, without scheme, port or path.
        val domainName = uri.toDomainKey()

        out.addAll(getUnexpiredCookies(domainName))

        // also collect the cookies stored under the base domain
        getBaseDomain(domainName)?.let { getUnexpiredCookies(it) }?.forEach { cookie ->
            if (!out.contains(cookie)) {
                out.add(cookie)
            }
        }
        lock.unlock()

        // Callers get a read-only view.
        return Collections.unmodifiableList(out)
    }

    override fun getCookies(): List<HttpCookie?> {
        val out = mutableListOf<HttpCookie>()

        lock.lock()
        // Expired cookies are pruned from every domain list, not only the ones that are returned.
        cookies.values.forEach {
            val it = it.iterator()
            while (it.hasNext()) {
                val cookie = it.next()
                if (cookie.hasExpired()) {
                    it.remove()
                } else {
                    if (!out.contains(cookie)) {
                        out.add(cookie)
                    }
                }
            }
        }
        lock.unlock()

        return Collections.unmodifiableList(out)
    }

    override fun getURIs(): List<URI?> {
        lock.withLock {
            return Collections.unmodifiableList(
                ArrayList<URI?>(cookies.keys.map { URI(it) }.toList()).apply { remove(null) }
            )
        }
    }

    override fun remove(uri: URI?, cookie: HttpCookie?): Boolean {
        // A null argument reports true without changing anything.
        if (uri == null) return true
        if (cookie == null) return true

        var removed = false
        lock.withLock {
            // The lookup uses cookie.domain exactly, so the domain must match the key the cookie
            // was stored under, including any leading dot.
            val cookies = cookies[cookie.domain]
            if (cookies != null) {
                removed = cookies.remove(cookie)
            }
            if (removed) {
                synchronized(this) {
                    preferences.edit().let {
                        if (cookies == null) {
                            it.remove(cookie.domain)
                        } else {
                            // The domain's remaining cookies are written back over its previous
                            // entry.
                            it.putString(cookie.domain, gson.toJson(cookies))
                        }
                        it.apply()
                    }
                }
            }
        }
        return removed
    }

    override fun removeAll(): Boolean {
        lock.lock()
        cookies.clear()
        lock.unlock()
        synchronized(this) {
            preferences.edit().clear().apply()
        }

        // Runs only after both the map and the preferences have been cleared.
        syncToWebView()

        return true
    }
}

/*
 * Bridges the repository to OkHttp. loadForRequest blocks on a private single-thread dispatcher
 * while converting each stored cookie for the URL into an OkHttp Cookie. parseCookieHeader parses
 * a header string and stores its cookies asynchronously on the same dispatcher. Cookies from
 * responses are dropped, so parseCookieHeader is this jar's only way to add cookies.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.cookies.CookieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.net.HttpCookie
import java.net.URI
import java.util.concurrent.Executors

internal class OkHttpCookieJar: CookieJar {
    private val executor: ExecutorCoroutineDispatcher by lazy { Executors.newFixedThreadPool(1).asCoroutineDispatcher() }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = mutableListOf<Cookie>()

        // runBlocking makes the calling thread wait for the conversion, as the interface needs the
        // list returned directly.
        runBlocking(executor) {
            CookieRepository.instance.getCookies(URI(url.toString()))
                .forEach {
                    //transform java cookie into okhttp cookie
                    val name = it.name.trim()
                    // A name or value with surrounding whitespace throws, ending the whole load
                    // rather than skipping that cookie.
                    require(name == it.name) { "name is not trimmed" }
                    val value = it.value.trim()
                    require(value == it.value) { "value is not trimmed" }
                    // A leading dot is dropped, so ".example.com" becomes "example.com".
                    val domain = it.domain.removePrefix(".")
                    // Zero or negative max-age, such as -1 for a session cookie, becomes
                    // Long.MIN_VALUE.
                    val maxAge = it.maxAge.takeIf { it > 0 } ?: Long.MIN_VALUE
                    // Values above the cap are clamped to it; others pass unchanged, so 3600 stays
                    // 3600.
                    val maxAgeInMillis = (253402300799999L).takeIf { maxAge > it } ?: maxAge
                    cookies.add(
                        // The builder canonicalises the domain and throws on an unexpected one.
                        Cookie.Builder()
                            .name(name)
                            .value(value)
                            .expiresAt(maxAgeInMillis)
                            .domain(domain)
                            .path("/")
                            .build()
                    )
                }
        }
        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { }

    fun parseCookieHeader(cookie: String, url: String) {
        // Fire-and-forget: the call returns before the cookies are stored.
        CoroutineScope(executor).launch {
            val cookies = HttpCookie.parse(cookie)
            cookies.forEach {
                // A cookie without a Domain attribute takes the whole url argument as its domain.
                it.domain = it.domain ?: url
                CookieRepository.instance.addCookie(it)
            }
        }
    }
}

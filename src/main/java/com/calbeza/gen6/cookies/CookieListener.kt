/*
 * Callback for cookie-set events; CookieRepository keeps these listeners as delegates.
 */
package com.calbeza.gen6.cookies

import java.net.HttpCookie

interface CookieListener {
    fun onCookieSet(cookie: HttpCookie)
}

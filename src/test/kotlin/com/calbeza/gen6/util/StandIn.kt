package com.calbeza.gen6.util

import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.ConnectionDetails
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.net.URL

/** Starts the stand-in backend and points the app at it through DataRegistry.config. */
fun startStandIn(): StandInServer = StandInServer(StandInServer.defaultDataDir()).start().also {
    val domain = URL(it.httpUrl())
    DataRegistry.config = FeatureConfig(null, domain, "", arrayListOf(),
        arrayListOf(ConnectionDetails(domain.host, it.pushPort(), 4, "", "test-device")))
}

/** The app's cookie store keeps the stand-in's cookies (its domain is the active one). */
fun useStandInCookies(server: StandInServer) {
    CookieRepository.instance.init(RuntimeEnvironment.getApplication())
    CookieRepository.instance.activeDomain = URL(server.httpUrl())
}

/** Logs in as the stand-in's account: the pstk session cookie goes with every request. */
fun logIn(server: StandInServer) {
    useStandInCookies(server)
    CookieRepository.instance.setSessionId(SESSION)
    DataRegistry.user.isLoggedIn = true
}

const val SESSION = "st-7c1e5a0b"

/** Drops the session (and every stored cookie) so later tests run logged out. */
fun logOut() {
    CookieRepository.instance.clearCookies()
    DataRegistry.user.isLoggedIn = false
}

package com.calbeza.atozmenumodule

import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.mainmodule.MainScreen
import com.calbeza.sportsbook.SplashView
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.StartupScreen

/**
 * The app launched against the stand-in (startupmodule.Startup): network up, the main screen the
 * splash builds, the sports configuration in from the home page, the startup screen gone; then a
 * tab opened (none: the home tab stays). [before] runs before the launch (a returning user's stored preferences).
 */
internal fun onMainScreen(tab: NavigationContent?, pageData: String = "", before: () -> Unit = {}): Pair<Startup, MainScreen> {
    before()
    val start = Startup()
    start.networkUp()
    val screen = start.await { start.find<SplashView>()?.children?.filterIsInstance<MainScreen>()?.firstOrNull() }!!
    start.pageSendsSportsConfiguration()
    start.await(15_000) { Unit.takeIf { start.find<StartupScreen>() == null } }
    tab?.let { screen.openTab(it, pageData) }
    return start to screen
}

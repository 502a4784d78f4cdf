package com.calbeza.atozmenumodule

import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.Startup

/**
 * The app launched against the stand-in (startupmodule.Startup) with its main screen on the window,
 * the way SplashView adds it (as its child it is attached to a parent, which builds it), and the
 * sports configuration in from the home page; then a tab opened.
 */
internal fun onMainScreen(tab: NavigationContent, pageData: String): Pair<Startup, MainScreen> {
    val start = Startup()
    start.networkUp()
    val screen = MainScreen(start.activity)
    start.activity.setContentView(screen)
    screen.onAttachedToParent()
    start.pageSendsSportsConfiguration()
    screen.openTab(tab, pageData)
    return start to screen
}

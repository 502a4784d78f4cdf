/*
 * Holds the startup screen and the main screen and hands over from one to the other. The startup
 * screen is added first. onCancel or onRetry inserts the main screen, built at construction,
 * beneath it. The startup screen is then faded out and detached by onStartupComplete, or by
 * onCancel once the main screen is already in. Navigation, configuration and refresh calls go
 * straight to the main screen.
 */
package com.calbeza.sportsbook

import android.content.Context
import android.content.res.Configuration
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.mainmodule.MainLifecycleListener
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.StartupListener2
import com.calbeza.startupmodule.StartupScreen
import app.theme.ThemeColors
import java.lang.ref.WeakReference

class SplashView(context: Context) : ValidatedLayout(context), StartupListener2, MainLifecycleListener {

    private var startupViewRef: WeakReference<StartupScreen>? = null
    private var startupFinished = false
    private val mainView = MainScreen(context)

    /**
     * Only a weak reference to the startup screen is kept; onCancel and onRetry return early until
     * this has set it.
     */
    override fun createChildren() {
        val startupScreen = StartupScreen(context)
        startupScreen.delegate = this
        startupViewRef = WeakReference(startupScreen)
        appendChild(startupScreen)
        DataRegistry.validator.endFrame()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Defers onAttachedToParent to the validator's queue instead of running it during
        // attachment.
        DataRegistry.validator.invokeLater { onAttachedToParent() }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.clear)
    }

    override fun onCancel() {
        startupFinished = true
        val startupView = startupViewRef ?: return
        val children = children
        if (!children.contains(mainView)) {
            mainView.delayZoomIn = false
            // Inserting at the startup screen's index puts the main screen beneath it; index 0 is
            // used when the startup screen is not a child.
            val index = children.indexOf(startupView.get()!!).takeIf { it != -1 } ?: 0
            insertChild(mainView, index)
        } else {
            mainView.delayZoomIn = true
            // Fades the startup screen's alpha from 1 to 0 over 0.4, then releases it, detaches it
            // and clears the reference.
            tween(
                setter = { startupViewRef?.get()?.alpha = it },
                from = { 1.0f },
                to = { 0.0f },
                duration = 0.4f
            ).onComplete {
                startupViewRef?.run {
                    get()?.release()
                    get()?.detach()
                    clear()
                }
            }
        }
    }

    override fun onDetachView() {}

    override fun onStartupComplete() {
        // Acts only after onCancel or onRetry has set startupFinished; an earlier call does
        // nothing and is not remembered.
        if (startupFinished) {
            mainView.startupComplete = true
            mainView.delayZoomIn = false
            tween(
                setter = { startupViewRef?.get()?.alpha = it },
                from = { 1.0f },
                to = { 0.0f },
                duration = 0.4f
            ).onComplete {
                startupViewRef?.run {
                    get()?.release()
                    get()?.detach()
                    clear()
                }
            }
        }
    }

    override fun onRetry() {
        startupFinished = true
        val startupView = startupViewRef ?: return
        mainView.delayZoomIn = true
        val children = children
        // Once onCancel has put the main screen in, it stays under the startup screen.
        if (!children.contains(mainView)) insertChild(mainView, children.indexOf(startupView.get()!!))
    }

    fun navigateToUrl(link: String?) {
        link ?: return
        // Turns "#" separators into "/", so "#AS#1" becomes "/AS/1" and selects SPORTS; a null
        // link is ignored.
        navigateToLink(link.replace("#", "/"))
    }

    fun navigateToLink(fromLink: String) {
        // Markers are checked in this order and the first substring hit wins, so a link containing
        // both "/IP/" and "/MB/" opens INPLAY.
        mainView.openTab(when {
            "/AS/" in fromLink || "/AC/" in fromLink -> NavigationContent.SPORTS
            "/IP/" in fromLink -> NavigationContent.INPLAY
            "/MB/" in fromLink -> NavigationContent.MYBETS
            "/AX/" in fromLink -> NavigationContent.SEARCH
            else -> NavigationContent.HOME
        }, fromLink)
    }

    override fun onDismiss() {
        // The main screen holds this view only weakly, and that reference is set before push and
        // location start.
        mainView.delegate = WeakReference(this)
        mainView.initPushAndLocation()
    }

    override fun onConfigurationChange(newConfig: Configuration) = mainView.applyConfiguration(newConfig)

    fun refreshState() {
        mainView.refreshBetslipWebView()
    }
}

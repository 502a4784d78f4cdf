/*
 * Builds the top header: a colour-fading background, an offers button, a login button, an account
 * button, a centred logo and a logout icon, shown in either a logged-in or a logged-out state.
 * switchToLoggedIn and switchToLoggedOut set a target colour, start a 0.3 tween from the colour
 * currently shown, and toggle which children are visible. The loggedIn flag then picks the logo
 * variant each time the app observer fires. onLayoutRequested centres the children in a 50-high
 * band below the top inset. Taps lead to navigation, the delegate, or LoginSingleton.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class HeaderView2(context: Context) : ValidatedLayout(context) {

    private var loggedIn = false
    private var colorAnimator: TweenAnimation? = null

    /**
     * currentColor is what gets painted, and targetColor is where the next tween ends.
     */
    var background = ColorTransitionView(context)
    var delegate : HeaderDelegate? = null

    private val loginButton = HeaderButton2("login", context)
    private val offersButton = HeaderButton2("offers", context)
    private val accountButton = HeaderJoinButton(context)
    private val logoImage = BitmapView(context)
    private val logoutButton = CloseIconView(context)

    private fun animateBackgroundColor() {
        // Cancelling first stops two tweens writing currentColor. Starting from currentColor lets
        // a switch made mid-fade continue from the visible colour.
        colorAnimator?.cancel()

        val startColor = background.currentColor
        val endColor = background.targetColor

        // Blends the background between the two captured colours as the tween progresses
        colorAnimator = tween(
            { progress ->
                background.currentColor = ArgbColor.interpolate(startColor, endColor, progress)
                background.invalidateGraphics()
            },
            { 1f },
            { 0f },
            0.3f,
            Easings3.easeInOutCubic
        )


        markLayoutDirty()
    }


    fun switchToLoggedIn() {
        background.targetColor = ThemeColors.silver

        animateBackgroundColor()
        showLoggedInState()
    }

    fun switchToLoggedOut() {

        background.targetColor = ThemeColors.ebony
        animateBackgroundColor()
        showLoggedOutState()
    }

    private fun showLoggedOutState() {
        // In this state, offers shows only for a logged-in user whose customerTypeCode is not 2.
        offersButton.visible = DataRegistry.userSettings.customerTypeCode != 2 && DataRegistry.user.isLoggedIn
        loginButton.visible = true
        accountButton.visible = false
        logoutButton.visible = false
        loggedIn = false

       // Usable widths of 375 or more get the full logo, anything smaller the small variant.
       if(App.usableWidth >= 375f) logoImage.name = "headermodule/logo.png" else logoImage.name = "headermodule/logo_small.png"
    }

    private fun showLoggedInState() {
        offersButton.visible = false
        loginButton.visible = false
        accountButton.visible = true
        logoutButton.visible = true
        loggedIn = true

        // The logged-in state uses the grey logos, with the same 375 threshold.
        if(App.usableWidth >= 375f) logoImage.name = "headermodule/logo_grey.png" else logoImage.name = "headermodule/logo_grey_small.png"
    }

    override fun createChildren() {
        appendChild(background)

        appendChild(offersButton)
        offersButton.tapHandler = ::openPromotions


        appendChild(loginButton)
        loginButton.tapHandler = {
            handlelogin()
        }

        // After the login button lays out, the header is re-laid out so that its right alignment
        // uses the button's new width.
        loginButton.postLayout = { markLayoutDirty() }


        appendChild(accountButton)
        accountButton.tapHandler = ::logoutAndFade


        appendChild(logoImage)

        appendChild(logoutButton)
        logoutButton.tapHandler = ::logout
        logoutButton.visible = false


        // The header starts logged out with no colour tween, so the background keeps whatever
        // colour it already holds.
        showLoggedOutState()


        // On each app notification, this re-runs layout and re-picks the logo for the current
        // state, using the same 375 rule as the two state methods.
        App.addObserver(this) {
            markLayoutDirty()

            if(loggedIn) {
                if(it.usableWidth >= 375f) logoImage.name = "headermodule/logo_grey.png" else logoImage.name = "headermodule/logo_grey_small.png"
            }
            else {
                if(it.usableWidth >= 375f) logoImage.name = "headermodule/logo.png" else logoImage.name = "headermodule/logo_small.png"
            }
        }
        loginButton.contentDescription = "hlb"
        logoImage.contentDescription = "logo"
    }

    private fun openPromotions(event : TapEvent) {
        // For example, this produces the domain with its scheme, then "/promotions?platformid=",
        // then the user's platform id.
        Navigator.navigateTo(DataRegistry.config.domain.toHostWithScheme() + "/promotions?platformid=" + DataRegistry.user.platformId)

    }

    private fun handlelogin() {
        // The header switches to logged-in visuals only when the user is not logged in yet. The
        // delegate is told in both cases.
        if(!DataRegistry.user.isLoggedIn)
            switchToLoggedIn()

        delegate?.onLoginAction()
    }
    private fun logoutAndFade(event : TapEvent) {
        LoginSingleton.getInstance().handleSessionResponse()
        // Navigation waits 0.3 after the session call. Every "www" in the host is replaced with
        // "members".
        after(0.3f, {

            Navigator.instance.navigateTo(DataRegistry.config.domain.toHostWithScheme().replace("www", "members") + "/redirectionapi/router?pageid=1&prdid=1&platformid=" + DataRegistry.user.platformId + "&lng=" + DataRegistry.userSettings.languageId + "&pd=%23%2FOA%2F")
        })
    }
    private fun logout(event : TapEvent) {
        // This only calls the session handler; the header's visual state is not switched here.
        LoginSingleton.getInstance().handleSessionResponse()
    }

    override fun onLayoutRequested() {
        // Spacing is 20 when usable width is at least 768, otherwise 15.
        val spacing = if (App.usableWidth >= 768f) 20f else 15f

        offersButton.x = spacing
        // HeaderButton2 sets its height to 58, so this gives (50 − 58) / 2 = −4, placing the
        // button at topInset − 4.
        offersButton.y = (50f - offersButton.height) / 2f + App.topInset

        logoImage.y = (50f - logoImage.height) / 2f + App.topInset

        // This aligns the button to the right edge. With a width of 375, a button width of 58 and
        // spacing of 15, x is 302.
        loginButton.x = width - loginButton.width - spacing
        loginButton.y = (50f - loginButton.height) / 2f + App.topInset

        logoutButton.x = width - logoutButton.width - spacing
        logoutButton.y = (50f - logoutButton.height) / 2f + App.topInset

        // The current visibility is part of the condition, so this check can hide the offers
        // button but never show it again.
        offersButton.visible = offersButton.visible && DataRegistry.userSettings.customerTypeCode != 2 && DataRegistry.user.isLoggedIn
        // The account button reuses the offers button's position; the two are never visible in the
        // same state.
        accountButton.x = offersButton.x
        accountButton.y = offersButton.y
        logoImage.x = (width - logoImage.width) / 2f
        // The background is resized to the header on every layout, so it always covers the full
        // area.
        background.width =  width
        background.height = height
    }
}

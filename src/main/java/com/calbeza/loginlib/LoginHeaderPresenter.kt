/*
 * Slides a login header into a registered main layout while login is pending, and slides it back
 * out when login finishes, all through one shared instance. attachMainModule must run first,
 * because the header is only inserted when a main module is set. showHeader adds the login
 * delegate, the resize observer and the attached flag, and onLoginFinished removes all three.
 */
package com.calbeza.loginlib

import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween
import com.calbeza.headermodule.LoginHeaderView
import com.calbeza.loginmodule.ContentScope
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LoginTypeListener
import com.calbeza.sportsbook.App

class LoginHeaderPresenter private constructor() : LoginTypeListener {

    companion object {
        @JvmField val instance = LoginHeaderPresenter()

        fun getInstance(): LoginHeaderPresenter {
            return instance
        }
    }

    private var header: LoginHeaderView? = null

    private var mainModule: ValidatedLayout? = null
    /**
     * Set by showHeader and cleared only in the delayed step after the slide-out, so further
     * showHeader calls are ignored for the whole exit animation.
     */
    private var attached: Boolean = false

    override fun onLoginFinished() {
        LoginSingleton.getInstance().removeDelegate(this)
        header?.let {
            // Moves the header to minus twice its height, fully above view, before it is detached.
            tween({ y -> it.y = y }, {it.y}, {- it.height.toFloat() * 2}, 0.10f, defaultEase, 0.20f)
                .onComplete {
                    it.detach()
                    header = null
                    after(0.525f) {
                        attached = false
                        App.removeObserver(it)
                    } } } }

    fun attachMainModule(mainModule: ValidatedLayout) {
        this.mainModule = mainModule
        LoginHeaderController.instance.registerMainModule(mainModule) }

    fun showHeader() {
        if (attached) { return }
        attached = true
        LoginSingleton.getInstance().addDelegate(this)
        App.applicationContext?.let {
            header = LoginHeaderView(it)
            header?.let {
                // insert the header before the last child of the main module
                mainModule?.insertChild(it, (mainModule?.children?.size ?: 2) - 1)
                it.includeInLayout = false
                it.standaloneMode = true
                it.percentWidth = 1.0f
                var offset: Float = 0.0f
                // Each resize event updates offset, and the slide-in tween's end-value lambda
                // reads it, so the resting position subtracts the top inset.
                App.addObserver(it) { resize ->
                    it.width = resize.usableWidth
                    offset = resize.topInset }
                it.y = -PopupManager.offsetX
                tween({ y -> it.y = y }, { -PopupManager.offsetX }, { PopupManager.offsetX - offset - 50 }, 0.10f, Easings3.easeOutCubic)
                after(0.025f) { it.resetLoginMode() } } }
    }

    // Starts the standard login, as the header's own login button does.
    fun showLogin() {
        LoginSingleton.getInstance().startLogin(ContentScope.DEFAULT)
    }

    fun isAttached(): Boolean {
        return attached
    }

}

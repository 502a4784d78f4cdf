package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LogoutModal

class LogoutMenuItem(context: Context) : MembersMenuItemView(context), SportsConfigDelegate {
    /**
     * Runs the inherited handler and onSecondaryAction first, then chooses between the
     * confirmation modal and LoginSingleton.getInstance().handleSessionResponse(null).
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        super.tapHandler?.invoke(it)
        MenuStateHolder.state?.onSecondaryAction()

        // Ask for confirmation when the stem has visible children. The config holds no brand id, so
        // brand 78 is not told apart.
        val leftAccountMenuStem = DataRegistry.stemStore.getStem("#LIM#")
        if(leftAccountMenuStem == null) {
            // Without a #LIM# stem, no confirmation is shown.
            LoginSingleton.getInstance().handleSessionResponse(null)
        } else if (leftAccountMenuStem!!.visibleChildren.size > 0) {
            PopupManager.addPopupWithDarkwash(LogoutModal(context))
        } else {
            LoginSingleton.getInstance().handleSessionResponse(null)
        }
        Unit
    }

    override fun createChildren() {
        // Listens for config parses from creation on; onStemCleared stops it.
        DataRegistry.sportsConfig.addDelegate(this)
        // The logout modal's content (login data, #LIM#) is loaded with the item, so a tap finds it.
        DataRegistry.dispatcher.subscribe("#LIM#", endpoint = "/apploginapi/getdata?a=1&") { }
        super.createChildren()
    }

    override fun onReload() {
        // Uses the SportsConfigDelegate implementation rather than the one from
        // MembersMenuItemView.
        super<SportsConfigDelegate>.onReload()
    }

    override fun onStemCleared() {
        DataRegistry.sportsConfig.removeDelegate(this)
        DataRegistry.dispatcher.unsubscribe("#LIM#")
    }

    override fun onConfigParsed(flashVars: SportsConfig) {
        // Reacts only when the parsed config reports the user as not logged in.
        if(!DataRegistry.userSettings.loggedIn){MenuStateHolder.state?.onSecondaryAction()}
    }
}

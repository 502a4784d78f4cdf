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
     * confirmation modal and LoginSingleton.getInstance()(null).
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        super.tapHandler?.invoke(it)
        MenuStateHolder.state?.onSecondaryAction()

        // Ask for confirmation when the stem has visible children, except for brand 78.
        val leftAccountMenuStem = DataRegistry.stemIndex.lookup("#LIM#")
        if(leftAccountMenuStem == null) {
            // Without a #LIM# stem, no confirmation is shown.
            LoginSingleton.getInstance()(null)
        } else if (leftAccountMenuStem!!.visibleChildren.size > 0 && DataRegistry.instance.sportsConfig().getBrandLC() != "78") {
            PopupManager.addPopupWithDarkwash(LogoutModal(context))
        } else {
            LoginSingleton.getInstance()(null)
        }
        Unit
    }

    override fun createChildren() {
        DataRegistry.instance.sportsConfig().removeDelegate(this)
        super.createChildren()
    }

    override fun onReload() {
        // Uses the SportsConfigDelegate implementation rather than the one from
        // MembersMenuItemView.
        super<SportsConfigDelegate>.onReload()
    }

    override fun cleanup() {
        DataRegistry.instance.sportsConfig().addDelegate(this)
    }

    override fun onConfigParsed(flashVars: SportsConfig) {
        // Reacts only when the parsed config reports the user as not logged in.
        if(!DataRegistry.instance.sportsConfig().getGetIsLoggedInLC()){MenuStateHolder.state?.onSecondaryAction()}
    }
}

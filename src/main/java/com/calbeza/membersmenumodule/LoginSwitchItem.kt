package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ViewAligner
import com.calbeza.loginmodule.AuthMethod
import com.calbeza.loginmodule.LoginSingleton

internal class LoginSwitchItem(context: Context): MembersMenuButton(context), SwitchButtonHolder, LoginSwitch {
    override var loginType: AuthMethod = AuthMethod.Passcode
    override var switchButton = ToggleSwitch(context).apply {
        tapHandler = {
            if (LoginSingleton.getInstance().isEnabled()) {
                LoginSingleton.getInstance().disable()
            } else {
                LoginSingleton.getInstance().enable()
            }
        }
    }

    override fun onDetached() {
        LoginSingleton.getInstance().removeDelegate(this)
    }

    override fun createChildren() {
        DataRegistry.user.addDelegate(this)
        LoginSingleton.getInstance().addDelegate(this)
        // Delegates are added before this check, so an unavailable login still listens but shows
        // no children.
        if(!LoginSingleton.getInstance().isAvailable()) return

        super.createChildren()

        appendChild(switchButton)
        resetIfDefaultLogin()
    }

    override fun onLayoutRequested() {
        // Keeps a 25 gap on the right: x = width − 25 − switch width.
        switchButton.x = (this@LoginSwitchItem.width - (25 + switchButton.width)).toFloat()
        ViewAligner.vertical.align(this, switchButton)
    }
}

/*
 * Members-menu button that shows a passcode-login toggle switch and listens to the login singleton
 * and the user registry while attached.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.loginmodule.AuthMethod
import com.calbeza.loginmodule.LoginSingleton

internal class LoginSwitchItem(context: Context): MembersMenuButton(context), SwitchButtonHolder, LoginSwitch {
    override var loginType: AuthMethod = AuthMethod.Passcode
    override var switchButton = ToggleSwitch(context).apply {
        // Tapping logs out only the passcode session when passcode mode is on, and otherwise every
        // passcode login.
        tapHandler = {
            if (LoginSingleton.getInstance().isPasscodeMode()) {
                LoginSingleton.getInstance().logoutPasscode()
            } else {
                LoginSingleton.getInstance().logoutPasscodeAll()
            }
        }
    }

    override fun detach() {
        LoginSingleton.getInstance().removeDelegate(this)
        DataRegistry.user.removeDelegate(this)
        super.detach()
    }

    override fun createChildren() {
        DataRegistry.user.addDelegate(this)
        LoginSingleton.getInstance().addDelegate(this)
        // Both delegates are added before this check, so detach always has them to remove; without
        // a PIN login the item builds no children.
        if(!LoginSingleton.getInstance().hasPinLogin) return

        super.createChildren()

        appendChild(switchButton)
        showSwitchButton()
    }

    override fun onLayoutRequested() {
        // Pins the switch 25 from the right edge, e.g. a width of 300 and a switch width of 50
        // give x = 225.
        switchButton.x = (this@LoginSwitchItem.width - (25 + switchButton.width)).toFloat()
        ValidatedLayout.alignOps.centerVertically(this, switchButton)
    }
}

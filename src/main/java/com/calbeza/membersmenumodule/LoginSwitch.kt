/*
 * Adds login-type handling to a view that holds a switch button: the switch animates on when the
 * login type changes to this switch's own type and animates off for any other type. It listens to
 * both user and login-type changes and drops both registrations once the user becomes inactive.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.loginmodule.AuthMethod
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LoginTypeListener

internal interface LoginSwitch: UserChangeListener, LoginTypeListener, SwitchButtonHolder {
    var loginType: AuthMethod

    fun applyLoginType() {
        switchButton.animateOff()
    }

    fun toggle() {
        switchButton.animateOn()
    }

    fun showSwitchButton() {
        // Only acts when this switch's login type is the one currently set
        if (loginType == LoginSingleton.getInstance().loginMode) {
            switchButton.setOnImmediately()
        }
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        if (!active) {
            // Unregisters from both sources, so a switch belonging to an inactive user gets no
            // further callbacks.
            DataRegistry.user.removeDelegate(this)
            LoginSingleton.getInstance().removeDelegate(this)
        }
    }

    override fun onLoginTypeChanged(newLoginType: AuthMethod) {
        // Example: a switch whose type differs from the new type turns off, while the switch whose
        // type matches it turns on.
        if (loginType != newLoginType) {
            applyLoginType()
        } else {
            toggle()
        }
    }
}

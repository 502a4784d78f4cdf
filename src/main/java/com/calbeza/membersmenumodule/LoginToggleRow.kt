/*
 * Base row for a login-method switch: bindSwitchButton registers the row with the login singleton
 * and with user data, adds the switch and wires its tap, and detach removes both registrations.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.loginmodule.AuthMethod
import com.calbeza.loginmodule.LoginSingleton

open class LoginToggleRow(context: Context) : MembersMenuButton(context), LoginSwitch {

    override var loginType = AuthMethod.Biometric
    override var switchButton = ToggleSwitch(context)

    fun bindSwitchButton(){
        LoginSingleton.getInstance().addDelegate(this)
        DataRegistry.user.addDelegate(this)

        appendChild(switchButton)
        // In fingerprint mode a tap applies this row's login type and cancels fingerprint;
        // otherwise it toggles the switch and resumes fingerprint.
        switchButton.tapHandler = {
            if (LoginSingleton.getInstance().isFingerprintMode()) {
                applyLoginType()
                LoginSingleton.getInstance().cancelFingerprint()
            } else {
                toggle()
                LoginSingleton.getInstance().resumeFingerprint()
            }
        }
    }

    override fun detach() {
        LoginSingleton.getInstance().removeDelegate(this)
        DataRegistry.user.removeDelegate(this)
        super.detach()
    }

}

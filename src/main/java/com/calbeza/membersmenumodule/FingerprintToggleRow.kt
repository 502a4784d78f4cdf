/*
 * Fingerprint variant of the login toggle row; it builds its switch only when touch login is
 * enabled and biometrics are available.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.loginmodule.AuthMethod
import com.calbeza.loginmodule.LoginSingleton

class FingerprintToggleRow(context: Context): LoginToggleRow(context)  {
    override var loginType = AuthMethod.AndroidFingerprint
    override fun createChildren() {
        moduleName = ModuleName.MembersMenuModule
        // If either check fails, neither the base children nor the switch are added, and no
        // delegates are registered.
        if(LoginSingleton.getInstance().hasTouchLogin){
            if(BiometricLoginManager.instance.isBiometricAvailable(context)) {
                super<LoginToggleRow>.createChildren()
                bindSwitchButton()
                super.showSwitchButton()
            }
        }
    }

    override fun onLayoutRequested() {
        // A row 360 wide with a switch 50 wide puts the switch at x = 285.
        switchButton.setX(width - (switchButton.width + 25f))
        ValidatedLayout.alignOps.centerVertically(this, switchButton)
    }
}

/*
 * Shows a members-menu row with a toggle switch that turns a balance preference on or off for the
 * signed-in user. The preferences object is resolved once in init, and createChildren then reads
 * it to set the switch's starting state and to flip it on each tap. onLayoutRequested pins the
 * switch near the right edge.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class BalanceSwitchView(context: Context) : MembersMenuButton(context),SwitchButtonHolder{
    override var switchButton = ToggleSwitch(context)
    private val preferences: BalancePreferences

    /**
     * A newly loaded instance is stored in additionalPreferencesMap so later views reuse the same
     * object, and JSON that Gson cannot parse falls back to a default instead of failing
     * construction.
     */
    init {
        // Cached instance first, then the stored JSON, else a fresh default instance
        val key = BalancePreferences::class.qualifiedName
        val loaded: JsonSerializable
        // qualifiedName is null only for local or anonymous classes; then a default is used and
        // nothing is cached.
        if (key == null) {
            loaded = BalancePreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                loaded = cached as BalancePreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(key, null)
                loaded = if (json != null) {
                    try {
                        Gson().fromJson<BalancePreferences>(json, BalancePreferencesType().type)
                    } catch (e: Exception) {
                        BalancePreferences::class.createInstance()
                    }
                } else {
                    BalancePreferences::class.createInstance()
                }
                UserPreferences.additionalPreferencesMap[key] = loaded
            }
        }
        preferences = loaded as BalancePreferences
    }

    override fun onLayoutRequested() {
        // Keeps a 25-unit gap at the right: a width of 300 and a switch width of 50 give x = 225.
        val xx = width - (switchButton.width + 25)

        switchButton.x = xx

        alignOps.align(this,switchButton)

    }

    override fun createChildren() {
        super.createChildren()

        appendChild(switchButton)

        if(preferences.isEnabledForCurrentUser) {
            switchButton.setOnImmediately()
        }

        // The current preference value, not the switch's look, decides the direction, and the
        // change is stored for the key of DataRegistry.user.
        switchButton.tapHandler = {
            if(!preferences.isEnabledForCurrentUser){
                switchButton.animateOn()
                preferences.enableForUser(DataRegistry.user.userKey)
            }else{
                switchButton.animateOff()
                preferences.disableForUser(DataRegistry.user.userKey)
            }
        }
    }
    class BalancePreferencesType : TypeToken<com.calbeza.applicationpreferences.BalancePreferences>()
}

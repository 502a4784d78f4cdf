/*
 * Holds an account balance and a per-user on/off flag, and tells registered StatusListener objects
 * when the flag changes. Listener registration through the companion and the notifications in
 * enableForUser and disableForUser all go to one lazily created shared instance, so listeners
 * added on any other instance are not told.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.util.JsonSerializable

class BalancePreferences : JsonSerializable, Delegates<StatusListener> {

    private val delegateList = DelegateList<StatusListener>()

    private var balance = 0.0

    private val enabledByUser = mutableMapOf<String, Boolean>()

    fun getBalance() = balance

    /**
     * A user with no stored entry counts as enabled, so the flag reads true until disableForUser
     * is called for that key.
     */
    val isEnabledForCurrentUser get() = enabledByUser[DataRegistry.user.userKey] ?: true

    fun setBalance(balance: Double) {
        this.balance = balance
    }

    override val delegates get() = delegateList.delegates
    override fun addDelegate(delegate: StatusListener) = delegateList.addDelegate(delegate)
    override fun removeDelegate(delegate: StatusListener) = delegateList.removeDelegate(delegate)

    fun enableForUser(forUser: String) {
        enabledByUser[forUser] = true
        instance.delegates.forEach { it.onStatusChanged(true) }
    }

    fun disableForUser(forUser: String) {
        enabledByUser[forUser] = false
        instance.delegates.forEach { it.onStatusChanged(false) }
    }

    companion object {

        private val instance by lazy { BalancePreferences() }

        fun addDelegate(delegate: StatusListener) {
            instance.addDelegate(delegate)
        }

        fun removeDelegate(delegate: StatusListener) {
            instance.removeDelegate(delegate)
        }
    }
}

/*
 * Computes the shared search settings, minSearchLength and siteSearchEnabled, from the config
 * holder for the current user. Constructing an instance registers it for user and config-key
 * updates, loads asianCodes from a dispatcher subscription and runs refreshConfig once. Every
 * update reruns it, and listeners hear only when the enabled flag flips.
 */
package com.calbeza.sitesearchmodule

import com.calbeza.gen6.config.UpdateDelegate
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates

class SearchConfig : Delegates<SearchConfigListener> by DelegateList(), UpdateDelegate, UserChangeListener {

    init {
        DataRegistry.user.addDelegate(this)
        DataRegistry.configHolder?.apply {
            addDelegate(HashedValue.enabledUsersKey(), this@SearchConfig)
            addDelegate(HashedValue.minSearchLengthKey(), this@SearchConfig)
        }

        DataRegistry.dispatcher.subscribe("#AX#", endpoint = "/searchapi/config") { _ ->
            DataRegistry.stemStore.getStem("SITE_SEARCH_ASIAN")?.let { stem -> HashedValue.valueFrom(stem.data) }?.let {
                // The codes are replaced wholesale and take effect only at the next refreshConfig
                // call, because this callback does not run it.
                asianCodes = it.split(",").toMutableList()
            }
        }

        refreshConfig()
    }

    fun refreshConfig() {
        DataRegistry.configHolder?.apply {
            val minLength = getString(HashedValue.minSearchLengthKey()).toIntOrNull()
            // Users in asianCodes get 1; others get the configured number, or 1 when it does not
            // parse, e.g. "3" gives 3 and "abc" gives 1.
            minSearchLength = when (DataRegistry.user.name) {
                in asianCodes -> 1
                else -> minLength ?: 1
            }

            val isEnabled = getString(HashedValue.enabledUsersKey()).split(",").contains(DataRegistry.user.name)
            if (isEnabled != siteSearchEnabled) {
                siteSearchEnabled = isEnabled
                this@SearchConfig.delegates.forEach { if (siteSearchEnabled) it.onSiteSearchEnabled() else it.onSiteSearchDisabled() }
            }
        }
    }

    override fun onUpdate(stem: Stem, updateData: AttributeSet) {
        refreshConfig()
    }

    companion object {
        // Global config values used by all search components
        var minSearchLength = 2
        var siteSearchEnabled = true
        private var asianCodes: MutableList<String> = mutableListOf()
    }
}

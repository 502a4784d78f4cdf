/*
 * Tracks network connectivity for the app through one shared instance and tells registered
 * ConnectivityDelegate listeners, on the main thread, when networks come and go. startMonitoring
 * must run first: it fetches the ConnectivityManager, registers the callback and wires the
 * debouncer's tick to the available notification. The callback keeps the list of active networks
 * and the availability flag that isAvailable reads. stopMonitoring drops all listeners and
 * unregisters the callback.
 */
package com.calbeza.mainmodule

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.util.CountdownTimer

class NetworkConnectivityMonitor private constructor() : Delegates<ConnectivityDelegate> {

    companion object {
        private val instance = NetworkConnectivityMonitor()

        fun addDelegate(delegate: ConnectivityDelegate) {
            instance.addDelegate(delegate)
        }

        fun removeDelegate(delegate: ConnectivityDelegate) {
            instance.removeDelegate(delegate)
        }

        fun startMonitoring(context: Context) {
            instance.connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            instance.connectivityManager?.registerNetworkCallback(
                NetworkRequest.Builder().build(), instance.networkCallback)

            instance.debouncer.onTick = { instance.scheduleNotify() }
        }

        fun stopMonitoring() {
            instance.delegates.clear()
            instance.connectivityManager?.unregisterNetworkCallback(instance.networkCallback)
        }

        fun isAvailable() = instance.networkAvailable
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            activeNetworks.add(network)
            networkAvailable = true

            // The first network posts a notification at once, and each further network restarts
            // the debouncer, whose tick posts it instead. With two networks, for example, the
            // first posts now and the second only on the tick.
            if (activeNetworks.size == 1) {
                scheduleNotify()
            } else {
                debouncer.reset()
                debouncer.start()
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up the flag follows whether the network reports internet
                // capability; earlier versions keep the value set by onAvailable and onLost.
                networkAvailable = networkCapabilities
                    .hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            // Removes every entry equal to the lost network.
            if (activeNetworks.isNotEmpty()) {
                val iterator = activeNetworks.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() == network) iterator.remove()
                }
            }

            if (activeNetworks.isEmpty()) {
                networkAvailable = false
            } else {
                debouncer.stop()
                scheduleNotify()
            }

            Handler(Looper.getMainLooper()).post {
                for (delegate in delegates.toList()) {
                    delegate.onNetworkLost()
                }
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            activeNetworks.clear()

            for (delegate in delegates) {
                delegate.onNetworkLost()
            }
        }
    }

    private var connectivityManager: ConnectivityManager? = null
    private var networkAvailable = false
    private val delegateHolder = DelegateList<ConnectivityDelegate>()
    private val activeNetworks = arrayListOf<Network>()
    /**
     * Its tick handler is set only in startMonitoring.
     */
    private var debouncer = CountdownTimer(1000)
    private val networkCallback = ConnectivityCallback()

    override fun addDelegate(delegate: ConnectivityDelegate) {
        delegateHolder.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: ConnectivityDelegate) {
        delegateHolder.removeDelegate(delegate)
    }

    override val delegates: ArrayList<ConnectivityDelegate>
        get() = delegateHolder.delegates

    private fun scheduleNotify() {
        Handler(Looper.getMainLooper())
            .post {
                // Delegates are copied before iterating, so a listener can add or remove delegates
                // during its callback.
                for (delegate in delegates.toList()) {
                    delegate.onNetworkAvailable()
                }
            }
    }
}

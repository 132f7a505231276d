/*
 * Tracks whether the default network offers internet and publishes the answer as a StateFlow. The
 * first value comes from querying the active network's capabilities at construction, and the
 * callback registered in init keeps it current. Callers must call unregister when done, because
 * registration lasts until then.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Follows the default network: online while it has internet capability. */
class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Must come after connectivityManager, since currentlyOnline reads it while this initializer
     * runs; a null active network starts the flow at false.
     */
    private val online = MutableStateFlow(currentlyOnline())
    val isOnline: StateFlow<Boolean> = online

    /**
     * Declared before init so the callback already exists when it is registered.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // onAvailable gets no capabilities, so it re-queries the active network instead.
        override fun onAvailable(network: Network) = recheck()

        override fun onLost(network: Network) {
            online.value = false
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Sets the value both ways, so a network that stays connected but drops internet
            // capability turns the flow false.
            online.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun recheck() {
        online.value = currentlyOnline()
    }

    fun unregister() = connectivityManager.unregisterNetworkCallback(callback)

    /**
     * A null network or null capabilities makes the safe call yield null, and null == true gives
     * false.
     */
    private fun currentlyOnline(): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

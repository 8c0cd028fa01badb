/*
 * Tracks whether any validated, non-VPN network with internet access exists and publishes the
 * answer as a nullable flow. start registers a connectivity callback whose events update a
 * lock-guarded set of usable networks, and each update republishes whether the set is non-empty.
 * stop unregisters, clears the set and resets the flow to null, so null means not monitoring
 * rather than offline.
 */
package com.garlelio.vpnplugin.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnderlyingNetworkMonitor(context: Context) : UnderlyingNetworkSource {
    private val connectivityManager = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val lock = Any()

    /**
     * Read without the lock as a fast path in start and stop; the recheck inside the lock decides.
     */
    @Volatile
    private var started = false
    private val validatedNetworks = mutableSetOf<Network>()
    private val mutableAvailable = MutableStateFlow<Boolean?>(null)

    override val available: StateFlow<Boolean?> = mutableAvailable.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            update(network)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            update(network, capabilities)
        }

        override fun onLost(network: Network) {
            synchronized(lock) {
                // Callbacks arriving after stop are ignored, as in update.
                if (!started) return
                validatedNetworks.remove(network)
                mutableAvailable.value = validatedNetworks.isNotEmpty()
            }
        }
    }

    override fun start() {
        if (started) return
        synchronized(lock) {
            if (started) return
            started = true
            // The request already asks for internet and non-VPN networks, but isUsable still
            // checks validation and VPN transport on every event.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            connectivityManager.registerNetworkCallback(request, callback)
        }
    }

    override fun stop() {
        if (!started) return
        synchronized(lock) {
            if (!started) return
            started = false
            // A failed unregister is ignored so that the set and the flow are still reset.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            validatedNetworks.clear()
            mutableAvailable.value = null
        }
    }

    private fun update(network: Network, supplied: NetworkCapabilities? = null) {
        // onAvailable passes no capabilities, so they are queried here, outside the lock; a null
        // result counts as unusable and removes the network.
        val capabilities = supplied ?: connectivityManager.getNetworkCapabilities(network)
        synchronized(lock) {
            if (!started) return
            // A network that loses validation is removed here, so availability can turn false
            // without onLost.
            if (isUsable(capabilities)) validatedNetworks.add(network) else validatedNetworks.remove(network)
            mutableAvailable.value = validatedNetworks.isNotEmpty()
        }
    }

    companion object {
        /**
         * Null capabilities give false, because the safe call yields null and null is not equal to
         * true.
         */
        internal fun isUsable(capabilities: NetworkCapabilities?): Boolean =
            capabilities?.run {
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
    }
}

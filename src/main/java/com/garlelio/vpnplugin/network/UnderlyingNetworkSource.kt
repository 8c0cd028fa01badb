package com.garlelio.vpnplugin.network

import kotlinx.coroutines.flow.StateFlow

/**
 * Source of true while at least one network is internet-capable,
 * validated, and not a VPN. Null while not started.
 */
interface UnderlyingNetworkSource {
    /**
     * Null means not started, which is distinct from false: started, but no usable network.
     */
    val available: StateFlow<Boolean?>

    /** Idempotent. Registers the network callback. */
    fun start()

    /** Idempotent. Unregisters and clears collected network state. */
    fun stop()
}

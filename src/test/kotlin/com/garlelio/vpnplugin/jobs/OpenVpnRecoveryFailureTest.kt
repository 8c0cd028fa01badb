/*
 * Loses the network under an OpenVPN session with a 1.5 second reconnect timeout passed to init.
 * The session must end failed with NETWORK_UNAVAILABLE and its backend record released.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OpenVpnRecoveryFailureTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun givesUpWhenTheNetworkStaysAway() {
        host.init(reconnectTimeoutMs = 1_500)
        host.connect(OPENVPN_NODE, "openvpn")
        val listener = host.listen()
        val network = ShadowNetwork.newInstance(100)
        val callback = host.networkCallback()
        // The captured callback is called by hand in place of the system: first a usable network,
        // then its loss. No network returns before the timeout.
        callback.onCapabilitiesChanged(network, host.usableNetwork())
        callback.onLost(network)

        val failed = host.awaitStatus(listener) { it.state == "failed" }
        assertEquals("NETWORK_UNAVAILABLE", failed.errorCode)
        assertEquals(true, failed.recordSynced)
        assertEquals("1", host.history()!!.getString("status"))
    }
}

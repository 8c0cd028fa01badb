/*
 * Takes an OpenVPN session through a network loss and return. The phase goes from connected to
 * waiting_network, with the tunnel still counted as locally connected, then back to connected. The
 * notification text follows each phase.
 */
package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import uts.sdk.modules.YMVPN.VpnStatus

@RunWith(RobolectricTestRunner::class)
class OpenVpnRecoveryJobTest {
    private val host = UniAppHost()
    /**
     * One fake network, id 100, is used for both the lost and the restored reports, so both name
     * the same network.
     */
    private val network = ShadowNetwork.newInstance(100)

    @After
    fun close() = host.close()

    /**
     * Fails unless exactly one notification is posted.
     */
    private fun notificationText() =
        shadowOf(shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentText

    @Test
    fun waitsForTheNetworkThenReconnects() {
        host.init()
        host.connect(OPENVPN_NODE, "openvpn")
        val listener = host.listen()
        val callback = host.networkCallback()
        callback.onCapabilitiesChanged(network, host.usableNetwork())

        callback.onLost(network)
        val waiting = host.awaitStatus(listener) { it.phase == "waiting_network" }
        assertEquals(true, waiting.localConnected)
        // The notification switches to the waiting-for-network text before the network comes back.
        host.await { notificationText().takeIf { it == "等待网络恢复" } }

        // Reporting the same network usable again is what triggers the reconnect.
        callback.onCapabilitiesChanged(network, host.usableNetwork())
        host.awaitStatus(listener) { it.state == "success" }
        // The listener keeps the latest status, so the short reconnecting phase may be passed over.
        val phases = listener.results.map { (it as VpnStatus).phase }
        assertEquals(listOf("connected", "waiting_network", "connected"), phases.filter { it != "reconnecting" })
        host.await { notificationText().takeIf { it == "已连接到香港" } }
    }
}

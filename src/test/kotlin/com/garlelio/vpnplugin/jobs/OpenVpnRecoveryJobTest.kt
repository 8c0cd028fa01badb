package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import uts.sdk.modules.YMVPN.VpnStatus

@RunWith(RobolectricTestRunner::class)
class OpenVpnRecoveryJobTest {
    private val host = UniAppHost()
    private val network = ShadowNetwork.newInstance(100)
    private val usable = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    @After
    fun close() = host.close()

    private fun connectivityCallback() =
        shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

    private fun notificationText() =
        shadowOf(shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentText

    @Test
    fun waitsForTheNetworkThenReconnects() {
        host.init()
        host.connect(OPENVPN_NODE, "openvpn")
        val listener = host.listen()
        val callback = connectivityCallback()
        callback.onCapabilitiesChanged(network, usable)

        callback.onLost(network)
        val waiting = host.awaitStatus(listener) { it.phase == "waiting_network" }
        assertEquals(true, waiting.localConnected)
        host.await { notificationText().takeIf { it == "等待网络恢复" } }

        callback.onCapabilitiesChanged(network, usable)
        host.awaitStatus(listener) { it.state == "success" }
        assertEquals(
            listOf("connected", "waiting_network", "reconnecting", "connected"),
            listener.results.map { (it as VpnStatus).phase },
        )
        host.await { notificationText().takeIf { it == "已连接到香港" } }
    }
}

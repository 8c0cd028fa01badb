package com.garlelio.vpnplugin.jobs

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
    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun waitsForTheNetworkThenReconnects() {
        host.init()
        assertEquals("success", host.connect(OPENVPN_NODE, "openvpn").state)
        val statuses = host.listen()
        val callback = shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(100)
        val usable = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        callback.onCapabilitiesChanged(network, usable)
        callback.onLost(network)
        host.await { statuses.results.lastOrNull()?.let { it as VpnStatus }?.takeIf { it.phase == "waiting_network" } }
        callback.onCapabilitiesChanged(network, usable)
        val recovered = host.await { statuses.results.map { it as VpnStatus }.lastOrNull()?.takeIf { it.state == "success" } }
        println(statuses.results.map { (it as VpnStatus).let { s -> "${s.state}/${s.phase}/${s.errorCode}" } })
        assertEquals("connected", recovered.phase)
    }
}

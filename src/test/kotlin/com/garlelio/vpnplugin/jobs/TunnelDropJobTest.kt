/*
 * Reports the VPN service's single bound connection as disconnected, as when its process dies
 * under an OpenVPN session. The session must fail with OVPN_START_FAILED, drop local connection
 * and release its backend record.
 */
package com.garlelio.vpnplugin.jobs

import android.content.ComponentName
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import com.garlelio.vpnplugin.openvpn.OpenVpnPrototypeService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelDropJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun aTunnelThatDiesEndsTheSession() {
        host.init()
        host.connect(OPENVPN_NODE, "openvpn")
        val listener = host.listen()

        // The system kills the VPN service's process.
        shadowOf(host.app).boundServiceConnections.single()
            .onServiceDisconnected(ComponentName(host.app, OpenVpnPrototypeService::class.java))

        val failed = host.awaitStatus(listener) { it.state == "failed" }
        assertEquals("OVPN_START_FAILED", failed.errorCode)
        assertEquals(true, failed.recordSynced)
        assertEquals(false, failed.localConnected)
        assertEquals("1", host.history()!!.getString("status"))
    }
}

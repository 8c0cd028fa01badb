/*
 * Calls onRevoke on the OpenVPN service, as the system would when revoking VPN permission
 * mid-session. Checks that the session goes idle and the backend record is released.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RevokeJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun revokedPermissionDisconnects() {
        host.init()
        host.connect(OPENVPN_NODE, "openvpn")
        // Listen first so the idle status after revocation is observed.
        val listener = host.listen()

        // The user gives VPN permission to another app: the system revokes it from this one.
        host.openVpnService.onRevoke()

        host.awaitStatus(listener) { it.state == "idle" }
        assertEquals("1", host.history()!!.getString("status"))
    }
}

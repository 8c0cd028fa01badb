/*
 * The status query reports idle before any connect. After a WireGuard connect it reports the same
 * state, server id and operation id the connect returned.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.getStatusByJs

@RunWith(RobolectricTestRunner::class)
class StatusJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun reportsTheCurrentStatus() {
        host.init()
        assertEquals("idle", host.call<VpnStatus> { getStatusByJs(it) }.state)

        val connected = host.connect(WIREGUARD_NODE, "wireguard")
        val status: VpnStatus = host.call { getStatusByJs(it) }
        assertEquals("success", status.state)
        assertEquals(WIREGUARD_NODE, status.serverId)
        // Matching operation ids tie the queried status to that very connect, not just to some
        // success.
        assertEquals(connected.operationId, status.operationId)
    }
}

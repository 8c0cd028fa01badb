/*
 * Checks restore against the backend record. While the device is recorded as connected to a node,
 * restore reconnects there and reports that node's name. Once a disconnect releases the record,
 * restore only ends local state and reports idle.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.DEVICE_ID
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import com.garlelio.vpnplugin.host.UniAppHost.Companion.TOKEN
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.RestoreOptionsJSONObject
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.restoreByJs

@RunWith(RobolectricTestRunner::class)
class RestoreJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    /**
     * Builds restore options from the host's shared token and device id, with the openvpn
     * protocol. Both restore calls use the same options.
     */
    private fun restore(): VpnStatus = host.call {
        restoreByJs(
            RestoreOptionsJSONObject().apply {
                token = TOKEN
                deviceId = DEVICE_ID
                vpnProtocol = "openvpn"
            },
            it,
        )
    }

    @Test
    fun reconnectsToTheRecordedNodeOrEndsLocalState() {
        host.init()
        // An earlier run of the app left the device connected at the backend.
        host.recordConnection(OPENVPN_NODE)

        val restored = restore()
        assertEquals("success", restored.state)
        assertEquals(OPENVPN_NODE, restored.serverId)
        // Restore reports "香港 OpenVPN", unlike the plain "香港" a direct connect reports in the
        // connect test.
        assertEquals("香港 OpenVPN", restored.nodeName)

        host.disconnect(OPENVPN_NODE, "openvpn")
        val ended = restore()
        assertEquals("idle", ended.state)
        assertEquals(false, ended.localConnected)
    }
}

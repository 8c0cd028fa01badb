package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.ConnectOptionsJSONObject
import uts.sdk.modules.YMVPN.InitOptionsJSONObject
import uts.sdk.modules.YMVPN.InitResult
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.connectByJs
import uts.sdk.modules.YMVPN.initByJs

@RunWith(RobolectricTestRunner::class)
class ConnectOpenVpnJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun connectsThroughPermissionDialog() {
        val init: InitResult = host.call { initByJs(InitOptionsJSONObject().apply { baseUrl = host.baseUrl; clientId = "ym-demo-client" }, it) }
        assertEquals(true, init.success)
        val status: VpnStatus = host.call {
            connectByJs(
                ConnectOptionsJSONObject().apply {
                    token = "demo-token"
                    serverId = "202"
                    deviceId = "device-1"
                    vpnProtocol = "openvpn"
                    vpnNodeName = "香港"
                },
                it,
            )
        }
        println("${status.state} ${status.errorCode} ${status.message} ${status.nodeName} ${status.connectedAt}")
        assertEquals("success", status.state)
    }
}

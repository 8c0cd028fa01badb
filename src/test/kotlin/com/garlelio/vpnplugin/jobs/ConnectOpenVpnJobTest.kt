/*
 * Runs one OpenVPN connect through the host and checks the returned status and the backend record
 * it leaves.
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
class ConnectOpenVpnJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun connectsWithTheCredentialsFromConfig() {
        host.init()
        // The node's profile asks for auth-user-pass: the core only connects with credentials.
        val status = host.connect(OPENVPN_NODE, "openvpn")

        assertEquals("success", status.state)
        assertEquals("香港", status.nodeName)
        assertEquals("connected", status.phase)
        // The history record must exist here, since `!!` throws on null. A connected record holds
        // "0"; the disconnect tests expect "1".
        assertEquals("0", host.history()!!.getString("status"))
    }
}

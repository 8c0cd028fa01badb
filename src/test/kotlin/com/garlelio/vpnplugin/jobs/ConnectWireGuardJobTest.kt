/*
 * Connects to the WireGuard node through the host. It checks the returned status, the backend
 * record and the one notification posted while the tunnel is up.
 */
package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectWireGuardJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun connectsAfterThePermissionDialog() {
        host.init()
        val status = host.connect(WIREGUARD_NODE, "wireguard")

        assertEquals("success", status.state)
        assertEquals("东京", status.nodeName)
        assertEquals(true, status.localConnected)
        assertNotNull(status.connectedAt)
        assertEquals("0", host.history()!!.getString("status"))
        // single() fails on zero or several notifications, so a connect must post exactly one. Its
        // text "已连接到东京" says connected to 东京, the node name from the status.
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("已连接到东京", shadowOf(notification).contentText)
    }
}

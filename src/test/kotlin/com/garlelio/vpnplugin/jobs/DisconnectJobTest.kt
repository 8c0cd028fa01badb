/*
 * Tests disconnect after a WireGuard connect: the idle status, the synced backend record and the
 * removed notification. It also checks that a disconnect request's text form hides its token.
 */
package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import com.garlelio.vpnplugin.model.DisconnectRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisconnectJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun takesTheTunnelDownAndReleasesTheServerRecord() {
        host.init()
        host.connect(WIREGUARD_NODE, "wireguard")
        val status = host.disconnect(WIREGUARD_NODE, "wireguard")

        assertEquals("idle", status.state)
        assertEquals(true, status.recordSynced)
        // recordSynced true goes with the record moving from the connected "0" to "1".
        assertEquals("1", host.history()!!.getString("status"))
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun requestTextLeavesTheTokenOut() {
        val request = DisconnectRequest("demo-token", WIREGUARD_NODE, "9774d56d682e549c", "wireguard")

        // toString must not carry the token into logs. Only the token's absence is checked, not
        // how other fields appear.
        assertFalse(request.toString().contains("demo-token"))
    }
}

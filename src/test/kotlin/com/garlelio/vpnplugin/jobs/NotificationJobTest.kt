/*
 * Connects, then fires the notification's disconnect action as the system would. It waits for the
 * listener to report idle, the backend record to read "1" and the notification to be gone.
 */
package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun itsDisconnectActionEndsTheVpn() {
        host.init()
        host.connect(WIREGUARD_NODE, "wireguard")
        // The listener is added before the action is sent, so the idle status that follows is
        // caught.
        val listener = host.listen()
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        val notification = notifications.allNotifications.single()
        assertEquals("VPN", shadowOf(notification).contentTitle)
        assertEquals("已连接到东京", shadowOf(notification).contentText)
        val action = notification.actions.single()
        assertEquals("断开", action.title)

        // Nothing is asserted right after send(); the test waits on the listener for the idle
        // state.
        action.actionIntent.send()

        host.awaitStatus(listener) { it.state == "idle" }
        assertEquals("1", host.history()!!.getString("status"))
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

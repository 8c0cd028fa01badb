package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SessionExpiryJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun disconnectsWhenTheRemainingTimeRunsOut() {
        host.init()
        // This account has one minute left at the backend.
        host.connect(WIREGUARD_NODE, "wireguard", token = "one-minute-token")
        val listener = host.listen()
        // The expiry timer sleeps the minute in real time, then reads the device's clock, which
        // must be past the deadline by then; Robolectric's clock only moves when told to.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))

        val expired = host.awaitStatus(listener, timeoutMillis = 75_000) { it.state == "failed" }
        assertEquals("SESSION_EXPIRED", expired.errorCode)
        assertEquals(false, expired.localConnected)
        assertEquals("1", host.history()!!.getString("status"))
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        host.await { notifications.allNotifications.singleOrNull()?.let { shadowOf(it).contentText }?.takeIf { it == "VPN使用时间已到期，连接已断开" } }
    }
}

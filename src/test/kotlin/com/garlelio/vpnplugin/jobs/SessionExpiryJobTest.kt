package com.garlelio.vpnplugin.jobs

import android.app.NotificationManager
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import uts.sdk.modules.YMVPN.VpnStatus

@RunWith(RobolectricTestRunner::class)
class SessionExpiryJobTest {
    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun disconnectsWhenTheRemainingTimeRunsOut() {
        host.init()
        assertEquals("success", host.connect(WIREGUARD_NODE, "wireguard", token = "one-minute-token").state)
        val statuses = host.listen()
        // The expiry timer sleeps the minute in real time, then reads the device's clock, which
        // must be past the deadline by then; Robolectric's clock only moves when told to.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val expired = host.await(75_000) { statuses.results.map { it as VpnStatus }.lastOrNull()?.takeIf { it.state == "failed" } }
        println(statuses.results.map { (it as VpnStatus).let { s -> "${s.state}/${s.phase}/${s.errorCode}/${s.recordSynced}" } })
        assertEquals("SESSION_EXPIRED", expired.errorCode)
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println(shadowOf(notification).contentText)
        println(host.history())
    }
}

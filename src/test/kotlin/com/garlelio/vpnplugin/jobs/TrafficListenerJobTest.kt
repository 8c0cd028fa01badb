/*
 * Adds a traffic listener during an OpenVPN session and checks its samples. Counters grow, both
 * rates are positive, and samples are about a second apart and share one generation. After removal
 * no further samples arrive.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.OPENVPN_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.RemoveListenerResult
import uts.sdk.modules.YMVPN.VpnTraffic
import uts.sdk.modules.YMVPN.addTrafficListenerByJs
import uts.sdk.modules.YMVPN.removeTrafficListenerByJs

@RunWith(RobolectricTestRunner::class)
class TrafficListenerJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun samplesOnceASecondWhileConnected() {
        host.init()
        host.connect(OPENVPN_NODE, "openvpn")
        val listener = UniAppHost.JsCallback().also { addTrafficListenerByJs(it) }
        val samples = host.await {
            // Samples marked not available are dropped; the wait ends once three available ones
            // exist.
            listener.results.map { it as VpnTraffic }.filter { it.available }.takeIf { it.size >= 3 }
        }

        val (first, second, third) = samples
        assertTrue(third.receivedBytes.toLong() > second.receivedBytes.toLong())
        assertTrue(third.downloadBytesPerSecond.toDouble() > 0.0 && third.uploadBytesPerSecond.toDouble() > 0.0)
        // sampledAt is in milliseconds. For example 2000 and 3050 give 1.05 s, inside the allowed
        // 0.7 to 1.3 s band.
        assertEquals(1.0, (third.sampledAt.toDouble() - second.sampledAt.toDouble()) / 1000, 0.3)
        assertEquals(first.generation, third.generation)

        val removed: RemoveListenerResult = host.call { removeTrafficListenerByJs(first.listenerId, it) }
        assertEquals(true, removed.success)
        val heard = listener.results.size
        // Two seconds would cover about two more samples if the listener were still attached.
        host.pass(2_000)
        assertEquals(heard, listener.results.size)
    }
}

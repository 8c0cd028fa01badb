/*
 * On add, the state listener gets the current status at once. It then gets each status of a
 * connect in order, each tagged with its listener id. After removal it hears nothing more, and
 * removing the same id again reports failure.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.RemoveListenerResult
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.removeStateListenerByJs

@RunWith(RobolectricTestRunner::class)
class StateListenerJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun receivesEveryStatusUntilRemoved() {
        host.init()
        val listener = host.listen()
        val first = host.awaitStatus(listener) { true }
        assertEquals("idle", first.state)

        host.connect(WIREGUARD_NODE, "wireguard")
        val states = listener.results.map { (it as VpnStatus).state }
        // distinct() collapses repeats, so several loading updates still pass; the order idle,
        // loading, success must hold.
        assertEquals(listOf("idle", "loading", "success"), states.distinct())
        // The latest status carries the same listener id as the first one.
        assertEquals(first.listenerId, (listener.results.last() as VpnStatus).listenerId)

        val removed: RemoveListenerResult = host.call { removeStateListenerByJs(first.listenerId!!, it) }
        assertEquals(true, removed.success)
        val heard = listener.results.size
        host.disconnect(WIREGUARD_NODE, "wireguard")
        // The count taken before disconnect must not grow.
        assertEquals(heard, listener.results.size)
        assertEquals(false, host.call<RemoveListenerResult> { removeStateListenerByJs(first.listenerId!!, it) }.success)
    }
}

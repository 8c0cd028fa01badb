/*
 * Init succeeds on a fresh host. Once a tunnel is up it is refused with ALREADY_CONNECTED, so init
 * cannot be rerun mid-session.
 */
package com.garlelio.vpnplugin.jobs

import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun pointsThePlugInAtTheBackendAndRefusesWhileConnected() {
        assertEquals(true, host.init().success)
        assertEquals("success", host.connect(WIREGUARD_NODE, "wireguard").state)

        // This second init comes while connected and reports success false rather than throwing.
        val refused = host.init()
        assertEquals(false, refused.success)
        assertEquals("ALREADY_CONNECTED", refused.errorCode)
    }
}

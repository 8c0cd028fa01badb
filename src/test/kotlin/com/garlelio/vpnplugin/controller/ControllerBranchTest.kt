/*
 * Drives a VpnController built with the real DefaultVpnApi and engine factory against a
 * ScriptedBackend under Robolectric. It checks the branches around a connect: refusals before any
 * connect request, release of a history record left connected, rollback after a failing config,
 * cancellation by a later call, and engine error codes per protocol. Suspending controller calls
 * run on Dispatchers.IO through run, while the test thread turns the main looper in host.await
 * until a status arrives. The host is given the scripted backend's URL, so it starts no server of
 * its own, and the recorded requests are what most assertions check.
 */
package com.garlelio.vpnplugin.controller

import android.content.Intent
import com.garlelio.vpnplugin.api.DefaultVpnApi
import com.garlelio.vpnplugin.engine.DefaultVpnEngineFactory
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.host.ScriptedBackend
import com.garlelio.vpnplugin.host.ScriptedBackend.Companion.OPENVPN_PROFILE
import com.garlelio.vpnplugin.host.ScriptedBackend.Companion.config
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.DisconnectRequest
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ControllerBranchTest {
    private val backend = ScriptedBackend()
    private val host = UniAppHost(backend.baseUrl)
    /**
     * Built directly with two arguments, so the remaining constructor parameters keep their
     * defaults.
     */
    private val controller = VpnController(DefaultVpnApi(backend.baseUrl, "client-1"), DefaultVpnEngineFactory(host.app))
    /**
     * Node 101 over WireGuard; tests copy it to change the protocol or the node.
     */
    private val wireGuard = ConnectRequest("token-1", "101", "device-1", "wireguard", "东京")

    /**
     * A null prepare result means VPN permission is already granted.
     */
    @Before
    fun permissionGranted() = ShadowVpnService.setPrepareResult(null)

    @After
    fun close() = backend.close()

    /**
     * The operation runs on an IO thread and stores its status; host.await keeps the main looper
     * turning until that status is set.
     */
    private fun run(operation: suspend () -> VpnStatus): VpnStatus {
        val result = AtomicReference<VpnStatus>()
        CoroutineScope(Dispatchers.IO).launch { result.set(operation()) }
        return host.await { result.get() }
    }

    @Test
    fun endsBeforeConnectWithoutProtocolOrPermission() {
        // The backend saw a single history request across both refused calls and no connect.
        assertEquals(VpnErrorCode.UNSUPPORTED_PROTOCOL, run { controller.connect(wireGuard.copy(vpnProtocol = "ikev2")) }.errorCode)
        // A non-null intent from prepare means permission has not been granted.
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(VpnErrorCode.VPN_PERMISSION_REQUIRED, run { controller.connect(wireGuard) }.errorCode)
        assertEquals(listOf("history"), backend.requests)
    }

    @Test
    fun releasesARecordLeftConnectedBeforeConnecting() {
        // Status "0" on an earlier record for node 7 makes the controller send disconnect:7 before
        // connect:101, as the request order shows.
        backend.reply("history", 200, """{"code":200,"data":{"id":3,"serverId":"7","status":"0"}}""")
        assertEquals(VpnState.SUCCESS, run { controller.connect(wireGuard) }.state)
        assertEquals(listOf("history", "disconnect:7", "connect:101", "config:101"), backend.requests)

        // A second controller, so the first one's session is not carried over; the history reply
        // still lists node 7.
        val other = VpnController(DefaultVpnApi(backend.baseUrl, "client-1"), DefaultVpnEngineFactory(host.app))
        // The release of node 7 now fails with HTTP 500, so connect is never sent.
        backend.reply("disconnect", 500, "{}")
        assertEquals(VpnErrorCode.HISTORY_CLEANUP_FAILED, run { other.connect(wireGuard) }.errorCode)
        // A status of "2" in the history record is refused as HISTORY_INVALID.
        backend.reply("history", 200, """{"code":200,"data":{"id":3,"serverId":"7","status":"2"}}""")
        assertEquals(VpnErrorCode.HISTORY_INVALID, run { other.connect(wireGuard) }.errorCode)
        // Only the first controller's connect ever reached the backend.
        assertEquals(1, backend.requests.count { it.startsWith("connect") })
    }

    @Test
    fun configFailuresRollTheServerRecordBack() {
        // Each failing config ends with the record released, as config:101 followed by
        // disconnect:101. A 404 gives NODE_UNAVAILABLE, time 0 gives SESSION_EXPIRED, and an
        // unusable profile gives CONFIG_INVALID.
        for ((reply, code) in listOf(
            (404 to "{}") to VpnErrorCode.NODE_UNAVAILABLE,
            (200 to config(ScriptedBackend.WIREGUARD_PROFILE, time = 0)) to VpnErrorCode.SESSION_EXPIRED,
            (200 to config("[Interface]\nPrivateKey = nope", time = 30)) to VpnErrorCode.CONFIG_INVALID,
        )) {
            backend.reply("config", reply.first, reply.second)
            val status = run { controller.connect(wireGuard) }
            assertEquals(code, status.errorCode)
            assertEquals(listOf("config:101", "disconnect:101"), backend.requests.takeLast(2))
        }
        // An OpenVPN profile with a username but no password is refused, and node 202 is released
        // as well.
        backend.reply("config", 200, config(OPENVPN_PROFILE, time = 30, username = "user", password = null))
        val noPassword = run { controller.connect(wireGuard.copy(serverId = "202", vpnProtocol = "openvpn")) }
        assertEquals(VpnErrorCode.OVPN_CREDENTIALS_REQUIRED, noPassword.errorCode)
        assertEquals(listOf("config:202", "disconnect:202"), backend.requests.takeLast(2))

        // Both config and the rollback disconnect fail, so the status reports
        // ROLLBACK_DISCONNECT_FAILED with recordSynced false.
        backend.reply("config", 404, "{}")
        backend.reply("disconnect", 500, "{}")
        val unsynced = run { controller.connect(wireGuard) }
        assertEquals(VpnErrorCode.ROLLBACK_DISCONNECT_FAILED, unsynced.errorCode)
        assertEquals(false, unsynced.recordSynced)
    }

    @Test
    fun aConnectCancelledAfterConnectIsRolledBackOnce() {
        val release = CountDownLatch(1)
        // The config reply blocks on the latch, holding the first connect inside its config
        // request until the test releases it.
        backend.reply("config") { release.await(); 200 to config(ScriptedBackend.WIREGUARD_PROFILE, time = 30) }
        CoroutineScope(Dispatchers.IO).launch { controller.connect(wireGuard) }
        // Waits until config:101 is recorded, that is, until the connect is parked inside it.
        host.await { backend.requests.takeIf { "config:101" in it } }

        // A disconnect cancels the connect: the rollback releases the record, the disconnect doesn't again.
        val stopped = run { controller.disconnect(DisconnectRequest("token-1", "101", "device-1", "wireguard")) }
        assertEquals(VpnState.IDLE, stopped.state)
        assertEquals(listOf("history", "connect:101", "config:101", "disconnect:101"), backend.requests)

        // Another connect cancels it: the rollback still releases the first record.
        CoroutineScope(Dispatchers.IO).launch { controller.connect(wireGuard) }
        // The second connect to 101 is parked in config too; both wait on the same latch.
        host.await { backend.requests.takeIf { it.count { request -> request == "config:101" } == 2 } }
        // Replaces the blocking script so the connect to 102 gets an immediate reply.
        backend.reply("config", 200, config(ScriptedBackend.WIREGUARD_PROFILE, time = 30))
        assertEquals(VpnState.SUCCESS, run { controller.connect(wireGuard.copy(serverId = "102")) }.state)
        // The latch opens only after 102 has connected; the last three requests show 101's record
        // released before connect:102.
        release.countDown()
        assertEquals(listOf("disconnect:101", "connect:102", "config:102"), backend.requests.takeLast(3))
    }

    @Test
    fun mapsEngineErrorsToEachProtocolsCodes() {
        val openVpn = wireGuard.copy(vpnProtocol = "openvpn")
        // For WireGuard, CONNECTION_TIMEOUT maps to the handshake timeout, while AUTH_FAILED falls
        // to WG_START_FAILED.
        assertEquals(VpnErrorCode.WG_HANDSHAKE_TIMEOUT, controller.startErrorCode(wireGuard, EngineErrorCode.CONNECTION_TIMEOUT))
        assertEquals(VpnErrorCode.WG_START_FAILED, controller.startErrorCode(wireGuard, EngineErrorCode.AUTH_FAILED))
        // For OpenVPN, CREDENTIALS_REQUIRED shares AUTH_FAILED's code, and PROFILE_INVALID maps to
        // the generic start failure.
        for ((engineCode, code) in listOf(
            EngineErrorCode.AUTH_FAILED to VpnErrorCode.OVPN_AUTH_FAILED,
            EngineErrorCode.CREDENTIALS_REQUIRED to VpnErrorCode.OVPN_AUTH_FAILED,
            EngineErrorCode.TLS_FAILED to VpnErrorCode.OVPN_TLS_FAILED,
            EngineErrorCode.DNS_FAILED to VpnErrorCode.OVPN_DNS_FAILED,
            EngineErrorCode.NETWORK_FAILED to VpnErrorCode.OVPN_NETWORK_FAILED,
            EngineErrorCode.CONNECTION_TIMEOUT to VpnErrorCode.OVPN_CONNECTION_TIMEOUT,
            EngineErrorCode.PROFILE_INVALID to VpnErrorCode.OVPN_START_FAILED,
        )) {
            assertEquals(code, controller.startErrorCode(openVpn, engineCode))
        }
    }
}

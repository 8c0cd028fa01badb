/*
 * Adapts a WireGuard backend to the shared VPN engine contract and publishes every status it
 * returns through a state flow that status() also reads. start moves to CONNECTING, parses the
 * profile, starts the backend, then polls backend statistics until traffic shows the tunnel works
 * or a timeout elapses. Each failure path goes through fail, which records a FAILED status with an
 * error code.
 */
package com.garlelio.vpnplugin.wireguard

import android.content.Intent

import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.ProfileSummary
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnProtocol

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * now is an injectable clock; with the defaults, verification polls every 500 ms for up to 15 000
 * ms, about 30 checks.
 */
class WireGuardVpnEngine(
    private val backend: WireGuardEngine,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val verificationTimeoutMs: Long = 15_000,
    private val verificationPollMs: Long = 500,
) : VpnEngine {
    override val protocol: VpnProtocol = VpnProtocol.WIREGUARD
    private val mutableStates = MutableStateFlow(EngineStatus(EngineState.IDLE))
    override val states = mutableStates.asStateFlow()

    override fun permissionIntent(): Intent? = backend.permissionIntent()

    override fun validateProfile(content: String): ProfileSummary {
        // The parsed result is discarded; a parse exception propagates to the caller as the only
        // sign of an invalid profile.
        backend.parseConfig(content)
        return ProfileSummary(VpnProtocol.WIREGUARD, "", 0, "udp", false, false, false, false, false)
    }

    override suspend fun start(profile: String, username: String?, password: String?, sessionName: String?): EngineStatus {
        mutableStates.value = EngineStatus(EngineState.CONNECTING)
        val config = try {
            backend.parseConfig(profile)
        } catch (_: Exception) {
            return fail(EngineErrorCode.PROFILE_INVALID, "WireGuard配置无效")
        }
        // Taken before backend.start, so a handshake left over from an earlier session is older
        // and does not count.
        val startedAt = now()
        val baseline = try {
            backend.start(config)
        } catch (_: Exception) {
            return fail(EngineErrorCode.CORE_FAILED, "WireGuard启动失败")
        }
        // Connected once a handshake newer than the start time is seen and bytes were received since the baseline
        val verified = withTimeoutOrNull(verificationTimeoutMs) {
            var current = backend.statistics()
            // A null handshake counts as 0 and keeps waiting; with a baseline of 1200 received
            // bytes, a fresh handshake but still 1200 bytes means another poll.
            while ((current.latestHandshakeAt ?: 0L) < startedAt ||
                current.receivedBytes <= baseline.receivedBytes
            ) { delay(verificationPollMs); current = backend.statistics() }
            true
        } == true
        if (verified) return EngineStatus(EngineState.CONNECTED).also { mutableStates.value = it }
        backend.stop()
        return fail(EngineErrorCode.CONNECTION_TIMEOUT, "WireGuard连接超时")
    }

    override suspend fun stop(): EngineStatus {
        // A stop error leaves the state FAILED instead of IDLE.
        return try { backend.stop(); EngineStatus(EngineState.IDLE).also { mutableStates.value = it } } catch (_: Exception) { fail(EngineErrorCode.STOP_FAILED, "WireGuard停止失败") }
    }

    override fun status() = mutableStates.value

    private fun fail(code: EngineErrorCode, message: String) = EngineStatus(EngineState.FAILED, code, message).also { mutableStates.value = it }
}

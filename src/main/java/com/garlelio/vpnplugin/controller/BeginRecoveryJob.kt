/*
 * Recovers a VPN session after its connection drops. It first publishes a waiting or reconnecting
 * status, then waits for the underlying network and calls engine.reconnect after each configured
 * retry delay, all inside one overall timeout. Each step rechecks isRecoveryCurrent against the
 * generation, session and engine, so a recovery that has been overtaken stops without publishing
 * anything. On success it shows connected and publishes SUCCESS. On failure it picks an error
 * code, detaches reconnectJob, disconnects, and then publishes FAILED with the disconnect's
 * recordSynced result.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.network.UnderlyingNetworkSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun VpnController.beginRecoveryJob(
    monitor: UnderlyingNetworkSource,
    generation: Long,
    activeSession: VpnController.Session,
    engine: VpnEngine,
) {
    // available.value may be null before the monitor reports anything, and only an explicit true
    // counts as a usable network.
    var sawUsableNetwork = monitor.available.value == true
    var exhaustedRetries = false
    log("OpenVPN进入恢复 generation=$generation networkAvailable=$sawUsableNetwork")

    publishCurrent(
        VpnStatus(
            state = VpnState.LOADING,
            serverId = activeSession.request.serverId,
            connectedAt = activeSession.connectedAt,
            message = if (sawUsableNetwork) "正在恢复安全连接" else "等待网络恢复",
            nodeName = activeSession.request.vpnNodeName,
            localConnected = true,
            phase =
                if (sawUsableNetwork) VpnPhase.RECONNECTING
                else VpnPhase.WAITING_NETWORK,
        ),
    )
    if (sawUsableNetwork) foregroundLifecycle.showReconnecting(activeSession.request.vpnNodeName) else
        foregroundLifecycle.showWaitingNetwork(activeSession.request.vpnNodeName)

    // Any result other than true counts as not recovered, including the null returned when the
    // timeout expires.
    val recovered = withTimeoutOrNull(reconnectTimeoutMillis) {
        if (!sawUsableNetwork) {
            // filterNotNull skips the unknown state, and first { it } suspends until the monitor
            // reports true.
            monitor.available.filterNotNull().first { it }
            sawUsableNetwork = true
            // Lets the returned network settle before the first reconnect attempt.
            delay(networkStabilizationMillis)
        }
        for (retryDelay in reconnectRetryDelays) {
            // The session or engine may be replaced while this code is suspended, so it is checked
            // both before and after the waits.
            if (!isRecoveryCurrent(generation, activeSession, engine)) return@withTimeoutOrNull false
            if (monitor.available.value != true) {
                publishRecoveryWaiting(activeSession)
                monitor.available.filterNotNull().first { it }
                delay(networkStabilizationMillis)
            }
            // A delay of zero or less retries at once.
            if (retryDelay > 0) delay(retryDelay)
            if (!isRecoveryCurrent(generation, activeSession, engine)) return@withTimeoutOrNull false
            publishRecoveryReconnecting(activeSession)
            val reconnectResult = engine.reconnect()
            log(
                "OpenVPN恢复尝试 generation=$generation " +
                    "result=${reconnectResult.state} code=${reconnectResult.errorCode}",
            )
            // Any other engine state moves on to the next delay, so there is one reconnect attempt
            // per delay entry.
            if (reconnectResult.state == EngineState.CONNECTED) return@withTimeoutOrNull true
        }
        // Set only when every attempt ran and none connected. If the timeout cuts the loop short,
        // this line is skipped and the flag stays false.
        exhaustedRetries = true
        false
    } == true

    // A stale recovery returns here without changing the status or the notification.
    if (!isRecoveryCurrent(generation, activeSession, engine)) return

    if (recovered) {
        log("OpenVPN恢复成功 generation=$generation")
        foregroundLifecycle.showConnected(activeSession.request.vpnNodeName)
        publishCurrent(
            VpnStatus(
                state = VpnState.SUCCESS,
                serverId = activeSession.request.serverId,
                connectedAt = activeSession.connectedAt,
                nodeName = activeSession.request.vpnNodeName,
                localConnected = true,
            ),
        )
    } else {
        // If the network never came back before the timeout, the code is NETWORK_UNAVAILABLE. If
        // the network was seen but the timeout hit during the retries, the code is
        // RECONNECT_TIMEOUT.
        val errorCode = when {
            !sawUsableNetwork -> VpnErrorCode.NETWORK_UNAVAILABLE
            exhaustedRetries -> VpnErrorCode.RECONNECT_FAILED
            else -> VpnErrorCode.RECONNECT_TIMEOUT
        }
        log("OpenVPN恢复失败 generation=$generation code=$errorCode")
        // Disconnect first so the FAILED status carries its recordSynced result. The job is
        // detached first, as ExpiryMonitor does, so the disconnect does not cancel the job running it.
        reconnectJob = null
        val disconnectSynced = disconnectConnection(activeSession.request).recordSynced
        publishCurrent(
            VpnStatus(
                state = VpnState.FAILED,
                serverId = activeSession.request.serverId,
                errorCode = errorCode,
                message =
                    if (!sawUsableNetwork) "网络长时间不可用"
                    else "VPN连接恢复失败，请重试",
                recordSynced = disconnectSynced,
                localConnected = false,
            ),
        )
    }
}

/*
 * Reacts to engine status updates for one session, and ends or recovers it when the engine reports
 * FAILED or IDLE. Before acting, each update is checked under sessionMutex against the
 * controller's current session generation and active engine, so events from a replaced session or
 * engine are dropped. A terminal event then either starts recovery, or clears the session, stops
 * the foreground lifecycle, asks the remote API to disconnect and publishes a FAILED status.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class EngineStatusCollector(
    private val ignoredStatus: EngineStatus?,
    private val controller: VpnController,
    private val activeSession: VpnController.Session,
    private val engine: VpnEngine,
) : FlowCollector<EngineStatus> {
    /**
     * Set after the first emission, so the ignored status is skipped at most once, and only if it
     * arrives first.
     */
    private var initialIgnored = false

    override suspend fun emit(status: EngineStatus) {
        // The status already present when observation started is skipped once.
        if (!initialIgnored && status == ignoredStatus) {
            initialIgnored = true
            return
        }
        initialIgnored = true
        // Only FAILED and IDLE can end a session, so every other state is ignored.
        if (status.state != EngineState.FAILED && status.state != EngineState.IDLE) {
            return
        }
        val current = controller.sessionMutex.withLock {
            controller.session?.generation == activeSession.generation && controller.activeEngine === engine
        }
        if (!current) {
            return
        }
        // A nonzero reconnectOwner means recovery is running, so this end event is only logged and
        // otherwise ignored.
        if (controller.reconnectOwner.get() != 0L) {
            controller.log("忽略恢复期间的旧OpenVPN结束事件 state=${status.state} code=${status.errorCode}")
            return
        }
        if (controller.shouldRecover(activeSession, status)) {
            controller.beginRecovery(activeSession, engine)
            return
        }
        // Checked again under the lock because the session may have changed during the earlier
        // steps, so only the matching session is cleared.
        controller.sessionMutex.withLock {
            if (controller.session?.generation == activeSession.generation && controller.activeEngine === engine) {
                controller.session = null
                controller.activeEngine = null
            }
        }
        controller.foregroundLifecycle.stop()
        val disconnect = controller.api.disconnect(activeSession.request)
        // A failed remote disconnect leaves the server record unsynced, so reconciliation for this
        // request is invalidated and recordSynced is published as false.
        if (disconnect !is ApiResult.Success) {
            controller.invalidateReconciliation(activeSession.request)
        }
        controller.publishCurrent(
            VpnStatus(
                VpnState.FAILED,
                activeSession.request.serverId,
                errorCode = controller.startErrorCode(activeSession.request, status.errorCode ?: EngineErrorCode.CORE_FAILED),
                message = status.message ?: "VPN连接已异常断开",
                recordSynced = disconnect is ApiResult.Success,
                localConnected = false,
            ),
        )
    }
}

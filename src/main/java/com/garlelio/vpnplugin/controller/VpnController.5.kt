package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnEngineFactory
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController(
    private val api: VpnApi,
    private val engineFactory: VpnEngineFactory,
    private val foregroundLifecycle: VpnForegroundLifecycle,
    private val reconcileScope: CoroutineScope,
) {
    /**
     * Read outside sessionMutex (as rollback does), so writes made under the lock stay visible.
     */
    @Volatile
    private var activeEngine: VpnEngine? = null
    private var session: Session? = null
    private val sessionMutex = Mutex()
    private var engineMonitor: Job? = null

    private suspend fun restoreInternal(credentials: VpnCredentials, operationId: Long): VpnStatus {
        when (val history = api.history(credentials)) {
            is ApiResult.Failure -> return fail(operationId, null, apiErrorCode(history, VpnErrorCode.HISTORY_REQUEST_FAILED), history.message)
            is ApiResult.Success -> {
                // A missing history record is treated as nothing to restore and reported as IDLE.
                val remote = history.value ?: return publish(operationId, VpnStatus(VpnState.IDLE))
                when (remote.status) {
                    "1" -> {
                        // The monitor is cancelled before the engine stops, so states emitted
                        // during the stop never reach it.
                        stopEngineMonitor()
                        sessionMutex.withLock {
                            // A stop that throws is ignored here; local state is cleared and IDLE
                            // is published regardless.
                            activeEngine?.let { runCatching { it.stop() } }
                            activeEngine = null
                            session = null
                        }
                        foregroundLifecycle.stop()
                        return publish(operationId, VpnStatus(VpnState.IDLE))
                    }
                    "0" -> Unit
                    else -> {
                        // Only "1" and "0" are accepted; "1" tears down local state, "0"
                        // reconnects to the recorded node.
                        return fail(operationId, remote.serverId, VpnErrorCode.HISTORY_INVALID, "历史节点状态无效")
                    }
                }
                val serverId = remote.serverId ?: return fail(
                    operationId, null, VpnErrorCode.HISTORY_INVALID, "历史记录缺少节点ID"
                )
                // Only an IllegalArgumentException from the factory maps to UNSUPPORTED_PROTOCOL;
                // other exceptions propagate.
                val engine = try {
                    engineFactory.engine(credentials.vpnProtocol)
                } catch (e: IllegalArgumentException) {
                    return fail(operationId, serverId, VpnErrorCode.UNSUPPORTED_PROTOCOL, "不支持的VPN协议")
                }
                // A pending permission intent ends the restore before any connect attempt.
                if (engine.permissionIntent() != null) {
                    return fail(operationId, serverId, VpnErrorCode.VPN_PERMISSION_REQUIRED, "需要获得VPN连接权限，请确认授权")
                }
                return connectInternal(
                    request = ConnectRequest(
                        token = credentials.token,
                        serverId = serverId,
                        deviceId = credentials.deviceId,
                        vpnProtocol = credentials.vpnProtocol,
                        serverName = remote.serverName ?: remote.cityName,
                    ),
                    operationId = operationId,
                    backendAlreadyConnected = true,
                )
            }
        }
    }

    private suspend fun rollbackAndFail(
        request: ConnectRequest,
        operationId: Long,
        tunnelError: VpnErrorCode,
        tunnelMessage: String?,
    ): VpnStatus {
        val rollback = rollback(request)
        // A failed local stop takes precedence over the sync result, which is never attempted in
        // that case.
        return when {
            !rollback.localStopped -> fail(operationId, request.serverId, VpnErrorCode.VPN_STOP_FAILED, "VPN关闭未完成，请重试断开", false, true)
            rollback.recordSynced -> fail(operationId, request.serverId, tunnelError, tunnelMessage)
            else -> fail(operationId, request.serverId, VpnErrorCode.ROLLBACK_DISCONNECT_FAILED, "VPN已关闭，但服务器状态回滚失败", synced = false)
        }
    }

    private suspend fun rollback(request: ConnectRequest): RollbackResult {
        log("开始回滚 serverId=${request.serverId}")
        // The engine is captured before stopping so the mutex block clears activeEngine only if no
        // other engine replaced it.
        val engine = activeEngine
        stopEngineMonitor()
        stopRecoveryAndNetworkMonitoring()
        if (engine != null) {
            // A throwing stop counts as a FAILED stop, so session state and the server record stay
            // untouched.
            val stop = runCatching { engine.stop() }.getOrElse {
                EngineStatus(EngineState.FAILED, EngineErrorCode.STOP_FAILED, "VPN断开未完成，请重试")
            }
            // Anything other than IDLE leaves the tunnel possibly up, so the server is not told to
            // disconnect.
            if (stop.state != EngineState.IDLE) {
                logError("回滚停止Tunnel", request, stop.message ?: "VPN断开未完成")
                return RollbackResult(localStopped = false, recordSynced = false)
            }
        }
        sessionMutex.withLock {
            if (activeEngine === engine) activeEngine = null
            session = null
        }
        foregroundLifecycle.stop()
        return when (val disconnect = api.disconnect(request)) {
            is ApiResult.Success -> {
                log("回滚/disconnect成功 serverId=${request.serverId}")
                RollbackResult(localStopped = true, recordSynced = true)
            }
            is ApiResult.Failure -> {
                invalidateReconciliation(request)
                logApiFailure("回滚/disconnect", request, disconnect)
                RollbackResult(localStopped = true, recordSynced = false)
            }
        }
    }

    private fun observeEngine(session: Session, engine: VpnEngine, ignoreCurrent: Boolean = false) {
        stopEngineMonitor()
        // The state the engine is in right now is skipped by the monitor when asked to.
        val ignored = if (ignoreCurrent) engine.states.value else null
        engineMonitor = reconcileScope.launch {
            // Skipping compares by identity, so a new but equal state emitted later is still
            // handled.
            engine.states.collect { current ->
                if (current === ignored) return@collect
                // Only react while this session is still the active one.
                val stillActive = sessionMutex.withLock {
                    this@VpnController.session === session
                }
                if (!stillActive) return@collect
                if (current.state == EngineState.FAILED) {
                    rollback(session.request)
                }
            }
        }
    }

    private fun stopEngineMonitor() {
        engineMonitor?.cancel()
        engineMonitor = null
    }
}

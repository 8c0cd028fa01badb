package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.TunnelCounters
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController internal constructor(
    private val api: VpnApi,
    private val sessionMutex: Mutex,
    private val mutableStatus: MutableStateFlow<VpnStatus>,
) {
    private var session: Session? = null

    val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()

    @Volatile
    internal var activeEngine: VpnEngine? = null

    private val reconcileMutex = Mutex()
    private val reconcileScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var activeReconcile: ReconcileTask? = null
    private var lastSuccessfulReconcileKey: String? = null

    internal suspend fun readTraffic(): Pair<Long, TunnelCounters>? {
        val activeSession = sessionMutex.withLock { session } ?: return null
        val engine = activeEngine ?: return null
        if (currentStatus().phase.name != "CONNECTED") return null
        val counters = engine.trafficCounters() ?: return null
        // Only report the counters if the session and engine are still the same ones.
        return sessionMutex.withLock {
            val current = session
            val currentEngine = activeEngine
            if (
                current !== activeSession ||
                currentEngine !== engine ||
                engine.status().state != EngineState.CONNECTED
            ) {
                null
            } else {
                // The generation lets the caller tell which session these counters belong to.
                activeSession.generation to counters
            }
        }
    }

    private suspend fun ensureReconciled(request: ConnectRequest): ReconcileResult {
        val key = reconcileKey(request)
        // A live session and engine already show the remote state is usable, so the key is
        // recorded without calling the server.
        val hasActiveSession = sessionMutex.withLock { session } != null && activeEngine != null
        if (hasActiveSession) {
            reconcileMutex.withLock { lastSuccessfulReconcileKey = key }
            return ReconcileResult.Success
        }
        val task = reconcileMutex.withLock {
            // Returns from ensureReconciled while still holding the lock; a key already reconciled
            // skips the network.
            if (lastSuccessfulReconcileKey == key) {
                return ReconcileResult.Success
            }
            val existing = activeReconcile?.takeIf { it.key == key }
            if (existing != null) {
                existing.deferred
            } else {
                // Runs in reconcileScope, outside the caller's coroutine, and is shared
                // by callers asking for the same key.
                val created = reconcileScope.async { reconcileRemote(request) }
                activeReconcile = ReconcileTask(key, created)
                created
            }
        }
        val result = task.await()
        reconcileMutex.withLock {
            // Only the caller whose task is still registered records the outcome and clears it, so
            // a finished task never overwrites or removes a newer one for another key.
            if (activeReconcile?.deferred === task) {
                if (result == ReconcileResult.Success) lastSuccessfulReconcileKey = key
                activeReconcile = null
            }
        }
        return result
    }

    private suspend fun reconcileRemote(request: ConnectRequest): ReconcileResult {
        return try {
            val credentials = VpnCredentials(
                token = request.token,
                deviceId = request.deviceId,
                vpnProtocol = request.vpnProtocol,
            )
            when (val history = api.history(credentials)) {
                is ApiResult.Failure -> ReconcileResult.Failure(
                    serverId = null,
                    code = apiErrorCode(history, VpnErrorCode.HISTORY_REQUEST_FAILED),
                    message = history.message,
                )
                is ApiResult.Success -> {
                    // No history record means nothing to clean up.
                    val record = history.value ?: return ReconcileResult.Success
                    when (record.status) {
                        "1" -> ReconcileResult.Success
                        "0" -> {
                            val serverId = record.serverId
                                ?: return ReconcileResult.Failure(
                                    serverId = null,
                                    code = VpnErrorCode.HISTORY_INVALID,
                                    message = "历史记录缺少节点ID",
                                )
                            // The disconnect goes to the server named in the history, not the one
                            // in the new request.
                            val cleanupRequest = request.copy(serverId = serverId)
                            when (api.disconnect(cleanupRequest)) {
                                is ApiResult.Success -> ReconcileResult.Success
                                is ApiResult.Failure -> ReconcileResult.Failure(
                                    serverId = serverId,
                                    code = VpnErrorCode.HISTORY_CLEANUP_FAILED,
                                    message = "上次连接状态清理失败，请检查网络后重试",
                                )
                            }
                        }
                        else -> ReconcileResult.Failure(
                            serverId = record.serverId,
                            code = VpnErrorCode.HISTORY_INVALID,
                            message = "历史节点状态无效",
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception, including a failed disconnect call, becomes a history request failure
            // instead of propagating.
            ReconcileResult.Failure(
                serverId = null,
                code = VpnErrorCode.HISTORY_REQUEST_FAILED,
                message = "历史连接状态查询失败，请重试",
            )
        }
    }

    private suspend fun invalidateReconciliation(request: ConnectRequest) {
        val key = reconcileKey(request)
        reconcileMutex.withLock {
            // Clears only a matching key, so a success recorded for a different request is kept.
            if (lastSuccessfulReconcileKey == key) lastSuccessfulReconcileKey = null
        }
    }

    fun currentStatus(): VpnStatus = mutableStatus.value
}

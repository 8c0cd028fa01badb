package com.garlelio.vpnplugin.controller

import android.os.SystemClock
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnEngineFactory
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.DisconnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.network.UnderlyingNetworkSource
import com.garlelio.vpnplugin.service.NoOpVpnForegroundLifecycle
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default retry delays of 0, 2, 5, 10 and 20 seconds add up to 37 s, well inside the 90 s
 * reconnectTimeoutMillis.
 */
class VpnController(
    private val api: VpnApi,
    private val engineFactory: VpnEngineFactory,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val foregroundLifecycle: VpnForegroundLifecycle = NoOpVpnForegroundLifecycle,
    private val networkMonitor: UnderlyingNetworkSource? = null,
    private val reconnectTimeoutMillis: Long = 90_000L,
    private val networkStabilizationMillis: Long = 1_000L,
    private val reconnectRetryDelays: LongArray = longArrayOf(
        0L,
        2_000L,
        5_000L,
        10_000L,
        20_000L,
    ),
) {
    @Volatile
    private var activeEngine: VpnEngine? = null
    private var activeOperation: Job? = null
    private var activeReconcile: ReconcileTask? = null

    @Volatile
    private var cancelledRollback: ConnectRequest? = null

    @Volatile
    private var desiredEnabled: Boolean = false
    private var engineMonitor: Job? = null
    private var expiryJob: Job? = null
    private var lastSuccessfulReconcileKey: String? = null
    private var networkMonitorJob: Job? = null

    @Volatile
    private var pendingRequest: ConnectRequest? = null
    private var reconnectJob: Job? = null

    private val operationMutex = Mutex()
    private val sessionMutex = Mutex()
    private val reconcileMutex = Mutex()
    private val reconcileScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operationSequence = AtomicLong(0)
    private val sessionSequence = AtomicLong(0)
    private val reconnectSequence = AtomicLong(0)
    private val reconnectOwner = AtomicLong(0)
    private val reconnectLock = Any()
    private val mutableStatus = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()

    private var session: Session? = null

    suspend fun connect(request: ConnectRequest): VpnStatus = replaceOperation { _, operationId ->
        stopRecoveryAndNetworkMonitoring()
        desiredEnabled = true
        setLoading(
            operationId = operationId,
            serverId = request.serverId,
            vpnNodeName = request.vpnNodeName,
        )

        // If reconcile fails, connect ends here, and connectInternal runs only after Success.
        when (val cleanup = ensureReconciled(request)) {
            ReconcileResult.Success -> Unit
            is ReconcileResult.Failure -> return@replaceOperation fail(
                operationId,
                cleanup.serverId,
                cleanup.errorCode,
                cleanup.message,
                false,
            )
        }

        connectInternal(
            request = request,
            operationId = operationId,
            backendAlreadyConnected = false,
        )
    }

    // desiredEnabled is cleared before recovery is stopped, which is the reverse of the order in
    // connect.
    suspend fun disconnect(request: DisconnectRequest): VpnStatus = replaceOperation { _, operationId ->
        desiredEnabled = false
        stopRecoveryAndNetworkMonitoring()
        setLoading(
            operationId = operationId,
            serverId = request.serverId,
            phase = VpnPhase.STOPPING,
        )

        disconnectInternal(
            request = request.toConnectionRequest(),
            operationId = operationId,
        )
    }

    // Unlike connect and disconnect, this does not go through replaceOperation, so it does not
    // wait for or replace a running operation.
    suspend fun disconnectCurrent(): VpnStatus {
        desiredEnabled = false
        stopRecoveryAndNetworkMonitoring()
        // The live session's request is preferred, and pendingRequest is used only when there is
        // no session.
        val request = sessionMutex.withLock { session?.request } ?: pendingRequest

        if (request != null) {
            return disconnectConnection(request)
        }

        // No known connection request: stop the engine directly.
        val engine = activeEngine
        stopEngineMonitor()
        val stopStatus = engine?.let { currentEngine ->
            runCatching { currentEngine.stop() }.getOrElse {
                EngineStatus(
                    state = EngineState.FAILED,
                    errorCode = EngineErrorCode.STOP_FAILED,
                    message = "VPN断开未完成，请重试",
                )
            }
        }

        // Having no engine counts as stopped, just like an engine that reached IDLE. In both cases
        // the engine reference is dropped and the foreground lifecycle is ended.
        if (stopStatus == null || stopStatus.state == EngineState.IDLE) {
            activeEngine = null
            foregroundLifecycle.stop()

            return publishCurrent(VpnStatus(state = VpnState.IDLE))
        }

        val activeSession = sessionMutex.withLock { session }

        // The engine is still running after a failed stop, so the monitor stopped above is
        // restarted with ignoreCurrentFailure set.
        if (activeSession != null && engine != null) {
            observeEngine(
                activeSession = activeSession,
                engine = engine,
                ignoreCurrentFailure = true,
            )
        }

        return publishCurrent(
            VpnStatus(
                state = VpnState.FAILED,
                serverId = sessionMutex.withLock { session?.request?.serverId },
                errorCode = VpnErrorCode.VPN_STOP_FAILED,
                message = stopStatus.message ?: "VPN断开未完成，请重试",
                preserveServer = true,
            ),
        )
    }

    suspend fun restore(credentials: VpnCredentials): VpnStatus = replaceOperation { _, operationId ->
        desiredEnabled = true
        // serverId is null because restore has only credentials and no server yet.
        setLoading(
            operationId = operationId,
            serverId = null,
        )
        restoreInternal(
            credentials = credentials,
            operationId = operationId,
        )
    }
}

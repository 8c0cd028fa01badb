package com.garlelio.vpnplugin.controller

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnEngineFactory
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VpnController(context: Context, mainHandler: Handler) {
    private val appContext = context.applicationContext
    val api: VpnApi = VpnApi(appContext, mainHandler)
    private val engineFactory = VpnEngineFactory(appContext)
    val foregroundLifecycle = VpnForegroundLifecycle(appContext)
    private val supervisor = SupervisorJob()
    /**
     * SupervisorJob: a failing child coroutine does not cancel its siblings or the scope.
     */
    private val scope = CoroutineScope(supervisor + Dispatchers.IO)
    val sessionMutex = Mutex()

    /**
     * Converts milliseconds to whole Unix seconds, e.g. 1_700_000_123_456 ms becomes
     * 1_700_000_123.
     */
    private val now: () -> Long = { System.currentTimeMillis() / 1000 }
    val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() }

    private val status = MutableStateFlow(VpnStatus(VpnState.READY))
    private val requestSequence = AtomicLong()
    private val sessionSequence = AtomicLong()

    @Volatile
    private var pendingRequest: ConnectRequest? = null

    @Volatile
    var activeEngine: VpnEngine? = null
        private set

    var session: Session? = null
        private set

    private suspend fun connectInternal(
        request: ConnectRequest,
        operationId: Long,
        backendAlreadyConnected: Boolean,
    ): VpnStatus {
        log("connect开始 serverId=${request.serverId} deviceId=${request.deviceId} restore=$backendAlreadyConnected")
        // The factory signals an unknown protocol with IllegalArgumentException.
        val engine = try {
            engineFactory.engine(request.vpnProtocol)
        } catch (e: IllegalArgumentException) {
            return fail(
                operationId = operationId,
                serverId = request.serverId,
                errorCode = VpnErrorCode.UNSUPPORTED_PROTOCOL,
                message = "不支持的VPN协议"
            )
        }
        // A non-null intent means user consent is still needed, so the connect stops before
        // touching the backend.
        if (engine.permissionIntent() != null) {
            logError("permission", request, "VPN权限未授予")
            return fail(
                operationId = operationId,
                serverId = request.serverId,
                errorCode = VpnErrorCode.VPN_PERMISSION_REQUIRED,
                message = "需要获得VPN连接权限，请确认授权"
            )
        }

        // This is a snapshot. The session can change once the lock is released, so later steps
        // read it again under the lock.
        val existing = sessionMutex.withLock { session }
        // Reuse happens only when both the tunnel and the reconcile key match and the running
        // engine reports CONNECTED. Any other state falls through to a full stop and restart.
        if (existing != null && sameTunnel(existing.request, request) &&
            reconcileKey(existing.request) == reconcileKey(request)
        ) {
            val runningEngine = activeEngine
            val runningStatus = runningEngine?.status()
            if (runningStatus?.state == EngineState.CONNECTED) {
                return publish(
                    operationId,
                    VpnStatus(
                        state = VpnState.SUCCESS,
                        serverId = existing.request.serverId,
                        connectedAt = existing.connectedAt,
                        vpnNodeName = existing.request.vpnNodeName,
                        isRestored = true,
                    )
                )
            }
        }

        val previousEngine = activeEngine
        // The old engine's monitor is detached before the stop. It is re-attached below only if
        // the stop fails.
        stopEngineMonitor()
        if (previousEngine != null) {
            val stopStatus = try {
                previousEngine.stop()
            } catch (e: Throwable) {
                EngineStatus(
                    EngineState.FAILED,
                    EngineErrorCode.STOP_FAILED,
                    "VPN断开未完成，请重试"
                )
            }
            // The old engine did not reach IDLE, so nothing is torn down. Its monitor is
            // re-attached with reportDrop so that a later drop of that tunnel is still reported,
            // and the caller is told to wait for the stop.
            if (stopStatus.state != EngineState.IDLE) {
                if (existing != null) {
                    observeEngine(existing, previousEngine, reportDrop = true)
                }
                return fail(
                    operationId = operationId,
                    serverId = sessionMutex.withLock { session?.request?.serverId },
                    errorCode = VpnErrorCode.VPN_STOP_FAILED,
                    message = stopStatus.message ?: "VPN断开未完成，请重试",
                    waitForStop = true
                )
            }
        }
        val oldSession = sessionMutex.withLock { session }
        sessionMutex.withLock {
            // Identity check: clears the field only if no other engine was installed since
            // previousEngine was read.
            if (activeEngine === previousEngine) activeEngine = null
            session = null
        }
        if (previousEngine != null) {
            foregroundLifecycle.stop()
        }

        // The local tunnel is already down here. A failed backend disconnect aborts before the new
        // /connect, and resetFiles is false.
        if (oldSession != null) {
            val disconnectResult = api.disconnect(oldSession.request)
            if (disconnectResult is ApiResult.Failure) {
                invalidateReconciliation(request)
                return fail(
                    operationId = operationId,
                    serverId = oldSession.request.serverId,
                    errorCode = VpnErrorCode.SERVER_DISCONNECT_RECORD_FAILED,
                    message = "旧节点已关闭，但服务器状态同步失败，请重试",
                    resetFiles = false
                )
            }
        }

        // Set before the backend call so the in-flight request can be seen while connecting. It is
        // cleared in finally.
        pendingRequest = request
        // Tracks whether a backend record exists that must be released if this call is cancelled
        // before the tunnel is up.
        var backendConnected = backendAlreadyConnected
        var connected = false
        try {
            if (!backendAlreadyConnected) {
                log("请求/connect serverId=${request.serverId}")
                when (val connectResult = api.connect(request)) {
                    is ApiResult.Failure -> {
                        logApiFailure("/connect", request, connectResult)
                        return fail(
                            operationId,
                            request.serverId,
                            apiErrorCode(connectResult, VpnErrorCode.SERVER_CONNECT_RECORD_FAILED),
                            connectResult.message
                        )
                    }

                    is ApiResult.Success -> Unit
                }
                log("/connect成功 serverId=${request.serverId}")
                backendConnected = true
            }

            log("请求/config serverId=${request.serverId}")
            val config = when (val configResult = api.config(request)) {
                is ApiResult.Failure -> {
                    logApiFailure("/config", request, configResult)
                    val errorCode = when (configResult.kind) {
                        ApiResult.Kind.EMPTY -> VpnErrorCode.CONFIG_EMPTY
                        ApiResult.Kind.NOT_FOUND -> VpnErrorCode.NODE_UNAVAILABLE
                        else -> apiErrorCode(configResult, VpnErrorCode.CONFIG_REQUEST_FAILED)
                    }
                    return rollbackAndFail(
                        request,
                        operationId,
                        errorCode,
                        configResult.message,
                    )
                }

                is ApiResult.Success -> configResult.value
            }
            log("/config成功 serverId=${request.serverId} name=${config.name.orEmpty()} remainingSeconds=${config.remainingSeconds}")

            // The deadline is based on elapsedRealtime, so changes to the wall clock do not move
            // it.
            val expiryDeadline = calculateExpiryDeadline(config.remainingSeconds)
            // A null deadline is accepted only for -1, which means no time limit. Any other
            // unusable value is rejected.
            if (expiryDeadline == null && config.remainingSeconds != -1L) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.CONFIG_INVALID,
                    "VPN剩余使用时间无效"
                )
            }
            // Zero remaining seconds is treated as already expired rather than unlimited.
            if (config.remainingSeconds == 0L) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.SESSION_EXPIRED,
                    "VPN使用时间已到期"
                )
            }

            val summary = try {
                engine.validateProfile(config.content)
            } catch (e: Exception) {
                logError("config解析", request, e.safeDescription())
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.CONFIG_INVALID,
                    "节点配置无效，请更换节点后重试"
                )
            }
            log(
                "config摘要 protocol=${summary.protocol.name.lowercase()} remote=${summary.remoteHost}:${summary.remotePort} " +
                    "transport=${summary.transport} auth=${summary.requiresCredentials} " +
                    "ca=${summary.hasCertificateAuthority} tlsCrypt=${summary.hasTlsCrypt} " +
                    "crypto=${summary.cryptoSettings}"
            )
            // OpenVPN profiles that ask for credentials need a non-blank username and a non-empty
            // password. A whitespace-only password passes this check.
            if (request.vpnProtocol.equals("openvpn", ignoreCase = true) &&
                summary.requiresCredentials &&
                (config.username.isNullOrBlank() || config.password.isNullOrEmpty())
            ) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.OVPN_CREDENTIALS_REQUIRED,
                    "节点认证信息缺失，请更换节点或稍后重试"
                )
            }

            foregroundLifecycle.showConnecting(request.vpnNodeName)
            // Set before start so the starting engine is already reachable through activeEngine if
            // start fails or throws.
            activeEngine = engine
            val engineStart = try {
                engine.start(
                    profile = config.content,
                    username = config.username,
                    password = config.password,
                    serverName = request.vpnNodeName,
                )
            } catch (e: Exception) {
                logError("VPN引擎启动", request, e.safeDescription())
                return rollbackAndFail(
                    request,
                    operationId,
                    request.startErrorCode(EngineErrorCode.CORE_FAILED),
                    "VPN启动失败，请重试"
                )
            }
            if (engineStart.state != EngineState.CONNECTED) {
                val engineErrorCode = engineStart.errorCode ?: EngineErrorCode.CORE_FAILED
                logError(
                    "连接验证",
                    request,
                    "protocol=${request.vpnProtocol} category=$engineErrorCode"
                )
                return rollbackAndFail(
                    request,
                    operationId,
                    request.startErrorCode(engineErrorCode),
                    engineStart.message ?: "VPN连接失败，请重试"
                )
            }
            // The deadline can pass while the engine is starting, so it is checked again before
            // the session is published.
            if (expiryDeadline != null && elapsedRealtime() >= expiryDeadline) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.SESSION_EXPIRED,
                    "VPN使用时间已到期"
                )
            }

            // Wall-clock Unix seconds, used only for reporting. Expiry uses the elapsed-time
            // deadline.
            val connectedAt = now()
            val activeSession = Session(
                request = request,
                connectedAt = connectedAt,
                id = sessionSequence.incrementAndGet(),
                expiryDeadlineElapsedSeconds = expiryDeadline,
            )
            // The session becomes visible only after the engine reports CONNECTED and the deadline
            // check passes.
            sessionMutex.withLock {
                session = activeSession
            }
            observeEngine(activeSession, engine)
            // Network monitoring is attached only for OpenVPN. Engine and expiry monitoring run
            // for every protocol.
            if (request.vpnProtocol.equals("openvpn", ignoreCase = true)) {
                startNetworkMonitoring(activeSession, engine)
            }
            startExpiryMonitoring(activeSession)
            foregroundLifecycle.showConnected(request.vpnNodeName)
            connected = true

            log("connect成功 serverId=${request.serverId} connectedAt=$connectedAt")
            return publish(
                operationId,
                VpnStatus(
                    state = VpnState.SUCCESS,
                    serverId = request.serverId,
                    connectedAt = connectedAt,
                    vpnNodeName = request.vpnNodeName,
                    isRestored = true,
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not turn a cancellation into an
            // INTERNAL_ERROR rollback. The finally block still runs.
            throw e
        } catch (e: Exception) {
            logError("connect异常", request, e.safeDescription())
            return rollbackAndFail(
                request,
                operationId,
                VpnErrorCode.INTERNAL_ERROR,
                "VPN连接失败，请重试"
            )
        } finally {
            // Cancelled after the backend recorded the connection but before the tunnel came up:
            // release the backend record without being cancelled again.
            if (!connected && backendConnected && !currentCoroutineContext().job.isActive) {
                withContext(NonCancellable) {
                    api.disconnect(request)
                }
            }
            // Clears the field only while it still holds this call's request, so a newer connect
            // that replaced it keeps its value.
            if (pendingRequest == request) pendingRequest = null
        }
    }

    /**
     * stopReason and supersededByRequest are mutable and default to a user stop with no successor.
     */
    data class Session(
        val request: ConnectRequest,
        val connectedAt: Long,
        val id: Long,
        val expiryDeadlineElapsedSeconds: Long?,
        var stopReason: VpnStopReason = VpnStopReason.USER_STOP,
        var supersededByRequest: ConnectRequest? = null,
    )

}

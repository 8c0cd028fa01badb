/*
 * Runs one VPN tunnel on top of a backend that keeps connect records: it starts and stops a local
 * engine and keeps the backend's /connect, /config, /disconnect and history records in step with
 * it. Each public call goes through replaceOperation, which cancels the previous call and stamps
 * every status with an operation id, so that publish emits only the newest call's results. Before
 * a new /connect, ensureReconciled checks the remote history once per account and device key and
 * releases a leftover record. A tunnel that comes up is stored as a Session under sessionMutex,
 * and jobs in reconcileScope then watch engine state, network availability (OpenVPN only) and
 * expiry, with at most one reconnect owning recovery at a time. Failures after the backend has
 * recorded a connection go through rollback, which stops the engine, clears the session and calls
 * api.disconnect.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.TunnelCounters
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnEngineFactory
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.DisconnectRequest
import com.garlelio.vpnplugin.logging.VpnLog
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.network.UnderlyingNetworkSource
import com.garlelio.vpnplugin.service.NoOpVpnForegroundLifecycle
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The now clock supplies the wall-clock connectedAt shown to callers. Expiry deadlines and
 * isExpired use elapsedRealtime instead, so they are on a separate clock from connectedAt. With a
 * null networkMonitor, startNetworkMonitoring and beginRecovery return at once, so no network
 * watch or reconnect is ever started.
 */
class VpnController(
    @Volatile
    internal var api: VpnApi,
    private val engineFactory: VpnEngineFactory,
    private val now: () -> Long = CurrentTimeMillis,
    internal val elapsedRealtime: () -> Long = ElapsedRealtime,
    internal val foregroundLifecycle: VpnForegroundLifecycle = NoOpVpnForegroundLifecycle,
    private val networkMonitor: UnderlyingNetworkSource? = null,
    @Volatile
    internal var reconnectTimeoutMillis: Long = 90_000L,
    internal val networkStabilizationMillis: Long = 1_000L,
    internal val reconnectRetryDelays: LongArray = longArrayOf(
        0L,
        2_000L,
        5_000L,
        10_000L,
        20_000L,
    ),
) {
    /**
     * The engine that owns the tunnel. connectInternal sets it just before start, so rollback can
     * stop an engine whose start threw or failed. Every clearing site nulls it under sessionMutex,
     * and only while it is still the instance that site stopped.
     */
    @Volatile
    internal var activeEngine: VpnEngine? = null
    /**
     * Job of the call now inside replaceOperation; it is read and replaced only while
     * operationMutex is held.
     */
    private var activeOperation: Job? = null
    /**
     * The reconcile that is still running, kept so that callers with the same key await one shared
     * Deferred instead of each querying history.
     */
    private var activeReconcile: ReconcileTask? = null

    /**
     * When this matches the disconnect target by sameConnection, disconnectInternal clears it and
     * publishes IDLE without calling api.disconnect.
     */
    @Volatile
    internal var cancelledRollback: ConnectRequest? = null

    /**
     * Set true by connect and restore and false by every disconnect path. shouldRecover,
     * beginRecovery and isRecoveryCurrent all refuse to recover while it is false.
     */
    @Volatile
    internal var desiredEnabled: Boolean = false
    private var engineMonitor: Job? = null
    internal var expiryJob: Job? = null
    /**
     * Key of the last reconcile that succeeded; while it matches, ensureReconciled skips the
     * history query. invalidateReconciliation clears it whenever a backend disconnect fails.
     */
    private var lastSuccessfulReconcileKey: String? = null
    private var networkMonitorJob: Job? = null

    /**
     * Holds the request of a connect that is past the reconcile step but has no session yet. This
     * lets disconnectCurrent find the in-flight connection to tear down.
     */
    @Volatile
    private var pendingRequest: ConnectRequest? = null
    internal var reconnectJob: Job? = null

    /**
     * Guards only activeOperation; no other lock is taken while it is held.
     */
    private val operationMutex = Mutex()
    /**
     * Guards session, and the swaps of activeEngine that must agree with it.
     */
    internal val sessionMutex = Mutex()
    private val reconcileMutex = Mutex()
    /**
     * The SupervisorJob keeps one failing monitor, reconcile or reconnect from cancelling its
     * siblings. The jobs live here so that they outlive the caller's coroutine.
     */
    private val reconcileScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * replaceOperation takes the next value for each call, and publish compares against the latest
     * value to drop stale results.
     */
    private val operationSequence = AtomicLong(0)
    /**
     * Source of Session.generation, so two sessions for the same request can still be told apart.
     */
    private val sessionSequence = AtomicLong(0)
    /**
     * Bumped by each beginRecovery that claims ownership and by stopRecoveryAndNetworkMonitoring.
     * A recovery whose generation no longer matches fails isRecoveryCurrent.
     */
    private val reconnectSequence = AtomicLong(0)
    /**
     * Generation of the reconnect that owns recovery, or 0 when none does.
     */
    internal val reconnectOwner = AtomicLong(0)
    /**
     * Makes the check of reconnectOwner and the claim of a new generation one step, so two
     * concurrent beginRecovery calls cannot both claim ownership.
     */
    private val reconnectLock = Any()
    private val mutableStatus = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()

    internal var session: Session? = null

    /**
     * Recovery, network and expiry jobs from an earlier session are stopped first, so they cannot
     * act while the tunnel is replaced. A reconcile failure is reported without touching the
     * engine and keeps recordSynced at its default of true.
     */
    suspend fun connect(request: ConnectRequest): VpnStatus = replaceOperation { operationId ->
        stopRecoveryAndNetworkMonitoring()
        desiredEnabled = true
        setLoading(
            operationId = operationId,
            serverId = request.serverId,
            nodeName = request.vpnNodeName,
        )

        // This may query history and release a stale record on another server before this
        // request's /connect is sent.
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

    /**
     * desiredEnabled is cleared before the jobs are stopped, so any recovery still running sees
     * that the tunnel is no longer wanted.
     */
    suspend fun disconnect(request: DisconnectRequest): VpnStatus = replaceOperation { operationId ->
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

    /**
     * Not wrapped in replaceOperation itself. When a request is known it delegates to
     * disconnectConnection, which is. The fallback path stops the engine directly and emits
     * through publishCurrent.
     */
    suspend fun disconnectCurrent(): VpnStatus {
        desiredEnabled = false
        stopRecoveryAndNetworkMonitoring()
        // A settled session's request comes first; otherwise the request of a connect still in
        // progress is used.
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

        // A null stopStatus means there was no engine, which counts as already idle.
        if (stopStatus == null || stopStatus.state == EngineState.IDLE) {
            activeEngine = null
            foregroundLifecycle.stop()

            return publishCurrent(VpnStatus(state = VpnState.IDLE))
        }

        val activeSession = sessionMutex.withLock { session }

        // The stop did not finish, so the monitor is put back on the still-running engine with its
        // present failure ignored.
        if (activeSession != null && engine != null) {
            observeEngine(
                activeSession = activeSession,
                engine = engine,
                ignoreCurrentFailure = true,
            )
        }

        // localConnected is true because the engine did not confirm IDLE, so the tunnel may still
        // be up.
        return publishCurrent(
            VpnStatus(
                state = VpnState.FAILED,
                serverId = sessionMutex.withLock { session?.request?.serverId },
                errorCode = VpnErrorCode.VPN_STOP_FAILED,
                message = stopStatus.message ?: "VPN断开未完成，请重试",
                localConnected = true,
            ),
        )
    }

    /**
     * No ensureReconciled step runs here; restoreInternal reads history itself to decide whether
     * to reattach the tunnel.
     */
    suspend fun restore(credentials: VpnCredentials): VpnStatus = replaceOperation { operationId ->
        desiredEnabled = true
        setLoading(
            operationId = operationId,
            serverId = null,
        )
        restoreInternal(
            credentials = credentials,
            operationId = operationId,
        )
    }

    /**
     * Returns the session generation with the counters so callers can tell when a new session has
     * started. It returns null if there is no session or engine, the published phase is not
     * CONNECTED, or the engine has no counters.
     */
    internal suspend fun readTraffic(): Pair<Long, TunnelCounters>? {
        val activeSession = sessionMutex.withLock { session } ?: return null
        val engine = activeEngine ?: return null
        if (currentStatus().phase != VpnPhase.CONNECTED) return null
        // The counters are read without holding sessionMutex; the check below then decides whether
        // they still belong to this session.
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
                activeSession.generation to counters
            }
        }
    }

    /**
     * An existing session with an engine counts as reconciled and records its key. Otherwise a
     * cached success key, or an in-flight task for the same key, is reused. Only when neither
     * applies is a new task started. For example, two concurrent connects for the same account and
     * device await one history query.
     */
    private suspend fun ensureReconciled(request: ConnectRequest): ReconcileResult {
        val key = request.reconcileKey()
        val hasActiveSession = sessionMutex.withLock { session } != null && activeEngine != null
        if (hasActiveSession) {
            reconcileMutex.withLock { lastSuccessfulReconcileKey = key }
            return ReconcileResult.Success
        }
        val task = reconcileMutex.withLock {
            if (lastSuccessfulReconcileKey == key) {
                return ReconcileResult.Success
            }
            val existing = activeReconcile?.takeIf { it.key == key }
            if (existing != null) {
                existing.deferred
            } else {
                // Runs in reconcileScope, outside the caller's coroutine, and is shared
                // by callers asking for the same key.
                val created = reconcileScope.async {
                    // The fully qualified name selects the top-level ReconcileTask class in this
                    // package, not the private nested data class of the same name that this class
                    // declares.
                    com.garlelio.vpnplugin.controller.ReconcileTask(this@VpnController, request).run()
                }
                activeReconcile = ReconcileTask(key, created)
                created
            }
        }
        // Awaited outside reconcileMutex so that other callers can join the same task meanwhile.
        val result = task.await()
        reconcileMutex.withLock {
            // The identity check stops a waiter on an older task from caching a result or clearing
            // a newer task.
            if (activeReconcile?.deferred === task) {
                if (result == ReconcileResult.Success) lastSuccessfulReconcileKey = key
                activeReconcile = null
            }
        }
        return result
    }

    /**
     * A missing history record, or status "1", needs no cleanup. Status "0" triggers
     * api.disconnect for the recorded server, and any other status is reported as invalid.
     * Exceptions thrown by the API calls become HISTORY_REQUEST_FAILED.
     */
    internal suspend fun reconcileRemote(request: ConnectRequest): ReconcileResult {
        return try {
            val credentials = VpnCredentials(
                token = request.token,
                deviceId = request.deviceId,
                vpnProtocol = request.vpnProtocol,
            )
            when (val history = api.history(credentials)) {
                is ApiResult.Failure -> ReconcileResult.Failure(
                    serverId = null,
                    errorCode = apiErrorCode(history, VpnErrorCode.HISTORY_REQUEST_FAILED),
                    message = history.message,
                )
                is ApiResult.Success -> {
                    val record = history.value ?: return ReconcileResult.Success
                    when (record.status) {
                        "1" -> ReconcileResult.Success
                        "0" -> {
                            val serverId = record.serverId
                                ?: return ReconcileResult.Failure(
                                    serverId = null,
                                    errorCode = VpnErrorCode.HISTORY_INVALID,
                                    message = "历史记录缺少节点ID",
                                )
                            // The copy targets the server named in the history record, not the
                            // server the new request asks for.
                            val cleanupRequest = request.copy(serverId = serverId)
                            when (api.disconnect(cleanupRequest)) {
                                is ApiResult.Success -> ReconcileResult.Success
                                is ApiResult.Failure -> ReconcileResult.Failure(
                                    serverId = serverId,
                                    errorCode = VpnErrorCode.HISTORY_CLEANUP_FAILED,
                                    message = "上次连接状态清理失败，请检查网络后重试",
                                )
                            }
                        }
                        else -> ReconcileResult.Failure(
                            serverId = record.serverId,
                            errorCode = VpnErrorCode.HISTORY_INVALID,
                            message = "历史节点状态无效",
                        )
                    }
                }
            }
        } catch (_: Exception) {
            ReconcileResult.Failure(
                serverId = null,
                errorCode = VpnErrorCode.HISTORY_REQUEST_FAILED,
                message = "历史连接状态查询失败，请重试",
            )
        }
    }

    /**
     * Clears the cache only when it holds this request's key, so a key cached for another account
     * or device is kept.
     */
    internal suspend fun invalidateReconciliation(request: ConnectRequest) {
        val key = request.reconcileKey()
        reconcileMutex.withLock {
            if (lastSuccessfulReconcileKey == key) lastSuccessfulReconcileKey = null
        }
    }

    fun currentStatus(): VpnStatus = mutableStatus.value

    /**
     * The steps run in this order: resolve the engine and permission; reuse an identical connected
     * tunnel; stop and release any old tunnel; then /connect, /config, profile checks and engine
     * start; and last, store the session and start the monitors. Any failure after the backend
     * recorded the connection goes through rollbackAndFail.
     */
    private suspend fun connectInternal(
        request: ConnectRequest,
        operationId: Long,
        backendAlreadyConnected: Boolean,
    ): VpnStatus {
        log("connect开始 serverId=${request.serverId} deviceId=${request.deviceId} restore=$backendAlreadyConnected")
        val engine = try {
            // The factory signals an unsupported protocol by throwing IllegalArgumentException.
            engineFactory.engine(request.vpnProtocol)
        } catch (e: IllegalArgumentException) {
            return fail(
                operationId = operationId,
                serverId = request.serverId,
                code = VpnErrorCode.UNSUPPORTED_PROTOCOL,
                message = "不支持的VPN协议"
            )
        }
        // A non-null intent means VPN permission is still needed. The call fails before any
        // backend call or engine stop.
        if (engine.permissionIntent() != null) {
            logError("permission", request, "VPN权限未授予")
            return fail(
                operationId = operationId,
                serverId = request.serverId,
                code = VpnErrorCode.VPN_PERMISSION_REQUIRED,
                message = "需要获得VPN连接权限，请确认授权"
            )
        }

        val existing = sessionMutex.withLock { session }
        // A request for the same server, device, protocol and reconcile key, with the engine still
        // CONNECTED, returns success with the original connectedAt and makes no backend call.
        if (existing != null && existing.request.sameTunnel(request) &&
            existing.request.reconcileKey() == request.reconcileKey()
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
                        nodeName = existing.request.vpnNodeName,
                        localConnected = true,
                    )
                )
            }
        }

        // From here any previous engine is stopped before a new tunnel is built.
        val previousEngine = activeEngine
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
            // re-attached with its current failure ignored so that a later drop of that tunnel is
            // still reported, and the caller is told the tunnel is still up.
            if (stopStatus.state != EngineState.IDLE) {
                if (existing != null) {
                    observeEngine(existing, previousEngine, ignoreCurrentFailure = true)
                }
                return fail(
                    operationId = operationId,
                    serverId = sessionMutex.withLock { session?.request?.serverId },
                    code = VpnErrorCode.VPN_STOP_FAILED,
                    message = stopStatus.message ?: "VPN断开未完成，请重试",
                    localConnected = true
                )
            }
        }
        // The old session is read before it is cleared, so its own request can be used for the
        // backend disconnect.
        val oldSession = sessionMutex.withLock { session }
        sessionMutex.withLock {
            // activeEngine is cleared only if it is still the engine stopped above.
            if (activeEngine === previousEngine) activeEngine = null
            session = null
        }
        if (previousEngine != null) {
            foregroundLifecycle.stop()
        }

        // The local tunnel is already down here. A failed backend disconnect aborts before the new
        // /connect, and the record is reported as not synced.
        if (oldSession != null) {
            val disconnectResult = api.disconnect(oldSession.request)
            if (disconnectResult is ApiResult.Failure) {
                // The cached reconcile key is dropped so that the next connect queries history
                // again.
                invalidateReconciliation(request)
                return fail(
                    operationId = operationId,
                    serverId = oldSession.request.serverId,
                    code = VpnErrorCode.SERVER_DISCONNECT_RECORD_FAILED,
                    message = "旧节点已关闭，但服务器状态同步失败，请重试",
                    synced = false
                )
            }
        }

        // Published so disconnectCurrent can target this request before a session exists.
        pendingRequest = request
        // Tracks whether the backend holds a record for this request, which the finally block uses
        // to decide on a rollback. It starts true on the restore path because history already
        // showed a record.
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
            // Every /config failure happens after /connect succeeded, so each one rolls back to
            // release the backend record.
            val config = when (val configResult = api.config(request)) {
                is ApiResult.Failure -> {
                    logApiFailure("/config", request, configResult)
                    // EMPTY and NOT_FOUND are named here as well; every other kind goes through
                    // apiErrorCode with the config fallback.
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

            // Example: remainingSeconds 3600 at elapsedRealtime 10_000 gives a deadline of
            // 3_610_000. A value of -1 gives null, meaning no deadline. Any other negative value,
            // or one whose sum overflows, also gives null and is rejected just below.
            val expiryDeadline = calculateExpiryDeadline(config.remainingSeconds)
            if (expiryDeadline == null && config.remainingSeconds != NO_SESSION_DEADLINE) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.CONFIG_INVALID,
                    "VPN剩余使用时间无效"
                )
            }
            // Zero produces a valid deadline of the current moment, but is rejected as already
            // expired.
            if (config.remainingSeconds == 0L) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.SESSION_EXPIRED,
                    "VPN使用时间已到期"
                )
            }

            // A profile that the engine fails to parse rolls back as CONFIG_INVALID, and only a
            // sanitised message is logged.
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
            // An OpenVPN profile that needs credentials is rejected unless the username is not
            // blank and the password is not empty.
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
            // Set before start so a start that throws or fails is still stopped by rollback.
            activeEngine = engine
            val engineStart = try {
                engine.start(
                    profile = config.content,
                    username = config.username,
                    password = config.password,
                    sessionName = request.vpnNodeName,
                )
            } catch (e: Exception) {
                logError("VPN引擎启动", request, e.safeDescription())
                return rollbackAndFail(
                    request,
                    operationId,
                    startErrorCode(request, EngineErrorCode.CORE_FAILED),
                    "VPN启动失败，请重试"
                )
            }
            // Any state other than CONNECTED is a failure; a missing error code is treated as
            // CORE_FAILED before startErrorCode maps it.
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
                    startErrorCode(request, engineErrorCode),
                    engineStart.message ?: "VPN连接失败，请重试"
                )
            }
            // The deadline is checked again because time passes during start.
            if (expiryDeadline != null && elapsedRealtime() >= expiryDeadline) {
                return rollbackAndFail(
                    request,
                    operationId,
                    VpnErrorCode.SESSION_EXPIRED,
                    "VPN使用时间已到期"
                )
            }

            // The session is stored under sessionMutex only after the tunnel is up, so readers
            // never see a session for a tunnel that failed to start.
            val connectedAt = now()
            val activeSession = Session(
                request = request,
                connectedAt = connectedAt,
                generation = sessionSequence.incrementAndGet(),
                expiresAtElapsed = expiryDeadline,
            )
            sessionMutex.withLock {
                session = activeSession
            }
            // The engine watcher and expiry monitor run for every protocol; the network monitor
            // runs for OpenVPN only.
            observeEngine(activeSession, engine)
            if (request.vpnProtocol.equals("openvpn", ignoreCase = true)) {
                startNetworkMonitoring(activeSession, engine)
            }
            startExpiryMonitoring(activeSession)
            foregroundLifecycle.showConnected(request.vpnNodeName)
            // Marking success here keeps the finally block from rolling back.
            connected = true

            log("connect成功 serverId=${request.serverId} connectedAt=$connectedAt")
            return publish(
                operationId,
                VpnStatus(
                    state = VpnState.SUCCESS,
                    serverId = request.serverId,
                    connectedAt = connectedAt,
                    nodeName = request.vpnNodeName,
                    localConnected = true,
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not turned into a failure status, so the finally block can
            // release the backend record.
            throw e
        } catch (e: Exception) {
            logError("connect异常", request, e.safeDescription())
            // Other unexpected exceptions roll back and report INTERNAL_ERROR.
            return rollbackAndFail(
                request,
                operationId,
                VpnErrorCode.INTERNAL_ERROR,
                "VPN连接失败，请重试"
            )
        } finally {
            // Cancelled after the backend recorded the connection but before the tunnel came up:
            // roll back and release the backend record without being cancelled again.
            if (!connected && backendConnected && !currentCoroutineContext().job.isActive) {
                withContext(NonCancellable) {
                    ConnectRollback(this@VpnController, request).run()
                }
            }
            // Compared by equality, so a newer in-flight request set by a later connect is not
            // cleared.
            if (pendingRequest == request) pendingRequest = null
        }
    }

    /**
     * Runs a disconnect as a replacing operation, and stops recovery before the engine is touched.
     */
    internal suspend fun disconnectConnection(request: ConnectRequest): VpnStatus {
        return replaceOperation { operationId ->
            desiredEnabled = false
            stopRecoveryAndNetworkMonitoring()
            setLoading(
                operationId = operationId,
                serverId = request.serverId,
                phase = VpnPhase.STOPPING,
            )

            disconnectInternal(request, operationId)
        }
    }

    private suspend fun disconnectInternal(
        request: ConnectRequest,
        operationId: Long,
    ): VpnStatus {
        // The current session's request is preferred, so the backend disconnect names the server
        // that is actually connected even if the caller named another.
        val displayTarget = sessionMutex.withLock {
            session?.request ?: request
        }
        val activeSession = sessionMutex.withLock { session }
        val engine = activeEngine
        stopEngineMonitor()

        if (engine != null) {
            val stopStatus = runCatching {
                engine.stop()
            }.getOrElse {
                EngineStatus(
                    state = EngineState.FAILED,
                    errorCode = EngineErrorCode.STOP_FAILED,
                    message = "VPN断开未完成，请重试"
                )
            }

            // If stopping fails, the session and activeEngine are kept, the monitor is reattached,
            // and the failure is reported as still locally connected.
            if (stopStatus.state != EngineState.IDLE) {
                activeSession?.let {
                    observeEngine(
                        activeSession = it,
                        engine = engine,
                        ignoreCurrentFailure = true
                    )
                }

                return fail(
                    operationId = operationId,
                    serverId = displayTarget.serverId,
                    code = VpnErrorCode.VPN_STOP_FAILED,
                    message = stopStatus.message ?: "VPN断开未完成，请重试",
                    localConnected = true,
                )
            }
        }

        sessionMutex.withLock {
            if (activeEngine === engine) {
                activeEngine = null
            }
            session = null
        }
        foregroundLifecycle.stop()

        if (cancelledRollback?.sameConnection(displayTarget) == true) {
            cancelledRollback = null
            return publish(operationId, VpnStatus(VpnState.IDLE))
        }

        // The local tunnel is down either way, so a failed backend disconnect still reports IDLE,
        // marked not synced, and clears the cached reconcile key.
        return when (val result = api.disconnect(displayTarget)) {
            is ApiResult.Success -> publish(operationId, VpnStatus(VpnState.IDLE))
            is ApiResult.Failure -> {
                invalidateReconciliation(displayTarget)
                publish(
                    operationId = operationId,
                    value = VpnStatus(
                        VpnState.IDLE,
                        errorCode = VpnErrorCode.SERVER_DISCONNECT_RECORD_FAILED,
                        message = "VPN已关闭，但服务器状态同步失败",
                        recordSynced = false,
                    )
                )
            }
        }
    }

    /**
     * A missing history record publishes IDLE. Status "1" tears down any local engine and
     * publishes IDLE. Status "0" rebuilds the local tunnel for the recorded server without a new
     * /connect. Any other status fails as invalid.
     */
    private suspend fun restoreInternal(credentials: VpnCredentials, operationId: Long): VpnStatus {
        when (val history = api.history(credentials)) {
            is ApiResult.Failure -> return fail(operationId, null, apiErrorCode(history, VpnErrorCode.HISTORY_REQUEST_FAILED), history.message)
            is ApiResult.Success -> {
                val remote = history.value ?: return publish(operationId, VpnStatus(VpnState.IDLE))
                when (remote.status) {
                    "1" -> {
                        stopEngineMonitor()
                        sessionMutex.withLock {
                            // The engine is stopped while sessionMutex is held, and a failed stop
                            // is ignored.
                            activeEngine?.let { runCatching { it.stop() } }
                            activeEngine = null
                            session = null
                        }
                        foregroundLifecycle.stop()
                        return publish(operationId, VpnStatus(VpnState.IDLE))
                    }
                    "0" -> Unit
                    else -> {
                        return fail(operationId, remote.serverId, VpnErrorCode.HISTORY_INVALID, "历史节点状态无效")
                    }
                }
                val serverId = remote.serverId ?: return fail(
                    operationId, null, VpnErrorCode.HISTORY_INVALID, "历史记录缺少节点ID"
                )
                // Protocol and permission are checked here against the history server ID, before
                // connectInternal repeats the same checks.
                val engine = try {
                    engineFactory.engine(credentials.vpnProtocol)
                } catch (e: IllegalArgumentException) {
                    return fail(operationId, serverId, VpnErrorCode.UNSUPPORTED_PROTOCOL, "不支持的VPN协议")
                }
                if (engine.permissionIntent() != null) {
                    return fail(operationId, serverId, VpnErrorCode.VPN_PERMISSION_REQUIRED, "需要获得VPN连接权限，请确认授权")
                }
                // The node name is the server name from history, or the city name if that is null.
                return connectInternal(
                    request = ConnectRequest(
                        token = credentials.token,
                        serverId = serverId,
                        deviceId = credentials.deviceId,
                        vpnProtocol = credentials.vpnProtocol,
                        vpnNodeName = remote.serverName ?: remote.cityName,
                    ),
                    operationId = operationId,
                    backendAlreadyConnected = true,
                )
            }
        }
    }

    /**
     * If the local stop failed, VPN_STOP_FAILED is reported with localConnected true and the
     * original error is hidden. If the stop worked and the backend synced, the original error is
     * reported. If the stop worked but the backend disconnect failed, ROLLBACK_DISCONNECT_FAILED
     * is reported with synced set to false.
     */
    private suspend fun rollbackAndFail(
        request: ConnectRequest,
        operationId: Long,
        tunnelError: VpnErrorCode,
        tunnelMessage: String,
    ): VpnStatus {
        val rollback = rollback(request)
        return when {
            !rollback.localStopped -> fail(operationId, request.serverId, VpnErrorCode.VPN_STOP_FAILED, "VPN关闭未完成，请重试断开", false, true)
            rollback.recordSynced -> fail(operationId, request.serverId, tunnelError, tunnelMessage)
            else -> fail(operationId, request.serverId, VpnErrorCode.ROLLBACK_DISCONNECT_FAILED, "VPN已关闭，但服务器状态回滚失败", synced = false)
        }
    }

    /**
     * Also stops recovery, network and expiry jobs. If the engine does not reach IDLE, it returns
     * at once, leaving the session, foreground state and backend record untouched.
     */
    internal suspend fun rollback(request: ConnectRequest): RollbackResult {
        log("开始回滚 serverId=${request.serverId}")
        val engine = activeEngine
        stopEngineMonitor()
        stopRecoveryAndNetworkMonitoring()
        if (engine != null) {
            val stop = runCatching { engine.stop() }.getOrElse {
                EngineStatus(EngineState.FAILED, EngineErrorCode.STOP_FAILED, "VPN断开未完成，请重试")
            }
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

    /**
     * At most one engine monitor exists; any previous one is cancelled first.
     */
    private fun observeEngine(activeSession: Session, engine: VpnEngine, ignoreCurrentFailure: Boolean = false) {
        stopEngineMonitor()
        // The state the engine is in right now is skipped by the monitor when asked to.
        val ignored = if (ignoreCurrentFailure) engine.states.value else null
        engineMonitor = reconcileScope.launch {
            EngineStateWatcher(engine, ignored, this@VpnController, activeSession).run()
        }
    }

    private fun stopEngineMonitor() {
        engineMonitor?.cancel()
        engineMonitor = null
    }

    /**
     * With no network source nothing starts. Otherwise any earlier watch job is cancelled before
     * the source is started again.
     */
    private fun startNetworkMonitoring(activeSession: Session, engine: VpnEngine) {
        val source = networkMonitor ?: return
        networkMonitorJob?.cancel()
        source.start()
        networkMonitorJob = reconcileScope.launch {
            monitorNetworkAvailability(
                monitor = source,
                controller = this@VpnController,
                activeSession = activeSession,
                engine = engine,
            )
        }
    }

    /**
     * Example: an OpenVPN session failing with DNS_FAILED while desiredEnabled is true returns
     * true; the same session failing with AUTH_FAILED, or any WireGuard session, returns false.
     */
    internal fun shouldRecover(
        activeSession: Session,
        status: EngineStatus,
    ): Boolean {
        if (!desiredEnabled || !activeSession.request.vpnProtocol.equals("openvpn", ignoreCase = true)) {
            return false
        }
        return status.errorCode in setOf(
            EngineErrorCode.NETWORK_FAILED,
            EngineErrorCode.DNS_FAILED,
            EngineErrorCode.CONNECTION_TIMEOUT,
        )
    }

    internal fun beginRecovery(activeSession: Session, engine: VpnEngine) {
        if (!desiredEnabled) {
            return
        }
        val source = networkMonitor ?: return
        // Returning from inside synchronized leaves beginRecovery with no job launched. The
        // generation claimed here is a new reconnectSequence value.
        val generation = synchronized(reconnectLock) {
            if (reconnectOwner.get() != 0L) {
                return
            }
            reconnectSequence.incrementAndGet().also { reconnectOwner.set(it) }
        }
        // Only one reconnect can be owned at a time; calls made while one is running are ignored.
        val job = reconcileScope.launch {
            beginRecoveryJob(
                monitor = source,
                generation = generation,
                activeSession = activeSession,
                engine = engine,
            )
        }
        reconnectJob = job
        // compareAndSet releases ownership only if no later recovery or stop has replaced this
        // generation; reconnectJob is cleared only if it is still this job.
        job.invokeOnCompletion {
            reconnectOwner.compareAndSet(generation, 0L)
            if (reconnectJob === job) reconnectJob = null
        }
    }

    internal suspend fun isRecoveryCurrent(
        generation: Long,
        activeSession: Session,
        engine: VpnEngine,
    ): Boolean {
        // The check fails after a disconnect, after expiry, or once any newer recovery or stop has
        // bumped the sequence. It then also requires that the same session and engine are still
        // installed.
        if (!desiredEnabled || isExpired(activeSession) || reconnectSequence.get() != generation) {
            return false
        }
        return sessionMutex.withLock {
            session?.generation == activeSession.generation && activeEngine === engine
        }
    }

    /**
     * Uses publishCurrent so the state is shown whatever operation is current; localConnected
     * stays true while the network is awaited.
     */
    internal fun publishRecoveryWaiting(activeSession: Session): VpnStatus {
        val status = publishCurrent(
            VpnStatus(
                state = VpnState.LOADING,
                serverId = activeSession.request.serverId,
                connectedAt = activeSession.connectedAt,
                nodeName = activeSession.request.vpnNodeName,
                localConnected = true,
                phase = VpnPhase.WAITING_NETWORK,
                message = "等待网络恢复",
            ),
        )
        foregroundLifecycle.showWaitingNetwork(activeSession.request.vpnNodeName)
        return status
    }

    /**
     * Like publishRecoveryWaiting, but shows the reconnecting phase both in the status and on the
     * foreground notification.
     */
    internal fun publishRecoveryReconnecting(activeSession: Session): VpnStatus {
        val status = publishCurrent(
            VpnStatus(
                state = VpnState.LOADING,
                serverId = activeSession.request.serverId,
                connectedAt = activeSession.connectedAt,
                nodeName = activeSession.request.vpnNodeName,
                localConnected = true,
                phase = VpnPhase.RECONNECTING,
                message = "正在恢复安全连接",
            ),
        )
        foregroundLifecycle.showReconnecting(activeSession.request.vpnNodeName)
        return status
    }

    /**
     * Bumping the sequence makes any running recovery fail isRecoveryCurrent, and resetting the
     * owner lets a later beginRecovery claim ownership. The expiry job is cancelled here as well.
     */
    private fun stopRecoveryAndNetworkMonitoring() {
        reconnectSequence.incrementAndGet()
        reconnectOwner.set(0L)
        reconnectJob?.cancel()
        reconnectJob = null
        networkMonitorJob?.cancel()
        networkMonitorJob = null
        networkMonitor?.stop()
        expiryJob?.cancel()
        expiryJob = null
    }

    private fun calculateExpiryDeadline(remainingSeconds: Long): Long? {
        if (remainingSeconds == NO_SESSION_DEADLINE) return null
        // The upper bound keeps multiplyExact in range; addExact can still overflow near
        // Long.MAX_VALUE, which runCatching turns into null.
        if (remainingSeconds !in 0..MAX_FINITE_REMAINING_SECONDS) return null
        return runCatching {
            Math.addExact(elapsedRealtime(), Math.multiplyExact(remainingSeconds, MILLIS_PER_SECOND))
        }.getOrNull()
    }

    /**
     * Any previous expiry job is cancelled even when the new session has no deadline, in which
     * case no job starts.
     */
    private fun startExpiryMonitoring(activeSession: Session) {
        expiryJob?.cancel()
        val deadline = activeSession.expiresAtElapsed ?: return
        expiryJob = reconcileScope.launch {
            ExpiryMonitor(
                deadline = deadline,
                controller = this@VpnController,
                activeSession = activeSession,
            ).run()
        }
    }

    /**
     * A session with no deadline never expires; otherwise it expires once elapsedRealtime reaches
     * the deadline.
     */
    internal fun isExpired(session: Session): Boolean {
        val deadline = session.expiresAtElapsed ?: return false
        return elapsedRealtime() >= deadline
    }

    /**
     * Only "wireguard" takes the WG codes, where a timeout becomes a handshake timeout; every
     * other protocol maps to OVPN codes, with unknown engine errors mapped to OVPN_START_FAILED.
     */
    internal fun startErrorCode(request: ConnectRequest, code: EngineErrorCode): VpnErrorCode =
        if (request.vpnProtocol.equals("wireguard", ignoreCase = true)) {
            if (code == EngineErrorCode.CONNECTION_TIMEOUT) VpnErrorCode.WG_HANDSHAKE_TIMEOUT else VpnErrorCode.WG_START_FAILED
        } else {
            when (code) {
                EngineErrorCode.AUTH_FAILED, EngineErrorCode.CREDENTIALS_REQUIRED -> VpnErrorCode.OVPN_AUTH_FAILED
                EngineErrorCode.TLS_FAILED -> VpnErrorCode.OVPN_TLS_FAILED
                EngineErrorCode.DNS_FAILED -> VpnErrorCode.OVPN_DNS_FAILED
                EngineErrorCode.NETWORK_FAILED -> VpnErrorCode.OVPN_NETWORK_FAILED
                EngineErrorCode.CONNECTION_TIMEOUT -> VpnErrorCode.OVPN_CONNECTION_TIMEOUT
                else -> VpnErrorCode.OVPN_START_FAILED
            }
        }

    /**
     * Failure kinds not listed here fall back to the error code chosen by the caller.
     */
    private fun apiErrorCode(failure: ApiResult.Failure, fallback: VpnErrorCode): VpnErrorCode = when (failure.kind) {
        ApiResult.Kind.EMPTY -> VpnErrorCode.CONFIG_EMPTY
        ApiResult.Kind.NOT_FOUND -> VpnErrorCode.NODE_UNAVAILABLE
        ApiResult.Kind.AUTH -> VpnErrorCode.AUTH_EXPIRED
        ApiResult.Kind.NETWORK -> VpnErrorCode.NETWORK_UNAVAILABLE
        ApiResult.Kind.TIMEOUT -> VpnErrorCode.REQUEST_TIMEOUT
        ApiResult.Kind.SERVER -> VpnErrorCode.SERVER_ERROR
        else -> fallback
    }

    /**
     * Ignores the token and compares the protocol case-insensitively. sameConnection below also
     * requires the same token.
     */
    private fun ConnectRequest.sameTunnel(other: ConnectRequest): Boolean =
        serverId == other.serverId &&
            deviceId == other.deviceId &&
            vpnProtocol.equals(other.vpnProtocol, ignoreCase = true)

    private fun ConnectRequest.sameConnection(other: ConnectRequest): Boolean =
        token == other.token &&
            serverId == other.serverId &&
            deviceId == other.deviceId &&
            vpnProtocol.equals(other.vpnProtocol, ignoreCase = true)

    // Falls back to a hash of the token when no account id is available.
    private fun ConnectRequest.reconcileKey(): String {
        // A blank or whitespace-only account ID counts as missing. Example: accountId " 42 " with
        // deviceId "d1" gives "42:d1".
        val accountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: token.sha256()
        return "$accountId:$deviceId"
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the result is 64 characters long.
     */
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

    private fun Throwable.safeDescription(): String {
        // Bearer tokens in the message are masked before logging, and a null message becomes
        // empty.
        val description = message.orEmpty().replace(Regex("Bearer\\s+\\S+", RegexOption.IGNORE_CASE), "Bearer ***")
        return "${this::class.java.simpleName}: $description"
    }

    private fun logApiFailure(stage: String, request: ConnectRequest, failure: ApiResult.Failure) {
        // An absent cause is logged as an empty string.
        val causeDescription = failure.cause?.safeDescription() ?: ""
        logError(
            stage,
            request,
            "kind=${failure.kind} httpCode=${failure.httpCode} businessCode=${failure.businessCode} " +
                "message=${failure.message} cause=$causeDescription",
        )
    }

    private fun logError(stage: String, request: ConnectRequest, detail: String) {
        VpnLog.error("${stage}失败 serverId=${request.serverId} deviceId=${request.deviceId} detail=$detail")
    }

    internal fun log(message: String) {
        VpnLog.info(message)
    }

    /**
     * The generation tells apart sessions with identical requests. expiresAtElapsed is on the
     * elapsedRealtime clock, or null for no deadline.
     */
    data class Session(
        val request: ConnectRequest,
        val connectedAt: Long,
        val generation: Long,
        val expiresAtElapsed: Long?,
    )

    /**
     * Success carries nothing. Failure carries the server ID, error code and message that connect
     * passes to fail.
     */
    interface ReconcileResult {
        data object Success : ReconcileResult
        data class Failure(
            val serverId: String?,
            val errorCode: VpnErrorCode,
            val message: String,
        ) : ReconcileResult
    }

    /**
     * Pairs the reconcile key with its shared Deferred, so ensureReconciled can match waiters and
     * clear the entry by identity.
     */
    private data class ReconcileTask(
        val key: String,
        val deferred: Deferred<ReconcileResult>,
    )

    /**
     * localStopped false means the engine did not reach IDLE, and the backend was not called.
     * recordSynced false means either that, or that the backend disconnect failed.
     */
    internal data class RollbackResult(
        val localStopped: Boolean,
        val recordSynced: Boolean,
    )

    // Cancels and waits for the previous operation, then runs block with a fresh operation id.
    private suspend fun <T> replaceOperation(block: suspend CoroutineScope.(Long) -> T): T = coroutineScope {
        /**
         * The id is taken before the previous call is awaited, so from here on only this call's
         * publish calls can emit.
         */
        val job = coroutineContext.job
        val operationId = operationSequence.incrementAndGet()
        val previous = operationMutex.withLock {
            val previous = activeOperation
            activeOperation = job
            previous?.cancel()
            previous
        }
        /**
         * The join happens outside operationMutex. The previous call's finally needs that mutex,
         * so joining while holding it would wait forever.
         */
        previous?.join()
        try {
            block(operationId)
        } finally {
            operationMutex.withLock {
                // Cleared only if no later call has already replaced this job.
                if (activeOperation === job) activeOperation = null
            }
        }
    }

    /**
     * Starts a call in the LOADING state, with phase CONNECTING unless the caller passes another.
     */
    private fun setLoading(
        operationId: Long,
        serverId: String?,
        nodeName: String? = null,
        phase: VpnPhase = VpnPhase.CONNECTING,
    ) {
        publish(operationId, VpnStatus(
            state = VpnState.LOADING,
            serverId = serverId,
            nodeName = nodeName,
            phase = phase,
        ))
    }

    /**
     * By default a failure is reported as synced with the backend and as not locally connected.
     */
    private fun fail(
        operationId: Long,
        serverId: String?,
        code: VpnErrorCode,
        message: String,
        synced: Boolean = true,
        localConnected: Boolean = false,
    ): VpnStatus {
        return publish(operationId, VpnStatus(
            state = VpnState.FAILED,
            serverId = serverId,
            errorCode = code,
            message = message,
            recordSynced = synced,
            localConnected = localConnected,
        ))
    }

    private fun publish(operationId: Long, value: VpnStatus): VpnStatus {
        val published = value.copy(operationId = operationId)
        // A stale result is still returned to its own caller but not emitted. Example: if call 5
        // finishes after call 6 has started, call 5's caller gets its status and the flow keeps
        // call 6's.
        if (operationId == operationSequence.get()) {
            mutableStatus.value = published
        }
        return published
    }

    // This always emits, stamped with the newest operation id, so a monitor's result is shown
    // whichever operation is current.
    internal fun publishCurrent(value: VpnStatus): VpnStatus {
        val published = value.copy(operationId = operationSequence.get())
        mutableStatus.value = published
        return published
    }

    companion object {
        /**
         * The remainingSeconds value that means the session has no deadline.
         */
        private const val NO_SESSION_DEADLINE = -1L
        private const val MILLIS_PER_SECOND = 1_000L
        /**
         * Largest second count whose value in milliseconds still fits in a Long.
         */
        private const val MAX_FINITE_REMAINING_SECONDS = Long.MAX_VALUE / MILLIS_PER_SECOND
    }
}

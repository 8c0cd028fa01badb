/*
 * Runs an OpenVPN connection through a bound local service. start validates the profile and
 * credentials, stops any earlier session, binds the service and gives the profile to a new
 * prototype session. It then waits, under a timeout, for that session's first CONNECTED or failure
 * event. start, stop and reconnect run under one mutex, while core callbacks and traffic reads run
 * outside it and share state only through volatile fields, the atomic epoch and the state flow.
 * The parameters of the last start that reached CONNECTED stay in memory, so reconnect can rebuild
 * the tunnel after its session has ended.
 */
package com.garlelio.vpnplugin.openvpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.SystemClock
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.ProfileSummary
import com.garlelio.vpnplugin.engine.TunnelCounters
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.engine.VpnProtocol
import com.garlelio.vpnplugin.logging.VpnLog
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 通过OpenVpnPrototypeService与原型内核会话实现的OpenVPN引擎。 */
internal class OpenVpnEngine(
    context: Context,
    private val connectTimeoutMillis: Long = 30_000,
) : VpnEngine {
    /**
     * Binding, unbinding and the permission check all go through this application context.
     */
    private val appContext = context.applicationContext
    override val protocol: VpnProtocol = VpnProtocol.OPENVPN

    /**
     * Lets only one of start, stop or reconnect change activeSession, serviceConnection or
     * connectionParameters at a time. Listener callbacks and trafficCounters never take this lock.
     */
    private val operationMutex = Mutex()
    /**
     * Starts IDLE. Every state change, including those made from core callbacks, is written here
     * and exposed read-only through states.
     */
    private val mutableStates = MutableStateFlow(EngineStatus(EngineState.IDLE))
    override val states: StateFlow<EngineStatus> = mutableStates.asStateFlow()
    // 每次CONNECTED递增；流量读取用该纪元丢弃跨连接周期的旧计数。
    private val trafficEpoch = AtomicLong(0L)

    /**
     * Holds the session whose core owns the tunnel. It is compared by identity, so a late finish
     * from an older session cannot clear a newer one.
     */
    @Volatile private var activeSession: OpenVpnPrototypeSession? = null
    /**
     * Set by bindService after the bind call succeeds. unbindService nulls it before unbinding, so
     * a second unbind does nothing.
     */
    @Volatile private var serviceConnection: ServiceConnection? = null
    /**
     * Written only when a start reaches CONNECTED and cleared by stop. reconnect fails with
     * RECONNECT_UNSUPPORTED while it is null.
     */
    @Volatile private var connectionParameters: ConnectionParameters? = null
    // 等待中的原地重连结果；由监听端在连接成功或失败时完成。
    @Volatile private var pendingReconnect: CompletableDeferred<EngineStatus>? = null

    /** null表示已授权；非null意味着UI必须先拉起系统VPN授权页。 */
    override fun permissionIntent(): Intent? = VpnService.prepare(appContext)

    /**
     * start treats an IllegalArgumentException from this call as PROFILE_INVALID.
     */
    override fun validateProfile(content: String): ProfileSummary = OpenVpnProfileValidator.validate(content)

    override suspend fun start(
        profile: String,
        username: String?,
        password: String?,
        sessionName: String?,
    ): EngineStatus {
        operationMutex.withLock {
            // Each of these early checks returns through fail, so states shows FAILED with that
            // code. Nothing has been stopped or bound yet at this point.
            if (permissionIntent() != null) return fail(EngineErrorCode.PERMISSION_REQUIRED)

            val summary = try {
                validateProfile(profile)
            } catch (_: IllegalArgumentException) {
                return fail(EngineErrorCode.PROFILE_INVALID)
            }

            if (summary.requiresCredentials) {
                // The username must be non-blank but the password only non-empty, so a password of
                // spaces passes while a username of spaces does not.
                if (username.isNullOrBlank() || password.isNullOrEmpty()) {
                    return fail(EngineErrorCode.CREDENTIALS_REQUIRED)
                }
            }

            // A session that failed to stop stays in activeSession, so no new one may replace it.
            if (!stopActiveSession()) return fail(EngineErrorCode.STOP_FAILED)
            val parameters = ConnectionParameters(profile, username, password, sessionName, summary)
            val result = launchSession(parameters)
            if (result.state == EngineState.CONNECTED) {
                // 只有新内核实际拿到Tunnel后才保存重连参数。
                connectionParameters = parameters
            }
            return result
        }
    }

    /**
     * Runs one connect attempt from start to finish. It sets CONNECTING, binds the service,
     * creates a session whose listener is tied to this attempt, feeds it the profile, starts it
     * and waits for the attempt's own deferred. Callers hold operationMutex. After the session
     * exists, every failure branch stops and joins it, clears activeSession and unbinds before
     * returning FAILED.
     */
    private suspend fun launchSession(parameters: ConnectionParameters): EngineStatus {
        // Monotonic base for the elapsedMs value in every diagnostic line of this attempt.
        val sessionStartedAt = SystemClock.elapsedRealtime()
        val endpoint = "${parameters.summary.remoteHost}:${parameters.summary.remotePort}"
        VpnLog.info(
            "VPN连接诊断 stage=START endpoint=$endpoint " +
                "transport=${parameters.summary.transport} auth=${parameters.summary.requiresCredentials}",
        )
        // 每个会话拥有独立结果凭据，避免晚到事件污染后续连接。
        mutableStates.value = EngineStatus(EngineState.CONNECTING)
        val completion = CompletableDeferred<EngineStatus>()
        // Assigned once the session is built. The listener compares it with activeSession, so only
        // this attempt's own finish clears the shared session.
        var launchedSession: OpenVpnPrototypeSession? = null

        val listener = object : OpenVpnPrototypeListener {
            override fun onEvent(event: OpenVpnPrototypeEvent) {
                val eventName = OpenVpnDiagnostic.sanitizeEventName(event.name)
                val category = OpenVpnErrorMapper.map(event.name)
                val elapsed = SystemClock.elapsedRealtime() - sessionStartedAt
                VpnLog.info(
                    "VPN连接诊断 stage=CORE_EVENT event=$eventName error=${event.error} " +
                        "fatal=${event.fatal} category=$category elapsedMs=$elapsed",
                )
                if (event.name.equals("CONNECTED", ignoreCase = true)) {
                    // The epoch is bumped before the state turns CONNECTED, so a traffic read that
                    // captured the previous epoch fails its recheck.
                    trafficEpoch.incrementAndGet()
                    val status = EngineStatus(EngineState.CONNECTED)
                    mutableStates.value = status
                    // completing an already completed deferred has no effect. A second CONNECTED
                    // in the same session therefore only updates the state and the epoch.
                    completion.complete(status)
                    pendingReconnect?.complete(status)
                    return
                }
                // Error and fatal events both end a waiting attempt with the mapped category. Any
                // other event name is only logged.
                if (event.error || event.fatal) {
                    val status = fail(category)
                    completion.complete(status)
                    pendingReconnect?.complete(status)
                }
            }

            override fun onFinished(result: OpenVpnPrototypeResult) {
                val category = OpenVpnErrorMapper.map(null, result.status)
                val statusCode = OpenVpnDiagnostic.sanitizeCoreReason(result.status)
                val elapsed = SystemClock.elapsedRealtime() - sessionStartedAt
                VpnLog.info(
                    "VPN连接诊断 stage=CORE_FINISHED error=${result.error} category=$category " +
                        "status=$statusCode elapsedMs=$elapsed",
                )
                // A finish before CONNECTED, with or without an error, ends the wait with its category.
                if (!completion.isCompleted) {
                    completion.complete(fail(category))
                }
                pendingReconnect?.apply {
                    if (!isCompleted) complete(fail(category))
                }
                // 防御核心晚到/异常回调一定要让引擎状态与通知收敛。
                if (mutableStates.value.state == EngineState.CONNECTED) fail(category)
                // A finish from a session that was replaced or already stopped leaves the current
                // session and its binding alone.
                if (activeSession === launchedSession) {
                    activeSession = null
                    unbindService()
                }
            }
        }

        // A bind failure, including the 5 000 ms bind timeout, happens before any session exists.
        // So it returns CORE_FAILED with nothing to stop.
        val service = try {
            VpnLog.info("VPN连接诊断 stage=BIND_SERVICE endpoint=$endpoint")
            bindService()
        } catch (error: Throwable) {
            VpnLog.error(
                "VPN连接诊断 stage=BIND_SERVICE_FAILED type=${error.javaClass.simpleName} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - sessionStartedAt}",
            )
            return fail(EngineErrorCode.CORE_FAILED)
        }
        val session = OpenVpnPrototypeSession(
            vpnService = service,
            listener = listener,
            sessionName = parameters.sessionName,
        )
        launchedSession = session
        // Published before evaluate and start, so a finish callback during the connect wait can
        // match this session by identity.
        activeSession = session

        try {
            // 账号密码只在本次内核调用期间存在，调用后立即清空。
            val credentials = if (parameters.summary.requiresCredentials) {
                // When credentials are required, start has already rejected a missing username or
                // password. orEmpty therefore does not change these values.
                OpenVpnCredentials(parameters.username.orEmpty(), parameters.password.orEmpty())
            } else null
            try {
                // 配置既无客户端证书也无私钥时才请求空白凭据。
                VpnLog.info("VPN连接诊断 stage=EVAL_CONFIG endpoint=$endpoint")
                // A profile with a certificate but no key gives false here. Only a profile lacking
                // both asks the core to skip the client certificate.
                session.evaluateAndProvideCredentials(
                    profile = parameters.profile,
                    credentials = credentials,
                    disableClientCertificate = !parameters.summary.hasClientCertificate &&
                        !parameters.summary.hasClientKey,
                )
            } finally {
                credentials?.clear()
            }
            VpnLog.info(
                "VPN连接诊断 stage=CORE_CONNECT endpoint=$endpoint " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - sessionStartedAt}",
            )
            session.start()
            // If the listener completes first, its status, CONNECTED or FAILED, is returned as is.
            // Otherwise withTimeout throws TimeoutCancellationException.
            return withTimeout(connectTimeoutMillis) { completion.await() }
        } catch (_: TimeoutCancellationException) {
            VpnLog.error(
                "VPN连接诊断 stage=TIMEOUT endpoint=$endpoint timeoutMs=$connectTimeoutMillis " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - sessionStartedAt}",
            )
            session.stopAndJoin()
            activeSession = null
            unbindService()
            return fail(EngineErrorCode.CONNECTION_TIMEOUT)
        } catch (error: IllegalArgumentException) {
            VpnLog.error(
                "VPN连接诊断 stage=CONFIG_FAILED reason=${OpenVpnDiagnostic.sanitizeCoreReason(error.message)} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - sessionStartedAt}",
            )
            session.stopAndJoin()
            activeSession = null
            unbindService()
            return fail(EngineErrorCode.PROFILE_INVALID)
        } catch (error: Throwable) {
            VpnLog.error(
                "VPN连接诊断 stage=CORE_EXCEPTION type=${error.javaClass.simpleName} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - sessionStartedAt}",
            )
            session.stopAndJoin()
            activeSession = null
            unbindService()
            return fail(EngineErrorCode.CORE_FAILED)
        }
    }

    /**
     * The state moves through STOPPING and ends IDLE only if the session really stopped. Otherwise
     * the session stays referenced and the state becomes FAILED with STOP_FAILED, so a later stop
     * or start can try again.
     */
    override suspend fun stop(): EngineStatus {
        operationMutex.withLock {
            // 用户主动停止后清除重连参数，之后的重连请求不再拉起链路。
            connectionParameters = null
            pendingReconnect?.cancel()
            pendingReconnect = null
            mutableStates.value = EngineStatus(EngineState.STOPPING)
            return if (stopActiveSession()) {
                EngineStatus(EngineState.IDLE).also { mutableStates.value = it }
            } else fail(EngineErrorCode.STOP_FAILED)
        }
    }

    override fun status(): EngineStatus = mutableStates.value

    /**
     * 只有本实体仍是活动会话、且状态监听仍是 CONNECTED 时，才读取核心计数；
     * 避免重连/断开瞬间把旧 CONNECTED 纪元的真实流量错误写入新周期。
     */
    override fun trafficCounters(): TunnelCounters? {
        if (mutableStates.value.state != EngineState.CONNECTED) return null
        val session = activeSession ?: return null
        val epoch = trafficEpoch.get()
        // An exception inside readTrafficCounters is treated as no data and returns null.
        val counters = runCatching { session.readTrafficCounters() }.getOrNull() ?: return null
        // If the session was replaced, the state left CONNECTED or a new CONNECTED arrived during
        // the read, the counters belong to the wrong period and are dropped.
        if (activeSession !== session ||
            mutableStates.value.state != EngineState.CONNECTED ||
            trafficEpoch.get() != epoch
        ) return null
        // The CONNECTED epoch goes into the counters; after the third CONNECTED event it holds 3,
        // so counters from different CONNECTED periods never share a value.
        return counters.copy(epoch = epoch)
    }

    /**
     * Takes one of two paths. With no active session, it rebuilds the tunnel from the saved
     * parameters through launchSession. With a live session in CONNECTED or FAILED, it asks the
     * core to reconnect in place and waits up to connectTimeoutMillis for the listener to complete
     * pendingReconnect.
     */
    override suspend fun reconnect(): EngineStatus {
        operationMutex.withLock {
            // 没有参数代表尚未成功连接或已被停止；旧会话已结束时用上次参数重建。
            val parameters = connectionParameters
                ?: return fail(EngineErrorCode.RECONNECT_UNSUPPORTED)
            val session = activeSession
            if (session == null) {
                VpnLog.info("OpenVPN旧会话已结束，使用内存中的本次连接参数重建Tunnel")
                // With no session, this call only cancels a pending reconnect and unbinds any
                // leftover service connection before the new bind.
                stopActiveSession()
                return launchSession(parameters)
            }
            // 仅已连接或失败态允许请求内核原地重连。
            if (mutableStates.value.state != EngineState.CONNECTED &&
                mutableStates.value.state != EngineState.FAILED
            ) return fail(EngineErrorCode.RECONNECT_UNSUPPORTED)

            val completion = CompletableDeferred<EngineStatus>()
            // Any earlier waiter is cancelled, so only this call receives the listener's next
            // CONNECTED or failure result.
            pendingReconnect?.cancel()
            pendingReconnect = completion
            mutableStates.value = EngineStatus(EngineState.CONNECTING)
            // A false return means the core refused the request. The state then goes from
            // CONNECTING to FAILED with CORE_FAILED.
            if (!session.requestReconnect()) {
                pendingReconnect = null
                return fail(EngineErrorCode.CORE_FAILED)
            }
            val status = runCatching {
                withTimeout(connectTimeoutMillis) { completion.await() }
            }.getOrElse {
                // A timeout becomes CONNECTION_TIMEOUT. Any other failure of the wait becomes
                // CORE_FAILED.
                if (it is TimeoutCancellationException) fail(EngineErrorCode.CONNECTION_TIMEOUT)
                else fail(EngineErrorCode.CORE_FAILED)
            }
            // The field is cleared only if it still holds this call's deferred.
            if (pendingReconnect === completion) pendingReconnect = null
            return status
        }
    }

    /**
     * Returns true when there was no session or it stopped. On false, activeSession and the
     * service binding stay in place, and start and stop report STOP_FAILED.
     */
    private fun stopActiveSession(): Boolean {
        // 停止前先解除等待者，避免它被阻塞到超时。
        pendingReconnect?.cancel()
        pendingReconnect = null
        val session = activeSession ?: run {
            unbindService()
            return true
        }
        val stopped = session.stopAndJoin()
        // 核心未在超时内停稳时不能提前释放引用，否则后续会无法停止仍在运行的旧会话。
        if (stopped) {
            if (activeSession === session) activeSession = null
            unbindService()
        }
        return stopped
    }

    /**
     * Binds with BIND_AUTO_CREATE and waits at most 5 000 ms for onServiceConnected to hand over
     * the service. A binder of another type fails the wait with IllegalStateException, and a false
     * return from bindService throws through check.
     */
    private suspend fun bindService(): OpenVpnPrototypeService = withTimeout(5_000) {
        val bound = CompletableDeferred<OpenVpnPrototypeService>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val local = binder as? OpenVpnPrototypeService.LocalBinder
                if (local == null) {
                    bound.completeExceptionally(IllegalStateException("OpenVPN服务Binder无效"))
                } else {
                    bound.complete(local.service())
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // 进程被系统回收时必须把 UI 从“已连接”纠正过来，避免用户误判仍有可用流量。
                activeSession = null
                mutableStates.value = EngineStatus(
                    state = EngineState.FAILED,
                    errorCode = EngineErrorCode.CORE_FAILED,
                    message = "VPN连接已断开",
                )
            }
        }
        val intent = Intent(appContext, OpenVpnPrototypeService::class.java)
            .setAction(OpenVpnPrototypeService.ACTION_LOCAL_BIND)
        check(appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) { "无法绑定OpenVPN服务" }
        // Stored before awaiting, so the catch below can unbind it after a timeout or a bad
        // binder.
        serviceConnection = connection
        try {
            bound.await()
        } catch (error: Throwable) {
            unbindService()
            throw error
        }
    }

    private fun unbindService() {
        val connection = serviceConnection ?: return
        serviceConnection = null
        // 解绑失败（如服务已解绑）时静默忽略。
        runCatching { appContext.unbindService(connection) }
    }

    /**
     * Every failure path goes through here, so the published state and the returned status are the
     * same FAILED object with the mapped safe message.
     */
    private fun fail(code: EngineErrorCode): EngineStatus {
        val status = EngineStatus(EngineState.FAILED, code, OpenVpnErrorMapper.safeMessage(code))
        mutableStates.value = status
        return status
    }

    /** 仅保存在本进程内存中，停止或引擎销毁后由GC回收，不写盘也不导出。 */
    private data class ConnectionParameters(
        val profile: String,
        val username: String?,
        val password: String?,
        val sessionName: String?,
        val summary: ProfileSummary,
    )
}

package com.garlelio.vpnplugin.controller

import android.os.SystemClock
import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.logging.VpnLog
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.network.UnderlyingNetworkSource
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

internal class VpnController(
    internal val foregroundLifecycle: VpnForegroundLifecycle,
    private val networkMonitor: UnderlyingNetworkSource?,
) {
    /**
     * Deadlines use the monotonic elapsed clock, so wall-clock changes cannot shorten or stretch a
     * session.
     */
    internal val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime

    internal var session: Session? = null
    @Volatile
    internal var desiredEnabled = false
    @Volatile
    internal var activeEngine: VpnEngine? = null

    private var networkMonitorJob: Job? = null
    /**
     * SupervisorJob keeps one failed monitor, recovery or expiry job from cancelling the others in
     * this scope.
     */
    private val reconcileScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val sessionMutex = Mutex()
    /**
     * Holds the generation of the recovery that currently owns reconnecting; 0 means none.
     */
    internal val reconnectOwner = AtomicLong()
    /**
     * Bumped for every new recovery and on stop, so any recovery holding an older generation sees
     * itself as stale.
     */
    private val reconnectSequence = AtomicLong()
    private val reconnectLock = Any()
    private var reconnectJob: Job? = null

    internal var expiryJob: Job? = null

    private fun startNetworkMonitoring(activeSession: Session, engine: VpnEngine) {
        val source = networkMonitor ?: return
        // Cancel the previous monitor first so only one collector runs per controller.
        networkMonitorJob?.cancel()
        source.start()
        networkMonitorJob = reconcileScope.launchNetworkMonitoring(
            source = source,
            controller = this,
            activeSession = activeSession,
            engine = engine,
        )
    }

    internal fun shouldRecover(
        activeSession: Session,
        status: EngineStatus,
    ): Boolean {
        // Only OpenVPN sessions the user still wants enabled are recovered in place.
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
        // Check and claim run under one lock, so two concurrent failures cannot both start a
        // reconnect.
        val generation = synchronized(reconnectLock) {
            if (reconnectOwner.get() != 0L) {
                return
            }
            reconnectSequence.incrementAndGet().also { reconnectOwner.set(it) }
        }
        // Only one reconnect can be owned at a time; calls made while one is running are ignored.
        val job = reconcileScope.launchRecoveryReconnect(
            source = source,
            controller = this,
            generation = generation,
            activeSession = activeSession,
            engine = engine,
        )
        reconnectJob = job
        job.invokeOnCompletion {
            // compareAndSet clears ownership only if no newer recovery has claimed it since.
            reconnectOwner.compareAndSet(generation, 0L)
            // A later recovery may already have replaced reconnectJob; only clear our own.
            if (reconnectJob === job) reconnectJob = null
        }
    }

    internal suspend fun isRecoveryCurrent(
        generation: Long,
        activeSession: Session,
        engine: VpnEngine,
    ): Boolean {
        // Cheap checks run before taking the mutex; a stop or newer recovery changes the sequence
        // and fails this.
        if (!desiredEnabled || activeSession.isExpired() || reconnectSequence.get() != generation) {
            return false
        }
        return sessionMutex.withLock {
            // The session must be the same generation and the engine the same instance, not merely
            // an equal one.
            session?.generation == activeSession.generation && activeEngine === engine
        }
    }

    internal fun publishRecoveryWaiting(activeSession: Session): VpnStatus {
        val status = publishCurrent(
            VpnStatus(
                state = VpnState.LOADING,
                serverId = activeSession.request.serverId,
                connectedAt = activeSession.connectedAt,
                vpnNodeName = activeSession.request.vpnNodeName,
                reconnecting = true,
                phase = VpnPhase.WAITING_NETWORK,
                message = "等待网络恢复",
            ),
        )
        foregroundLifecycle.showWaitingNetwork(activeSession.request.vpnNodeName)
        return status
    }

    internal fun publishRecoveryReconnecting(activeSession: Session): VpnStatus {
        val status = publishCurrent(
            VpnStatus(
                state = VpnState.LOADING,
                serverId = activeSession.request.serverId,
                connectedAt = activeSession.connectedAt,
                vpnNodeName = activeSession.request.vpnNodeName,
                reconnecting = true,
                phase = VpnPhase.RECONNECTING,
                message = "正在恢复安全连接",
            ),
        )
        foregroundLifecycle.showReconnecting(activeSession.request.vpnNodeName)
        return status
    }

    private fun stopRecoveryAndNetworkMonitoring() {
        // Invalidates any recovery still running before its job is cancelled, so it cannot publish
        // after stop.
        reconnectSequence.incrementAndGet()
        // Resetting the owner lets the next beginRecovery claim a new generation.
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
        // -1 means the session never expires.
        if (remainingSeconds == NO_SESSION_DEADLINE) return null
        // The bound keeps the seconds-to-millis multiply from overflowing; other negative values
        // also get no deadline.
        if (remainingSeconds !in 0..MAX_FINITE_REMAINING_SECONDS) return null
        return runCatching {
            // Example: 30 s remaining at elapsed 5_000 ms gives 35_000. An addition overflow
            // yields null, which means no expiry.
            Math.addExact(elapsedRealtime(), Math.multiplyExact(remainingSeconds, 1_000L))
        }.getOrNull()
    }

    private fun startExpiryMonitoring(activeSession: Session) {
        // The old timer is cancelled even when the new session has no deadline.
        expiryJob?.cancel()
        val deadline = activeSession.expiresAtElapsed ?: return
        expiryJob = reconcileScope.launchSessionExpiry(
            deadlineElapsed = deadline,
            controller = this,
            activeSession = activeSession,
        )
    }

    internal fun Session.isExpired(): Boolean {
        val deadline = expiresAtElapsed ?: return false
        // Reaching the deadline exactly counts as expired.
        return elapsedRealtime() >= deadline
    }

    internal fun startErrorCode(request: ConnectRequest, code: EngineErrorCode): VpnErrorCode =
        if (request.vpnProtocol.equals("wireguard", ignoreCase = true)) {
            // For WireGuard only a timeout is told apart; every other engine error is a start
            // failure.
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
     * Unlike sameConnection, this ignores the token, so a refreshed token still counts as the same
     * tunnel.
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
        // A blank or whitespace-only account id is treated as missing, so the raw token is never
        // part of the key.
        val accountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: token.sha256()
        return "$accountId:$deviceId"
    }

    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

    private fun Throwable.safeDescription(): String {
        // Bearer credentials in exception messages are masked before they reach the log; a null
        // message becomes empty.
        val description = message.orEmpty().replace(Regex("Bearer\\s+\\S+", RegexOption.IGNORE_CASE), "Bearer ***")
        return "${this::class.java.simpleName}: $description"
    }

    private fun logApiFailure(stage: String, request: ConnectRequest, failure: ApiResult.Failure) {
        val causeDescription = failure.cause?.safeDescription() ?: ""
        logError(
            stage,
            request,
            "kind=${failure.kind} httpCode=${failure.httpCode} businessCode=${failure.businessCode} " +
                "message=${failure.message} cause=$causeDescription",
        )
    }

    private fun logError(stage: String, request: ConnectRequest, detail: String) {
        VpnLog.error("$stage失败 serverId=${request.serverId} deviceId=${request.deviceId} detail=$detail")
    }

    internal fun log(message: String) {
        VpnLog.info(message)
    }

    companion object {
        private const val NO_SESSION_DEADLINE = -1L
        private const val MILLIS_PER_SECOND = 1_000L
        private const val MAX_FINITE_REMAINING_SECONDS = Long.MAX_VALUE / MILLIS_PER_SECOND
    }
}

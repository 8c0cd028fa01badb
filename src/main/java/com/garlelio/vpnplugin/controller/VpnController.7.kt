package com.garlelio.vpnplugin.controller

import android.content.Context
import android.os.SystemClock
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController(
    context: Context,
    private val stateStore: VpnStateStore = VpnStateStore(context),
    private val reconcileAfterLaunch: Boolean = true,
    private val reconcileCoroutineContext: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val remainingMs: (Long) -> Long = { expiresAtElapsed ->
        expiresAtElapsed - SystemClock.elapsedRealtime()
    },
    adapter: V2BoxProtocolAdapter? = null,
    coroutineScope: CoroutineScope? = null,
) {
    companion object {
        private const val TAG = "V2Box"
        private const val DEFAULT_SYNC_FAILURE_MESSAGE =
            "V2Box node-sync failed"
    }

    // The application context is kept so the controller does not hold a shorter-lived context.
    private val appContext = context.applicationContext

    private val protocolAdapter = adapter ?: V2BoxProtocolRegistry.create(appContext)
    // SupervisorJob keeps one failed child from cancelling the others.
    private val scope = coroutineScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val operationMutex = Mutex()
    private val operationSequence = AtomicLong()
    private val operationScope = CoroutineScope(scope.coroutineContext)
    private val expirationRegistry = VpnExpirationRegistry(appContext, object : VpnExpirationRegistry.Host {
        override fun remainingMs(expiresAtElapsedMs: Long): Long = this@VpnController.remainingMs(expiresAtElapsedMs)

        override fun scheduleExpiration(
            expiresAtElapsedMs: Long,
            generation: Long,
            onExpired: (Long) -> Unit,
        ): Any = protocolAdapter.scheduleExpiration(expiresAtElapsedMs, generation, onExpired)

        override fun cancelExpiration(handle: Any?) {
            protocolAdapter.cancelExpiration(handle)
        }

        // An expiration counts only for the current session's generation while it is locally
        // connected. Callbacks from older sessions are ignored.
        override fun isGenerationActive(generation: Long): Boolean = generation == session?.generation && mutableStatus.value.isLocallyConnected

        override fun onExpirationApplied() {
            autoDisconnectExpiredVpn()
            activeOperation = null
        }
    })
    private val reconciler = VpnReconciler(
        stateStore = stateStore,
        expirationRegistry = expirationRegistry,
        stopCore = protocolAdapter::stopCore,
        teardown = protocolAdapter::teardown,
        scope = scope,
        reconcileCoroutineContext = reconcileCoroutineContext,
        classifyReconcileError = protocolAdapter::classifyReconcileError,
        publishCurrent = ::publishCurrent,
        onSynchronized = { activeOperation = null },
    )
    private val mountBlocker = VpnMountBlocker { protocolAdapter.currentMountSnapshot() }

    // The reconciler must be constructed above this line, because reconciliation starts as soon as
    // the flow exists.
    private val mutableStatus = MutableStateFlow(
        VpnStatus(
            state = VpnState.DISCONNECTED,
            serverId = null,
            connectedAt = null,
            code = null,
            message = null,
            synced = true,
            operationId = 0L,
        )
    ).also { flow ->
        reconciler.reconcile(flow)
    }
    private var activePreflight: VpnPreflight? = null
    private var activeOperation: Job? = null
    internal var session: Session? = null

    internal data class Session(
        val request: ConnectRequest,
        val connectedAt: Long,
        val generation: Long,
        val expiresAtElapsed: Long?,
    )

    private interface ReconcileResult {
        data object Success : ReconcileResult
        data class Failure(
            val serverId: String?,
            val errorCode: VpnErrorCode,
            val message: String,
        ) : ReconcileResult
    }

    private data class ReconcileTask(
        val key: String,
        val deferred: kotlinx.coroutines.Deferred<ReconcileResult>,
    )

    internal data class RollbackResult(
        val localStopped: Boolean,
        val recordSynced: Boolean,
    )

    // Cancels and waits for the previous operation, then runs block with a fresh operation id.
    private suspend fun <T> replaceOperation(block: suspend CoroutineScope.(Long) -> T): T = coroutineScope {
        val job = coroutineContext.job
        /**
         * The id is taken before the lock. From this point on, publishes from the previous
         * operation are already dropped, even before it is cancelled.
         */
        val operationId = operationSequence.incrementAndGet()
        val previous = operationMutex.withLock {
            val previous = activeOperation
            activeOperation = job
            previous?.cancel()
            previous
        }
        /**
         * The join happens outside the lock because the previous operation's finally block needs
         * the same mutex to clear itself.
         */
        previous?.join()
        try {
            block(operationId)
        } finally {
            operationMutex.withLock {
                // This clears only its own job, so it never drops a newer operation that has
                // already replaced this one.
                if (activeOperation === job) activeOperation = null
            }
        }
    }

    private fun setLoading(
        operationId: Long,
        serverId: String,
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
            code = code,
            message = message,
            synced = synced,
            localConnected = localConnected,
        ))
    }

    // Statuses from an operation that is no longer the newest are returned but never emitted. For
    // example, if operation 3 is still running after operation 4 has started, its result keeps id
    // 3 and the flow does not change.
    private fun publish(operationId: Long, value: VpnStatus): VpnStatus {
        val published = value.copy(operationId = operationId)
        if (operationId == operationSequence.get()) {
            mutableStatus.value = published
        }
        return published
    }

    // This always emits, stamped with the newest operation id, so the reconciler's result is shown
    // whichever operation is current.
    internal fun publishCurrent(value: VpnStatus): VpnStatus {
        val published = value.copy(operationId = operationSequence.get())
        mutableStatus.value = published
        return published
    }

}

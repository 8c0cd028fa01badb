package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.api.ApiResult
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.engine.EngineErrorCode
import com.garlelio.vpnplugin.engine.EngineState
import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.service.VpnForegroundLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController internal constructor(
  private val api: VpnApi,
  private val foregroundLifecycle: VpnForegroundLifecycle,
) {
  private val _status = MutableStateFlow(VpnStatus(VpnState.IDLE))
  val status: StateFlow<VpnStatus> = _status.asStateFlow()

  private val sessionMutex = Mutex()

  private var session: Session? = null

  @Volatile
  private var activeEngine: VpnEngine? = null

  @Volatile
  private var cancelledRollback: ConnectRequest? = null

  @Volatile
  private var desiredEnabled = false

  internal suspend fun disconnectConnection(request: ConnectRequest): VpnStatus {
    val currentRequest = request

    return replaceOperation {operationId ->
      val rollbackRequest = currentRequest
      desiredEnabled = false
      stopRecoveryAndNetworkMonitoring()
      setLoading(
        operationId = operationId,
        serverId = rollbackRequest.serverId,
        phase = VpnPhase.STOPPING,
      )

      disconnectInternal(rollbackRequest, operationId)
    }
  }

  private suspend fun disconnectInternal(
    request: ConnectRequest,
    operationId: Long,
  ): VpnStatus {
    // The live session's request wins over the passed request for display and for the server call.
    val displayTarget = sessionMutex.withLock {
      session?.request ?: request
    }
    val activeSession = sessionMutex.withLock { session }
    val engine = activeEngine
    stopEngineMonitor()

    if (engine != null) {
      // A throwing stop is turned into a FAILED status so it takes the same failure path as a
      // non-IDLE result.
      val stopStatus = runCatching {
        engine.stop()
      }.getOrElse {
        EngineStatus(
          state = EngineState.FAILED,
          code = EngineErrorCode.STOP_FAILED,
          message = "VPN断开未完成，请重试"
        )
      }

      // A stop that does not reach IDLE leaves the session, engine and foreground lifecycle in
      // place, and the engine is watched again with its current failure ignored.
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
          invalidateReconciliationBeforePublish = true,
        )
      }
    }

    sessionMutex.withLock {
      // Cleared only if no other engine replaced the one stopped above; the session is cleared
      // either way.
      if (activeEngine === engine) {
        activeEngine = null
      }
      session = null
    }
    foregroundLifecycle.stop()

    // A matching cancelledRollback skips the server disconnect call and is consumed, so it applies
    // to one disconnect only.
    if (cancelledRollback?.sameConnection(displayTarget) == true) {
      cancelledRollback = null
      return publish(operationId, VpnStatus(VpnState.IDLE))
    }

    return when (val result = api.disconnect(displayTarget)) {
      is ApiResult.Success -> publish(operationId, VpnStatus(VpnState.IDLE))
      is ApiResult.Failure -> {
        // The tunnel is already down, so the result stays IDLE and only the server record is
        // flagged for reconciliation.
        invalidateReconciliation(displayTarget)
        publish(
          operationId = operationId,
          value = VpnStatus(
            VpnState.IDLE,
            errorCode = VpnErrorCode.SERVER_DISCONNECT_RECORD_FAILED,
            errorMessage = "VPN已关闭，但服务器状态同步失败",
            reconciliationNeeded = false,
          )
        )
      }
    }
  }

}

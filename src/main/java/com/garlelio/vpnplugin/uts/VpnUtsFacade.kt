/*
 * Exposes the VPN runtime to a UTS-style caller as static entry points that return flat result
 * objects, and reports status and traffic through callbacks. Each operation first validates its
 * arguments and builds a request. It then gets the controller from VpnPluginRuntime and runs the
 * call on a main-thread scope, converting the returned VpnStatus with toUtsResult. Traffic
 * listeners share one sampling job. That job runs only while some activity is started, some
 * listener is registered and the VPN reports CONNECTED. The counters and flags are shared, and
 * they are changed from coroutines in this scope and from the activity lifecycle callbacks.
 */
package com.garlelio.vpnplugin.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import com.garlelio.vpnplugin.device.AndroidDeviceInfoProvider
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.DisconnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnPhase
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.service.VpnPluginRuntime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

object VpnUtsFacade {
  /**
   * Main.immediate runs launched blocks on the main thread, starting at once when already there.
   * So the plain vars below are read and written from the same thread as the lifecycle callbacks.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val listenerJobs = ConcurrentHashMap<String, Job>()
  private val trafficListeners = ConcurrentHashMap<String, VpnUtsTrafficCallback>()
  private var trafficJob: Job? = null
  /**
   * Rises by one for each traffic sample taken; unavailable results report its current value
   * without raising it.
   */
  private var trafficSequence = 0L
  /**
   * Count of activities between onActivityStarted and onActivityStopped, used to tell when the app
   * leaves the foreground.
   */
  private var startedActivities = 0
  private var foreground = true
  private var lifecycleRegistered = false

  @JvmStatic
  fun addTrafficListener(context: Context, callback: VpnUtsTrafficCallback): String {
    val id = UUID.randomUUID().toString()
    scope.launch {
      val app = context.applicationContext as Application
      // The lifecycle callbacks are registered at most once per process, on the first traffic
      // listener.
      if (!lifecycleRegistered) {
        lifecycleRegistered = true
        // The calling activity is already started when the first listener registers
        startedActivities = 1
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
          override fun onActivityStarted(activity: Activity) {
            startedActivities++
            foreground = true
            startTrafficSampling(app)
          }

          override fun onActivityStopped(activity: Activity) {
            // The count is clamped at zero so that extra stop events cannot make it negative. For
            // example, a count of 1 that gets a stop becomes 0, which marks the app as background
            // and cancels sampling.
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0) {
              foreground = false
              trafficJob?.cancel()
              trafficJob = null
            }
          }

          override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
          override fun onActivityResumed(activity: Activity) = Unit
          override fun onActivityPaused(activity: Activity) = Unit
          override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
          override fun onActivityDestroyed(activity: Activity) = Unit
        })
      }
      trafficListeners[id] = callback
      // A new listener gets an unavailable result at once, before any sample. runCatching keeps a
      // throwing callback from aborting the registration.
      runCatching { callback.onResult(unavailableTraffic(id)) }
      startTrafficSampling(app)
    }
    return id
  }

  @JvmStatic
  fun removeTrafficListener(listenerId: String): Boolean {
    val existed = trafficListeners.containsKey(listenerId)
    scope.launch {
      trafficListeners.remove(listenerId)
      if (trafficListeners.isEmpty()) {
        trafficJob?.cancel()
        trafficJob = null
      }
    }
    return existed
  }

  private fun unavailableTraffic(id: String): VpnUtsTrafficResult = VpnUtsTrafficResult(
    id,
    0.0,
    trafficSequence.toDouble(),
    false,
    0.0,
    0.0,
    0.0,
    0.0,
    System.currentTimeMillis().toDouble(),
  )

  private fun startTrafficSampling(appContext: Context) {
    // Prevents a second sampling job and prevents sampling in the background or with no listeners.
    if (!foreground || trafficListeners.isEmpty() || trafficJob?.isActive == true) return
    val controller = VpnPluginRuntime.initialize(appContext)
    trafficJob = scope.launch {
        // collectLatest cancels the running loop whenever a new status arrives, so each status
        // change restarts sampling with a fresh calculator.
        controller.status.collectLatest { status ->
          if (status.phase != VpnPhase.CONNECTED) {
            // Iterates over a copy so callbacks that add or remove listeners do not disturb this
            // loop.
            trafficListeners.toMap().forEach { (listenerId, callback) ->
              runCatching { callback.onResult(unavailableTraffic(listenerId)) }
            }
            return@collectLatest
          }
          // Rates come from differences between successive samples, so the calculator lives only
          // for this connected stretch.
          val calculator = TrafficRateCalculator()
          // Sample once per second while the app is in the foreground and someone listens
          while (foreground && trafficListeners.isNotEmpty()) {
            // Reading the counters runs on the IO dispatcher; the result is handed back to the
            // main thread.
            val snapshot = withContext(Dispatchers.IO) { controller.readTraffic() }
            trafficSequence++
            val result = if (snapshot == null) {
              // When the counters cannot be read, the calculator is reset so the next rate is not
              // computed across the gap.
              calculator.reset()
              unavailableTraffic("")
            } else {
              val counters = snapshot.second
              // rate.first and rate.second fill the two rate fields of the result, in that order.
              val rate = calculator.sample(snapshot.first, counters, SystemClock.elapsedRealtime())
              VpnUtsTrafficResult(
                "",
                snapshot.first.toDouble(),
                trafficSequence.toDouble(),
                true,
                rate.first,
                rate.second,
                counters.receivedBytes.toDouble(),
                counters.transmittedBytes.toDouble(),
                System.currentTimeMillis().toDouble(),
              )
            }
            // Every listener gets the same sample, copied with its own listenerId filled in.
            trafficListeners.toMap().forEach { (listenerId, callback) ->
              runCatching { callback.onResult(result.copy(listenerId = listenerId)) }
            }
            // Cancelling trafficJob while it waits here ends the loop.
            delay(1_000)
          }
        }
      }
  }

  @JvmStatic
  fun initialize(baseUrl: String, clientId: String, reconnectTimeoutMillis: Number?): VpnUtsInitResult = runCatching {
    // A Number such as 1500.7 becomes 1500 through toLong. A false return maps to
    // ALREADY_CONNECTED, and any thrown exception maps to INVALID_ARGUMENT with the exception's
    // message.
    val configured = VpnPluginRuntime.configure(baseUrl, clientId, reconnectTimeoutMillis?.toLong())
    if (!configured) VpnUtsInitResult(false, "ALREADY_CONNECTED", "VPN连接期间不能切换服务地址")
    else VpnUtsInitResult(true, null, "VPN插件初始化成功")
  }.getOrElse { VpnUtsInitResult(false, "INVALID_ARGUMENT", it.message ?: "VPN插件初始化失败") }

  /**
   * VpnService.prepare returns null when permission is already held, and otherwise returns the
   * Intent that asks the user.
   */
  @JvmStatic
  fun permissionIntent(activity: Activity): Intent? = VpnService.prepare(activity)

  @JvmStatic
  fun connect(
    context: Context,
    token: String,
    accountId: String?,
    serverId: String,
    deviceId: String,
    vpnProtocol: String,
    vpnNodeName: String?,
    callback: VpnUtsStatusCallback,
  ) {
    // An unsupported protocol makes require throw. That is reported synchronously as
    // INVALID_ARGUMENT, while a valid request is answered later from the scope. The protocol is
    // lowercased ("WireGuard" becomes "wireguard"), the node name is trimmed to at most 80
    // characters and the account id to at most 128.
    val request = runCatching {
      requireSupportedProtocol(vpnProtocol)
      ConnectRequest(token, serverId, deviceId, vpnProtocol.lowercase(), normalized(vpnNodeName, 80), normalized(accountId, 128))
    }
    request.fold(
      {
        val controller = VpnPluginRuntime.initialize(context.applicationContext)
        scope.launch { callback.onResult(controller.connect(it).toUtsResult()) }
      },
      { callback.onResult(toInvalidStatus(it)) },
    )
  }

  @JvmStatic
  fun connectWithPermission(
    activity: Activity,
    token: String,
    accountId: String?,
    serverId: String,
    deviceId: String,
    vpnProtocol: String,
    vpnNodeName: String?,
    callback: VpnUtsStatusCallback,
  ) {
    // A refused permission is reported as VPN_PERMISSION_DENIED and no connect is attempted.
    VpnPermissionActivity.request(activity) { granted ->
      if (!granted) {
        callback.onResult(permissionDeniedStatus(serverId, vpnNodeName))
        return@request
      }
      connect(
        context = activity.applicationContext,
        token = token,
        accountId = accountId,
        serverId = serverId,
        deviceId = deviceId,
        vpnProtocol = vpnProtocol,
        vpnNodeName = vpnNodeName,
        callback = callback,
      )
    }
  }

  @JvmStatic
  fun disconnect(
    context: Context,
    token: String,
    serverId: String,
    deviceId: String,
    vpnProtocol: String,
    callback: VpnUtsStatusCallback,
  ) {
    // Uses the same validation and async or sync reporting as connect.
    val request = runCatching {
      requireSupportedProtocol(vpnProtocol)
      DisconnectRequest(token, serverId, deviceId, vpnProtocol.lowercase())
    }
    request.fold(
      {
        val controller = VpnPluginRuntime.initialize(context.applicationContext)
        scope.launch { callback.onResult(controller.disconnect(it).toUtsResult()) }
      },
      { callback.onResult(toInvalidStatus(it)) },
    )
  }

  @JvmStatic
  fun restore(
    context: Context,
    token: String,
    deviceId: String,
    vpnProtocol: String,
    callback: VpnUtsStatusCallback,
  ) {
    val request = runCatching {
      requireSupportedProtocol(vpnProtocol)
      VpnCredentials(token, deviceId, vpnProtocol.lowercase())
    }
    request.fold(
      {
        val controller = VpnPluginRuntime.initialize(context.applicationContext)
        scope.launch { callback.onResult(controller.restore(it).toUtsResult()) }
      },
      { callback.onResult(toInvalidStatus(it)) },
    )
  }

  @JvmStatic
  fun restoreWithPermission(
    activity: Activity,
    token: String,
    deviceId: String,
    vpnProtocol: String,
    callback: VpnUtsStatusCallback,
  ) {
    // Restores without prompting first and passes through every result except
    // VPN_PERMISSION_REQUIRED. In that case it asks for permission and, if granted, runs restore
    // once more with the original callback.
    restore(activity.applicationContext, token, deviceId, vpnProtocol) { result ->
      if (result.errorCode != "VPN_PERMISSION_REQUIRED") {
        callback.onResult(result)
        return@restore
      }
      VpnPermissionActivity.request(activity) { granted ->
        if (!granted) callback.onResult(permissionDeniedStatus(result.serverId, result.nodeName))
        else restore(activity.applicationContext, token, deviceId, vpnProtocol, callback)
      }
    }
  }

  /**
   * Returns the controller's current status synchronously, with no listenerId.
   */
  @JvmStatic
  fun getStatus(context: Context): VpnUtsStatusResult = VpnPluginRuntime.initialize(context.applicationContext).currentStatus().toUtsResult()

  @JvmStatic
  fun getDeviceInfo(context: Context): VpnUtsDeviceInfoResult = runCatching {
    val info = AndroidDeviceInfoProvider.get(context.applicationContext)
    VpnUtsDeviceInfoResult(
      state = "success",
      deviceId = info.deviceId,
      deviceName = info.deviceName,
      deviceType = info.deviceType,
      errorCode = null,
      message = null,
    )
  }.getOrElse {
    VpnUtsDeviceInfoResult(
      state = "failed",
      deviceId = null,
      deviceName = null,
      deviceType = "android",
      errorCode = "DEVICE_ID_UNAVAILABLE",
      message = "无法获取Android设备标识",
    )
  }

  @JvmStatic
  fun addStateListener(context: Context, callback: VpnUtsStatusCallback): String {
    // Registering a state listener cancels all earlier state listeners and clears all traffic
    // listeners, so at most one state listener stays active.
    listenerJobs.values.forEach(Job::cancel)
    listenerJobs.clear()
    scope.launch {
      trafficListeners.clear()
      trafficJob?.cancel()
      trafficJob = null
    }
    val listenerId = UUID.randomUUID().toString()
    val controller = VpnPluginRuntime.initialize(context.applicationContext)
    val job = scope.launch {
      // Every status emission is forwarded with this listener's id until the job is cancelled.
      controller.status.collectLatest { callback.onResult(it.toUtsResult(listenerId)) }
    }
    listenerJobs[listenerId] = job
    return listenerId
  }

  @JvmStatic
  fun removeStateListener(listenerId: String): Boolean {
    // Returns false for an unknown or already removed id.
    val job = listenerJobs.remove(listenerId) ?: return false
    job.cancel()
    return true
  }

  private fun requireSupportedProtocol(value: String) {
    // The check ignores case. The IllegalArgumentException it throws is caught by the callers'
    // runCatching.
    require(value.equals("openvpn", true) || value.equals("wireguard", true))
  }

  /**
   * Reports a disconnected phase with operationId 0 and recordSynced true, since no operation took
   * place.
   */
  private fun permissionDeniedStatus(serverId: String?, nodeName: String?) = VpnUtsStatusResult(
    state = "failed",
    serverId = serverId,
    nodeName = nodeName,
    connectedAt = null,
    errorCode = "VPN_PERMISSION_DENIED",
    message = "未获得VPN连接权限",
    recordSynced = true,
    operationId = 0.0,
    localConnected = false,
    phase = "disconnected",
    listenerId = null,
  )

  /**
   * Enum names are lowercased (CONNECTED becomes "connected"), and the numbers are passed as
   * Double for the bridge.
   */
  private fun VpnStatus.toUtsResult(listenerId: String? = null) = VpnUtsStatusResult(
    state = state.name.lowercase(),
    serverId = serverId,
    nodeName = nodeName,
    connectedAt = connectedAt?.toDouble(),
    errorCode = errorCode?.name,
    message = message,
    recordSynced = recordSynced,
    operationId = operationId.toDouble(),
    listenerId = listenerId,
    localConnected = localConnected,
    phase = phase.name.lowercase(),
  )


  /**
   * Returns null for null or blank input. For example, "  node  " becomes "node", "   " becomes
   * null, and longer values are cut to maxLength characters.
   */
  private fun normalized(value: String?, maxLength: Int): String? = value
    ?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.take(maxLength)

  /**
   * The throwable is ignored, and every validation failure gets the same fixed code and message.
   */
  private fun toInvalidStatus(throwable: Throwable) = VpnUtsStatusResult(
    state = "failed",
    serverId = null,
    nodeName = null,
    connectedAt = null,
    errorCode = "INVALID_ARGUMENT",
    message = "Token、节点ID、设备ID和vpnProtocol不能为空或协议不受支持",
    recordSynced = true,
    operationId = 0.0,
    localConnected = false,
    phase = "disconnected",
    listenerId = null,
  )
}

/*
 * Exposes VPN connect, disconnect, restore, status, device-info and state-listener calls to a
 * uni-app JavaScript page. Each call parses its options, gets the VpnController from
 * VpnPluginRuntime, runs the operation in a main-thread coroutine scope and answers the callback
 * with a JSON object built from the returned VpnStatus. When Android still needs the user's VPN
 * consent, connect and restore store the request in pendingPermission, open the system consent
 * screen and resume in onActivityResult. Bad input and setup failures are answered through the
 * same callback as a failed-state object instead of being thrown.
 */
package com.garlelio.vpnplugin.bridge

import android.app.Activity
import android.content.Intent
import android.net.VpnService

import com.alibaba.fastjson.JSONObject
import com.garlelio.vpnplugin.controller.VpnController
import com.garlelio.vpnplugin.device.AndroidDeviceInfoProvider
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.DisconnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnStatus
import com.garlelio.vpnplugin.service.VpnPluginRuntime

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class VpnUniModule : UniModule() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs a
     * launch at once when the caller is already on the main thread.
     */
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds at most one request waiting for the consent result; a later connect or restore that
     * also needs consent replaces it.
     */
    private var pendingPermission: PendingPermission? = null

    /**
     * Every read calls VpnPluginRuntime.initialize with the application context again; it is null
     * when the SDK instance or its context is missing.
     */
    private val controller: VpnController?
        get() = mUniSDKInstance?.context?.applicationContext?.let(VpnPluginRuntime::initialize)

    @UniJSMethod(uiThread = true)
    fun connect(options: JSONObject?, callback: UniJSCallback?) {
        val request = parseConnectRequest(options, callback) ?: return
        val activity = activityOrError(callback) ?: return
        // VpnService.prepare returns an Intent when the user must still grant VPN consent, and
        // null when consent is already held.
        val prepareIntent = VpnService.prepare(activity)
        if (prepareIntent != null) {
            pendingPermission = PendingPermission.Connect(request, callback)
            // The outcome comes back through onActivityResult under REQUEST_VPN_PERMISSION, which
            // then runs the stored request.
            activity.startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
        } else {
            execute(callback) { it.connect(request) }
        }
    }

    /**
     * Disconnect needs no consent and no Activity, so it goes straight to the controller.
     */
    @UniJSMethod(uiThread = false)
    fun disconnect(options: JSONObject?, callback: UniJSCallback?) {
        val request = parseDisconnectRequest(options, callback) ?: return
        execute(callback) { it.disconnect(request) }
    }

    @UniJSMethod(uiThread = true)
    fun restore(options: JSONObject?, callback: UniJSCallback?) {
        val credentials = parseCredentials(options, callback) ?: return
        val vpnController = controller
        if (vpnController == null) {
            reportError(callback, "VPN插件初始化失败")
            return
        }
        // Restore is tried first without consent; the consent screen is only opened when the
        // controller answers VPN_PERMISSION_REQUIRED.
        moduleScope.launch {
            val status = vpnController.restore(credentials)
            if (status.errorCode == VpnErrorCode.VPN_PERMISSION_REQUIRED) {
                val activity = activityOrError(callback) ?: return@launch
                val prepareIntent = VpnService.prepare(activity)
                // If prepare returns null here, the status that still carries
                // VPN_PERMISSION_REQUIRED goes back to the caller unchanged.
                if (prepareIntent != null) {
                    pendingPermission = PendingPermission.Restore(credentials, callback)
                    activity.startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
                    return@launch
                }
            }
            callback?.invoke(status.toJson())
        }
    }

    @UniJSMethod(uiThread = false)
    fun getStatus(callback: UniJSCallback?) {
        val vpnController = controller
        if (vpnController == null) {
            reportError(callback, "VPN插件初始化失败")
            return
        }
        // Returns a snapshot at once, without starting a coroutine.
        callback?.invoke(vpnController.currentStatus().toJson())
    }

    @UniJSMethod(uiThread = false)
    fun getDeviceInfo(callback: UniJSCallback?) {
        val context = mUniSDKInstance?.context?.applicationContext
        if (context == null) {
            callback?.invoke(deviceInfoError("Android上下文不可用"))
            return
        }
        // runCatching catches every exception from the provider, and each one is reported as
        // DEVICE_ID_UNAVAILABLE.
        runCatching { AndroidDeviceInfoProvider.get(context) }
            .onSuccess { info ->
                callback?.invoke(
                    JSONObject().apply {
                        put("state", "success")
                        put("deviceId", info.deviceId)
                        put("deviceName", info.deviceName)
                        put("deviceType", info.deviceType)
                    },
                )
            }
            .onFailure { callback?.invoke(deviceInfoError("无法获取Android设备标识")) }
    }

    @UniJSMethod(uiThread = false)
    fun addStateListener(callback: UniJSCallback?) {
        // Without a callback there is nowhere to send updates, so no collector is started.
        if (callback == null) return
        val vpnController = controller
        if (vpnController == null) {
            reportError(callback, "VPN插件初始化失败")
            return
        }
        val listenerId = UUID.randomUUID().toString()
        // Only one state listener is kept at a time.
        listenerJobs.values.forEach(Job::cancel)
        // listenerJobs lives in the companion object, so this also cancels listeners registered
        // through other module instances.
        listenerJobs.clear()
        listenerJobs[listenerId] = moduleScope.launch {
            // With collectLatest, a newer status cancels a block that is still running for an
            // older one. invokeAndKeepAlive lets the same JS callback fire for every update, and
            // listenerId is the key that removeStateListener takes.
            vpnController.status.collectLatest { status ->
                callback.invokeAndKeepAlive(
                    status.toJson().apply {
                        put("listenerId", listenerId)
                    },
                )
            }
        }
    }

    @UniJSMethod(uiThread = false)
    fun removeStateListener(listenerId: String?, callback: UniJSCallback?) {
        // A null or unknown id gives removed = false, and nothing is cancelled; a found job is
        // removed from the map and cancelled.
        val removed = listenerId?.let(listenerJobs::remove)?.also(Job::cancel) != null
        callback?.invoke(
            JSONObject().apply {
                put("success", removed)
                put("message", if (removed) "状态监听已移除" else "未找到状态监听")
            },
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_VPN_PERMISSION) {
            // Results for other request codes are passed on to the base class untouched.
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val pending = pendingPermission
        // The request is cleared before anything else, so a second result for the same code finds
        // nothing to replay.
        pendingPermission = null
        if (pending == null) return
        // Any result other than RESULT_OK, user cancel included, is reported as
        // VPN_PERMISSION_DENIED to the stored callback.
        if (resultCode != Activity.RESULT_OK) {
            pending.callback?.invoke(
                errorStatus(VpnErrorCode.VPN_PERMISSION_DENIED, "未获得VPN连接权限"),
            )
            return
        }
        when (pending) {
            is PendingPermission.Connect -> execute(pending.callback) {
                it.connect(pending.request)
            }
            is PendingPermission.Restore -> execute(pending.callback) {
                it.restore(pending.credentials)
            }
        }
    }

    private fun execute(
        callback: UniJSCallback?,
        operation: suspend (VpnController) -> VpnStatus,
    ) {
        // The controller is checked on the calling thread before launching, so a setup failure is
        // reported at once. Otherwise the suspend operation runs in moduleScope and its status is
        // sent once.
        val vpnController = controller
        if (vpnController == null) {
            reportError(callback, "VPN插件初始化失败")
            return
        }
        moduleScope.launch {
            callback?.invoke(operation(vpnController).toJson())
        }
    }

    private fun parseConnectRequest(
        options: JSONObject?,
        callback: UniJSCallback?,
    ): ConnectRequest? = try {
        ConnectRequest(
            token = options.requiredString("token"),
            serverId = options.requiredString("serverId"),
            deviceId = options.requiredString("deviceId"),
            vpnProtocol = options.requiredProtocol(),
            vpnNodeName = options.optionalDisplayName("vpnNodeName"),
            accountId = options.optionalIdentity("accountId"),
        )
    } catch (error: IllegalArgumentException) {
        callback?.invoke(
            errorStatus(
                VpnErrorCode.INVALID_ARGUMENT,
                "Token、节点ID、设备ID和vpnProtocol不能为空或协议不受支持",
            ),
        )
        null
    }

    private fun parseDisconnectRequest(
        options: JSONObject?,
        callback: UniJSCallback?,
    ): DisconnectRequest? = try {
        // Same checks as a connect request, without the optional node name and account id.
        DisconnectRequest(
            token = options.requiredString("token"),
            serverId = options.requiredString("serverId"),
            deviceId = options.requiredString("deviceId"),
            vpnProtocol = options.requiredProtocol(),
        )
    } catch (error: IllegalArgumentException) {
        callback?.invoke(
            errorStatus(
                VpnErrorCode.INVALID_ARGUMENT,
                "Token、节点ID、设备ID和vpnProtocol不能为空或协议不受支持",
            ),
        )
        null
    }

    private fun parseCredentials(
        options: JSONObject?,
        callback: UniJSCallback?,
    ): VpnCredentials? = try {
        // Restore identifies the session by token, device and protocol only, so no serverId is
        // required.
        VpnCredentials(
            token = options.requiredString("token"),
            deviceId = options.requiredString("deviceId"),
            vpnProtocol = options.requiredProtocol(),
        )
    } catch (error: IllegalArgumentException) {
        callback?.invoke(
            errorStatus(
                VpnErrorCode.INVALID_ARGUMENT,
                "Token、设备ID和vpnProtocol不能为空或协议不受支持",
            ),
        )
        null
    }

    private fun activityOrError(callback: UniJSCallback?): Activity? {
        // Only an Activity context can start the consent screen; any other context is answered
        // with INTERNAL_ERROR.
        val activity = mUniSDKInstance?.context as? Activity
        if (activity == null) {
            callback?.invoke(
                errorStatus(VpnErrorCode.INTERNAL_ERROR, "当前页面无法申请VPN权限"),
            )
        }
        return activity
    }

    /**
     * Any value is turned to text with toString, so a number 42 becomes "42". A missing key, null
     * options or a value of only spaces all end up empty and throw.
     */
    private fun JSONObject?.requiredString(name: String): String =
        this?.get(name)?.toString()?.trim().orEmpty()
            .ifEmpty { throw IllegalArgumentException("${name}不能为空") }

    private fun JSONObject?.requiredProtocol(): String =
        requiredString("vpnProtocol").lowercase().also { protocol ->
            require(protocol == "openvpn" || protocol == "wireguard") {
                "vpnProtocol不受支持"
            }
        }

    private fun JSONObject?.optionalIdentity(name: String): String? =
        this?.get(name)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.take(128)

    private fun JSONObject?.optionalDisplayName(name: String): String? =
        this?.get(name)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.take(80)

    private fun reportError(callback: UniJSCallback?, message: String) {
        callback?.invoke(errorStatus(VpnErrorCode.INTERNAL_ERROR, message))
    }

    private fun VpnStatus.toJson(): JSONObject = JSONObject().apply {
        // The enum name is lowercased, and errorCode is written as its enum name or null.
        put("state", state.name.lowercase())
        put("serverId", serverId)
        put("connectedAt", connectedAt)
        put("errorCode", errorCode?.name)
        put("message", message)
        put("recordSynced", recordSynced)
        put("operationId", operationId)
        put("nodeName", nodeName)
        put("localConnected", localConnected)
    }

    private fun errorStatus(
        code: VpnErrorCode,
        message: String,
    ): JSONObject = JSONObject().apply {
        // Carries only state, errorCode, message, recordSynced and operationId from the toJson
        // shape; serverId, connectedAt, nodeName and localConnected are left out.
        put("state", "failed")
        put("errorCode", code.name)
        put("message", message)
        put("recordSynced", true)
        put("operationId", 0L)
    }

    private fun deviceInfoError(message: String): JSONObject = JSONObject().apply {
        // Uses its own error code string, not a VpnErrorCode, and has no recordSynced or
        // operationId.
        put("state", "failed")
        put("errorCode", "DEVICE_ID_UNAVAILABLE")
        put("message", message)
    }

    /**
     * Keeps what to resume after the consent screen, together with the original callback, so that
     * either the operation's result or the denial reaches the caller who asked.
     */
    private sealed class PendingPermission(
        open val callback: UniJSCallback?,
    ) {
        data class Connect(
            val request: ConnectRequest,
            override val callback: UniJSCallback?,
        ) : PendingPermission(callback)

        data class Restore(
            val credentials: VpnCredentials,
            override val callback: UniJSCallback?,
        ) : PendingPermission(callback)
    }

    companion object {
        /**
         * Lets onActivityResult tell its own consent result apart from other activity results.
         */
        private const val REQUEST_VPN_PERMISSION = 21_731
        /**
         * One map per process, shared by all module instances; the concurrent map also serves
         * listener calls made off the UI thread.
         */
        private val listenerJobs = ConcurrentHashMap<String, Job>()
    }
}

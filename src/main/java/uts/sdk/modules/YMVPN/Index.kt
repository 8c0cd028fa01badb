/*
 * Exposes the VPN plugin's calls to the UTS layer by forwarding them to VpnUtsFacade and copying
 * its results into this module's result types. Connect and restore need the current uni activity,
 * while disconnect, status, device info and adding listeners need only the app context. If that
 * lookup returns null, the caller gets a failure result at once and the facade is not called. The
 * exception is addTrafficListener, which returns without calling back. The ByJs variants rebuild
 * typed options from JSON objects and wrap a UTSCallback as a Kotlin function before calling the
 * typed versions.
 */
package uts.sdk.modules.YMVPN

import com.garlelio.vpnplugin.uts.VpnUtsFacade
import com.garlelio.vpnplugin.uts.VpnUtsStatusResult

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * Passes the options through unchanged, so a null reconnectTimeoutMs reaches the facade as null.
 * The callback runs once, synchronously, with the facade's success flag, error code and message.
 */
fun init(options: InitOptions, callback: (result: InitResult) -> Unit) {
	val result = VpnUtsFacade.initialize(
		options.baseUrl,
		options.clientId,
		options.reconnectTimeoutMs
	)
	callback(InitResult(result.success, result.errorCode, result.message))
}

/**
 * Copies the facade's status field by field into the UTS type.
 */
fun statusFromNative(value: VpnUtsStatusResult): VpnStatus {
	return VpnStatus(
		value.state,
		value.serverId,
		value.nodeName,
		value.connectedAt,
		value.errorCode,
		value.message,
		value.recordSynced,
		value.operationId,
		value.localConnected,
		value.phase,
		value.listenerId
	)
}

/**
 * Builds a fixed failure status: state "failed", errorCode INTERNAL_ERROR, recordSynced true,
 * operationId 0, localConnected false and phase "disconnected", with no server, node or connection
 * time. Only ten values are passed, so listenerId is not set here.
 */
fun unavailable(callback: (status: VpnStatus) -> Unit, message: String) {
	callback(VpnStatus("failed", null, null, null, "INTERNAL_ERROR", message, true, 0, false, "disconnected"))
}

fun connect(options: ConnectOptions, callback: (status: VpnStatus) -> Unit) {
	// An activity rather than the app context is fetched, because connectWithPermission takes the
	// activity; with none, the failure message says the page cannot request VPN permission.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		unavailable(callback, "当前页面无法申请VPN权限")
		// Returning here makes the failure status the only callback for this call.
		return
	}
	VpnUtsFacade.connectWithPermission(
		activity,
		options.token,
		options.accountId,
		options.serverId,
		options.deviceId,
		options.vpnProtocol,
		options.vpnNodeName,
		StatusCallbackAdapter(callback)
	)
}

fun disconnect(options: DisconnectOptions, callback: (status: VpnStatus) -> Unit) {
	// Disconnect needs no activity, so only a missing app context makes it fail early.
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		unavailable(callback, "VPN插件初始化失败")
		return
	}
	VpnUtsFacade.disconnect(context, options.token, options.serverId, options.deviceId, options.vpnProtocol, StatusCallbackAdapter(callback))
}

fun restore(options: RestoreOptions, callback: (status: VpnStatus) -> Unit) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		unavailable(callback, "当前页面无法申请VPN权限")
		return
	}
	VpnUtsFacade.restoreWithPermission(activity, options.token, options.deviceId, options.vpnProtocol, StatusCallbackAdapter(callback))
}

fun getStatus(callback: (status: VpnStatus) -> Unit) {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		unavailable(callback, "VPN插件初始化失败")
		return
	}
	// Unlike connect, the status is read once and delivered before getStatus returns, with no
	// adapter kept.
	callback(statusFromNative(VpnUtsFacade.getStatus(context)))
}

fun getDeviceInfo(callback: (result: DeviceInfoResult) -> Unit) {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		// The early failure still reports deviceType "android", with null id and name and the
		// error code DEVICE_ID_UNAVAILABLE.
		callback(DeviceInfoResult("failed", null, null, "android", "DEVICE_ID_UNAVAILABLE", "Android上下文不可用"))
		return
	}
	val result = VpnUtsFacade.getDeviceInfo(context)
	callback(DeviceInfoResult(result.state, result.deviceId, result.deviceName, result.deviceType, result.errorCode, result.message))
}

fun addStateListener(callback: (status: VpnStatus) -> Unit) {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		// With no context, the listener is not registered and receives one failure status instead.
		unavailable(callback, "VPN插件初始化失败")
		return
	}
	VpnUtsFacade.addStateListener(context, StatusCallbackAdapter(callback))
}

fun removeStateListener(listenerId: String, callback: (result: RemoveListenerResult) -> Unit) {
	val removed = VpnUtsFacade.removeStateListener(listenerId)
	// The boolean from the facade picks the message, so an unknown or already removed id yields
	// false with the not-found text.
	callback(RemoveListenerResult(removed, if (removed) "状态监听已移除" else "未找到状态监听"))
}

fun addTrafficListener(callback: (traffic: VpnTraffic) -> Unit) {
	// Unlike addStateListener, a missing context ends the call silently and the traffic callback
	// is never invoked.
	val context = UTSAndroid.getAppContext() ?: return
	VpnUtsFacade.addTrafficListener(context, TrafficCallbackAdapter(callback))
}

fun removeTrafficListener(listenerId: String, callback: (result: RemoveListenerResult) -> Unit) {
	val removed = VpnUtsFacade.removeTrafficListener(listenerId)
	callback(RemoveListenerResult(removed, if (removed) "流量监听已移除" else "未找到流量监听"))
}

/**
 * Each ByJs function reuses callback.fnJS when it is already set, so repeated calls with the same
 * UTSCallback pass the same function object. Otherwise it stores a new function that forwards the
 * result to callback.invoke.
 */
fun initByJs(options: InitOptionsJSONObject, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: InitResult) { callback.invoke(result) }
		callback.fnJS
	}
	// The JSON fields are copied one to one into InitOptions before the typed init runs.
	init(InitOptions(options.baseUrl, options.clientId, options.reconnectTimeoutMs), fnJS as (result: InitResult) -> Unit)
}

fun connectByJs(options: ConnectOptionsJSONObject, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(status: VpnStatus) { callback.invoke(status) }
		callback.fnJS
	}
	// Six JSON fields map in order onto ConnectOptions, whose constructor order must match the
	// positions used here.
	connect(
		ConnectOptions(options.token, options.accountId, options.serverId, options.deviceId, options.vpnProtocol, options.vpnNodeName),
		fnJS as (status: VpnStatus) -> Unit
	)
}

fun disconnectByJs(options: DisconnectOptionsJSONObject, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(status: VpnStatus) { callback.invoke(status) }
		callback.fnJS
	}
	// DisconnectOptions takes no accountId or node name, so only token, serverId, deviceId and
	// vpnProtocol are carried over.
	disconnect(
		DisconnectOptions(options.token, options.serverId, options.deviceId, options.vpnProtocol),
		fnJS as (status: VpnStatus) -> Unit
	)
}

fun restoreByJs(options: RestoreOptionsJSONObject, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(status: VpnStatus) { callback.invoke(status) }
		callback.fnJS
	}
	// Restore carries only token, deviceId and vpnProtocol and has no server id.
	restore(RestoreOptions(options.token, options.deviceId, options.vpnProtocol), fnJS as (status: VpnStatus) -> Unit)
}

fun getStatusByJs(callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(status: VpnStatus) { callback.invoke(status) }
		callback.fnJS
	}
	getStatus(fnJS as (status: VpnStatus) -> Unit)
}

fun getDeviceInfoByJs(callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: DeviceInfoResult) { callback.invoke(result) }
		callback.fnJS
	}
	getDeviceInfo(fnJS as (result: DeviceInfoResult) -> Unit)
}

fun addStateListenerByJs(callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(status: VpnStatus) { callback.invoke(status) }
		callback.fnJS
	}
	addStateListener(fnJS as (status: VpnStatus) -> Unit)
}

fun removeStateListenerByJs(listenerId: String, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: RemoveListenerResult) { callback.invoke(result) }
		callback.fnJS
	}
	// The listener id comes straight from the JS caller and is passed on unchanged.
	removeStateListener(listenerId, fnJS as (result: RemoveListenerResult) -> Unit)
}

fun addTrafficListenerByJs(callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(traffic: VpnTraffic) { callback.invoke(traffic) }
		callback.fnJS
	}
	addTrafficListener(fnJS as (traffic: VpnTraffic) -> Unit)
}

fun removeTrafficListenerByJs(listenerId: String, callback: UTSCallback) {
	val fnJS = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: RemoveListenerResult) { callback.invoke(result) }
		callback.fnJS
	}
	removeTrafficListener(listenerId, fnJS as (result: RemoveListenerResult) -> Unit)
}

/*
 * Runs one full session of the plug-in's JS-facing functions through a UniAppHost under
 * Robolectric and prints each answer as JSON. The order matters: init hands over the backend URL
 * and client id first. The device id from getDeviceInfo, or failing that the android id put into
 * secure settings, then feeds restore, connect and disconnect. Each call goes through host.call,
 * which turns the main looper until the callback's first answer arrives, while the traffic
 * listener is polled with host.await until four answers are in. Last it repeats connect, getStatus
 * and disconnect through a VpnUniModule with JSONObject options and closes the host.
 */
package com.garlelio.vpnplugin.example

import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garlelio.vpnplugin.host.UniAppHost
import io.dcloud.uts.UTSCallback
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.ConnectOptionsJSONObject
import uts.sdk.modules.YMVPN.DeviceInfoResult
import uts.sdk.modules.YMVPN.DisconnectOptionsJSONObject
import uts.sdk.modules.YMVPN.InitOptionsJSONObject
import uts.sdk.modules.YMVPN.RestoreOptionsJSONObject
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.VpnTraffic
import uts.sdk.modules.YMVPN.addStateListenerByJs
import uts.sdk.modules.YMVPN.addTrafficListenerByJs
import uts.sdk.modules.YMVPN.connectByJs
import uts.sdk.modules.YMVPN.disconnectByJs
import uts.sdk.modules.YMVPN.getDeviceInfoByJs
import uts.sdk.modules.YMVPN.getStatusByJs
import uts.sdk.modules.YMVPN.initByJs
import uts.sdk.modules.YMVPN.removeStateListenerByJs
import uts.sdk.modules.YMVPN.removeTrafficListenerByJs
import uts.sdk.modules.YMVPN.restoreByJs

/**
 * Does what a uni-app page and its host do with the plug-in, under Robolectric, against the
 * backend at example.backend, and prints every result it gets back. Settings are system
 * properties (-Dexample.node=202 -Dexample.protocol=openvpn ...); the defaults match the data of
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * UniAppHost is given this URL, so it starts no backend server of its own.
     */
    private val backend = setting("backend", "http://127.0.0.1:8982/")
    private val clientId = setting("clientId", "ym-demo-client")
    private val token = setting("token", "demo-token")
    private val androidId = setting("androidId", "9774d56d682e549c")
    private val node = setting("node", "101")
    private val protocol = setting("protocol", "wireguard")
    /**
     * Blank means no node name: it is passed as null to connect, both as the UTS option and as the
     * JSONObject option.
     */
    private val nodeName = setting("nodeName", "")

    /**
     * Reads the system property example.<name>; for example, setting("node", "101") returns the
     * value of -Dexample.node, or 101 when that is unset.
     */
    private fun setting(name: String, default: String): String = System.getProperty("example.$name", default)

    /** A page's listener: a JS function that prints every answer and keeps it. */
    private class Printing(private val name: String) : UTSCallback() {
        // Every answer is kept in arrival order, so the first one can be read for its listener id
        // or the list can be waited on until it reaches a count.
        val results = CopyOnWriteArrayList<Any?>()

        // Only the first argument is kept and printed; any further ones are dropped.
        override fun invoke(vararg args: Any?) {
            results += args.firstOrNull()
            show(name, args.firstOrNull())
        }
    }

    private companion object {
        fun show(call: String, result: Any?) = println("$call -> ${JSON.toJSONString(result)}")
    }

    @Test
    fun runTheJobs() {
        val host = UniAppHost(backend)
        // Puts the configured android id into the device's secure settings before init; the same
        // value is the fallback device id below.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, androidId)

        show("init", host.call<Any> { initByJs(InitOptionsJSONObject().apply { baseUrl = backend; clientId = this@HostExample.clientId }, it) })
        val device: DeviceInfoResult = host.call { getDeviceInfoByJs(it) }
        show("getDeviceInfo", device)
        // A null deviceId in the device info falls back to the configured android id.
        val deviceId = device.deviceId ?: androidId
        val stateListener = Printing("stateListener")
        // Added before restore and connect so it receives their state changes; its first answer
        // supplies the listener id removed near the end.
        addStateListenerByJs(stateListener)
        val restoreOptions = RestoreOptionsJSONObject().apply { token = this@HostExample.token; this.deviceId = deviceId; vpnProtocol = protocol }
        show("restore", host.call<Any> { restoreByJs(restoreOptions, it) })

        val connected: Any = host.call {
            connectByJs(
                ConnectOptionsJSONObject().apply {
                    token = this@HostExample.token
                    serverId = node
                    this.deviceId = deviceId
                    vpnProtocol = protocol
                    vpnNodeName = nodeName.ifBlank { null }
                },
                it,
            )
        }
        show("connect", connected)
        show("getStatus", host.call<Any> { getStatusByJs(it) })

        val traffic = Printing("trafficListener")
        addTrafficListenerByJs(traffic)
        // Waits until at least four traffic answers have arrived, casts them to VpnTraffic, and
        // takes the listener id from the first.
        val trafficListenerId = host.await { traffic.results.takeIf { it.size >= 4 } }.map { it as VpnTraffic }.first().listenerId
        show("removeTrafficListener", host.call<Any> { removeTrafficListenerByJs(trafficListenerId, it) })

        val disconnectOptions = DisconnectOptionsJSONObject().apply {
            token = this@HostExample.token
            serverId = node
            this.deviceId = deviceId
            vpnProtocol = protocol
        }
        show("disconnect", host.call<Any> { disconnectByJs(disconnectOptions, it) })
        show("restore", host.call<Any> { restoreByJs(restoreOptions, it) })
        show("getStatus", host.call<Any> { getStatusByJs(it) })
        // The listener id comes from the first status the state listener received.
        val stateListenerId = (stateListener.results.first() as VpnStatus).listenerId.orEmpty()
        show("removeStateListener", host.call<Any> { removeStateListenerByJs(stateListenerId, it) })

        // The legacy uni-app module, with JSONObject options as uni-app hands them in.
        val module = host.module()
        // Same fields as the UTS connect options, set by key the way uni-app passes them; a blank
        // node name is stored as null.
        val options = JSONObject()
            .fluentPut("token", token)
            .fluentPut("serverId", node)
            .fluentPut("deviceId", deviceId)
            .fluentPut("vpnProtocol", protocol)
            .fluentPut("vpnNodeName", nodeName.ifBlank { null })
        // callModule waits for the module's first callback answer and casts it to a JSONObject.
        show("VpnUniModule.connect", host.callModule { module.connect(options, it) })
        show("VpnUniModule.getStatus", host.callModule { module.getStatus(it) })
        show("VpnUniModule.disconnect", host.callModule { module.disconnect(options, it) })
        // Stops a backend only if the host started one; with a backend URL given, as here, it
        // stops nothing.
        host.close()
    }
}

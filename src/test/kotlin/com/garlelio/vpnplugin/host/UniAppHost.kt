package com.garlelio.vpnplugin.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garlelio.vpnplugin.bridge.VpnUniModule
import com.garlelio.vpnplugin.openvpn.OpenVpnPrototypeService
import com.garlelio.vpnplugin.uts.VpnPermissionActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub
import uts.sdk.modules.YMVPN.ConnectOptionsJSONObject
import uts.sdk.modules.YMVPN.DisconnectOptionsJSONObject
import uts.sdk.modules.YMVPN.InitOptionsJSONObject
import uts.sdk.modules.YMVPN.InitResult
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.addStateListenerByJs
import uts.sdk.modules.YMVPN.connectByJs
import uts.sdk.modules.YMVPN.disconnectByJs
import uts.sdk.modules.YMVPN.initByJs

/**
 * Plays the uni-app host and Android under Robolectric: one page activity, the OpenVPN service
 * created when the plug-in binds it, the VPN permission dialog answered as the user would,
 * activity results delivered to the modules, and the main looper run while the device's clock
 * keeps up with real time. Without a backend URL it starts the backend stand-in on 127.0.0.1.
 */
class UniAppHost(
    backendUrl: String? = null,
    /** The user's answer to the system's VPN permission dialog. */
    var grantVpnPermission: Boolean = true,
) {
    private val backend = if (backendUrl == null) BackendStub(File(BACKEND_DATA)).start(0) else null
    val baseUrl = backendUrl ?: "http://127.0.0.1:${backend!!.address.port}/"
    val app = RuntimeEnvironment.getApplication()
    val page: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val openVpnService: OpenVpnPrototypeService
    private val realStart = System.currentTimeMillis()
    private val deviceStart = SystemClock.uptimeMillis()
    private val modules = mutableListOf<VpnUniModule>()
    private val permissionPages = mutableListOf<Activity>()

    init {
        UTSAndroid.attach(page)
        val bind = Intent(app, OpenVpnPrototypeService::class.java).setAction(OpenVpnPrototypeService.ACTION_LOCAL_BIND)
        openVpnService = Robolectric.buildService(OpenVpnPrototypeService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVpnPrototypeService::class.java),
            openVpnService.onBind(bind),
        )
    }

    /** A VpnUniModule that the host creates for the page. */
    fun module(): VpnUniModule = VpnUniModule().also {
        it.mUniSDKInstance = UniSDKInstance(page)
        modules += it
    }

    /** Runs the main looper, the device's clock kept up with real time, until probe returns a value. */
    fun <T : Any> await(timeoutMillis: Long = 20_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val behind = System.currentTimeMillis() - realStart - (SystemClock.uptimeMillis() - deviceStart)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind.coerceAtLeast(0)))
            answerSystemPages()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no answer within $timeoutMillis ms" }
            Thread.sleep(5)
        }
    }

    /** Lets time pass on the device. */
    fun pass(millis: Long) {
        val until = System.currentTimeMillis() + millis
        await(millis + 1_000) { Unit.takeIf { System.currentTimeMillis() >= until } }
    }

    /** Calls a UTS function the way the JS bridge does and waits for its first answer. */
    fun <T : Any> call(function: (UTSCallback) -> Unit): T {
        val callback = JsCallback()
        function(callback)
        @Suppress("UNCHECKED_CAST")
        return await { callback.results.firstOrNull() } as T
    }

    /** Calls a VpnUniModule method the way uni-app does and waits for its first answer. */
    fun callModule(function: (UniJSCallback) -> Unit): JSONObject {
        val callback = ModuleCallback()
        function(callback)
        return await { callback.results.firstOrNull() } as JSONObject
    }

    /** init with the backend's address, as a page does first. */
    fun init(clientId: String = CLIENT_ID, reconnectTimeoutMs: Number? = null): InitResult = call {
        initByJs(
            InitOptionsJSONObject().apply {
                baseUrl = this@UniAppHost.baseUrl
                this.clientId = clientId
                this.reconnectTimeoutMs = reconnectTimeoutMs
            },
            it,
        )
    }

    fun connect(
        serverId: String,
        vpnProtocol: String,
        token: String = TOKEN,
        deviceId: String = DEVICE_ID,
        nodeName: String? = NODE_NAMES[serverId],
    ): VpnStatus = call {
        connectByJs(
            ConnectOptionsJSONObject().apply {
                this.token = token
                this.serverId = serverId
                this.deviceId = deviceId
                this.vpnProtocol = vpnProtocol
                vpnNodeName = nodeName
            },
            it,
        )
    }

    fun disconnect(serverId: String, vpnProtocol: String, token: String = TOKEN, deviceId: String = DEVICE_ID): VpnStatus = call {
        disconnectByJs(
            DisconnectOptionsJSONObject().apply {
                this.token = token
                this.serverId = serverId
                this.deviceId = deviceId
                this.vpnProtocol = vpnProtocol
            },
            it,
        )
    }

    /** The network callback the plug-in registered with the system. */
    fun networkCallback(): ConnectivityManager.NetworkCallback =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

    /** What the system reports of a validated, non-VPN network with internet access. */
    fun usableNetwork(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    /** Adds a state listener as a page does; the callback keeps every status. */
    fun listen(): JsCallback = JsCallback().also { addStateListenerByJs(it) }

    /** Waits until a listener has received a status that matches. */
    fun awaitStatus(listener: JsCallback, timeoutMillis: Long = 20_000, match: (VpnStatus) -> Boolean): VpnStatus =
        await(timeoutMillis) { listener.results.map { it as VpnStatus }.lastOrNull()?.takeIf(match) }

    /** What the backend stand-in has recorded for the device, or null. */
    fun history(deviceId: String = DEVICE_ID): JSONObject? = backendCall("GET", "history/$deviceId", null).getJSONObject("data")

    /** Records a connection at the backend stand-in, as an earlier run of the app did. */
    fun recordConnection(serverId: String, deviceId: String = DEVICE_ID) {
        backendCall("POST", "connect", JSONObject().fluentPut("serverId", serverId).fluentPut("deviceId", deviceId))
    }

    fun close() {
        backend?.stop(0)
    }

    private fun backendCall(method: String, action: String, body: JSONObject?): JSONObject {
        val connection = URL(baseUrl + "wap/server/node/" + action).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $TOKEN")
        connection.setRequestProperty("clientId", CLIENT_ID)
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toJSONString().toByteArray()) }
        }
        return JSON.parseObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    private fun answerSystemPages() {
        // Robolectric keeps one list of every activity started, with or without a result.
        while (true) {
            val request = shadowOf(page).nextStartedActivityForResult ?: break
            if (request.intent.component?.className == VpnPermissionActivity::class.java.name) {
                permissionPages += Robolectric.buildActivity(VpnPermissionActivity::class.java, request.intent).setup().get()
                continue
            }
            // The system's VPN permission dialog: the answer goes back to the page that asked.
            answerDialog()
            val asking = permissionPages.lastOrNull { !it.isFinishing }
            if (asking != null) {
                shadowOf(asking).receiveResult(request.intent, resultCode(), null)
            } else {
                modules.forEach { it.onActivityResult(request.requestCode, resultCode(), null) }
            }
        }
    }

    private fun answerDialog() {
        if (grantVpnPermission) ShadowVpnService.setPrepareResult(null)
    }

    private fun resultCode() = if (grantVpnPermission) Activity.RESULT_OK else Activity.RESULT_CANCELED

    companion object {
        const val BACKEND_DATA = "stubs/backend/data/backend.json"
        const val CLIENT_ID = "ym-demo-client"
        const val TOKEN = "demo-token"
        const val DEVICE_ID = "device-1"
        const val WIREGUARD_NODE = "101"
        const val OPENVPN_NODE = "202"
        val NODE_NAMES = mapOf(WIREGUARD_NODE to "东京", OPENVPN_NODE to "香港")
    }

    /** A JS function as the UTS bridge hands it in; it keeps every answer. */
    class JsCallback : UTSCallback() {
        val results = CopyOnWriteArrayList<Any?>()

        override fun invoke(vararg args: Any?) {
            results += args.firstOrNull()
        }
    }

    /** A JS callback as uni-app hands it to a module; it keeps every answer. */
    class ModuleCallback : UniJSCallback {
        val results = CopyOnWriteArrayList<Any?>()

        override fun invoke(data: Any?) {
            results += data
        }

        override fun invokeAndKeepAlive(data: Any?) {
            results += data
        }
    }
}

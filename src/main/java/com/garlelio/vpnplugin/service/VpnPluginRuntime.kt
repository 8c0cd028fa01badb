package com.garlelio.vpnplugin.service

import android.content.Context
import com.garlelio.vpnplugin.api.DefaultVpnApi
import com.garlelio.vpnplugin.api.VpnApi
import com.garlelio.vpnplugin.controller.VpnController
import com.garlelio.vpnplugin.engine.DefaultVpnEngineFactory
import com.garlelio.vpnplugin.network.UnderlyingNetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the one VpnController of the plug-in, wired to its real parts, and the backend settings
 * that init gives it.
 */
object VpnPluginRuntime {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var api: VpnApi? = null
    private var reconnectTimeoutMillis: Long? = null

    @Volatile
    private var controller: VpnController? = null

    /**
     * The first call creates the controller; later calls return the same one.
     */
    @Synchronized
    fun initialize(context: Context): VpnController = controller ?: context.applicationContext.let { appContext ->
        VpnController(
            api = api ?: DefaultVpnApi(),
            engineFactory = DefaultVpnEngineFactory(appContext),
            // Converts milliseconds to whole Unix seconds, e.g. 1_700_000_123_456 ms becomes
            // 1_700_000_123.
            now = { System.currentTimeMillis() / 1000 },
            foregroundLifecycle = VpnForegroundLifecycle(appContext),
            networkMonitor = UnderlyingNetworkMonitor(appContext),
        ).also { created ->
            reconnectTimeoutMillis?.let { created.reconnectTimeoutMillis = it }
            controller = created
        }
    }

    /**
     * Returns false while a connection is active. DefaultVpnApi throws IllegalArgumentException for
     * a base URL it cannot use or a blank client id, and nothing is changed then.
     */
    @Synchronized
    fun configure(baseUrl: String, clientId: String, reconnectTimeoutMillis: Long?): Boolean {
        val current = controller
        if (current?.currentStatus()?.localConnected == true) return false
        val configuredApi = DefaultVpnApi(baseUrl, clientId)
        api = configuredApi
        current?.api = configuredApi
        if (reconnectTimeoutMillis != null) {
            this.reconnectTimeoutMillis = reconnectTimeoutMillis
            current?.reconnectTimeoutMillis = reconnectTimeoutMillis
        }
        return true
    }

    /**
     * Runs disconnectCurrent off the caller's thread; does nothing before the controller exists.
     */
    fun disconnectCurrentAsync() {
        val current = controller ?: return
        scope.launch { current.disconnectCurrent() }
    }
}

/*
 * Runs the VPN service that gives in-process callers a local binder for creating OpenVPN sessions.
 * The native library is loaded in onCreate, before any bind is served. When the VPN permission is
 * revoked, the service starts an asynchronous disconnect of the current connection.
 */
package com.garlelio.vpnplugin.openvpn

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import com.garlelio.vpnplugin.service.VpnPluginRuntime

class OpenVpnPrototypeService : VpnService() {
    private val localBinder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        OpenVpnNative.ensureLoaded()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Only intents with ACTION_LOCAL_BIND receive the local binder; all other intents fall
        // through to VpnService's own binding.
        return if (intent.action == ACTION_LOCAL_BIND) localBinder else super.onBind(intent)
    }

    override fun onRevoke() {
        // The disconnect is started before super is called and runs asynchronously, so onRevoke
        // returns without waiting for it.
        VpnPluginRuntime.disconnectCurrentAsync()
        super.onRevoke()
    }

    inner class LocalBinder : Binder() {
        fun service(): OpenVpnPrototypeService = this@OpenVpnPrototypeService

        /**
         * Each call builds a new session tied to this service and the given listener.
         */
        internal fun createSession(listener: OpenVpnPrototypeListener): OpenVpnPrototypeSession {
            return OpenVpnPrototypeSession(this@OpenVpnPrototypeService, listener)
        }
    }

    companion object {
        const val ACTION_LOCAL_BIND = "com.garlelio.vpnplugin.openvpn.LOCAL_BIND"
    }
}

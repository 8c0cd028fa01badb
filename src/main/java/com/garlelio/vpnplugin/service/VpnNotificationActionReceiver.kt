package com.garlelio.vpnplugin.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the status notification's "disconnect" action and ends the VPN.
 */
class VpnNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        VpnPluginRuntime.disconnectCurrentAsync()
    }

    companion object {
        const val ACTION_DISCONNECT = "com.garlelio.vpnplugin.action.DISCONNECT"
    }
}

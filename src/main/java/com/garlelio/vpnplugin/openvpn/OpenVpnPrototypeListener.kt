/*
 * Callbacks for completion, events and core logs; each one defaults to doing nothing.
 */
package com.garlelio.vpnplugin.openvpn

interface OpenVpnPrototypeListener {
    fun onFinished(result: OpenVpnPrototypeResult) {
    }

    fun onEvent(event: OpenVpnPrototypeEvent) {
    }

    fun onCoreLog() {
    }
}

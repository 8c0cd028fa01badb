/*
 * Loads the ovpncli native library once; later calls return early.
 */
package com.garlelio.vpnplugin.openvpn

object OpenVpnNative {
    @Volatile
    private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("ovpncli")
        loaded = true
    }
}

/*
 * A callback with a single method that receives a VpnUtsTrafficResult, so a lambda can implement
 * it.
 */
package com.garlelio.vpnplugin.uts

fun interface VpnUtsTrafficCallback {
    fun onResult(result: VpnUtsTrafficResult)
}

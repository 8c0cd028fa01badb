/*
 * Carries a named event with flags marking it as an error and as fatal.
 */
package com.garlelio.vpnplugin.openvpn

data class OpenVpnPrototypeEvent(
    val name: String,
    val error: Boolean,
    val fatal: Boolean,
)

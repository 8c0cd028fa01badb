/*
 * The final outcome of a prototype run: an error flag and a status text.
 */
package com.garlelio.vpnplugin.openvpn

data class OpenVpnPrototypeResult(
    val error: Boolean,
    val status: String,
)

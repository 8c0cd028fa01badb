/*
 * Holds the autologin flag and the remote host, port and protocol strings.
 */
package com.garlelio.vpnplugin.openvpn

data class OpenVpnProfileSummary(
    val autologin: Boolean,
    val remoteHost: String,
    val remotePort: String,
    val remoteProto: String,
)

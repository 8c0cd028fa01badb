/*
 * The two protocols that VpnEngine.protocol and ProfileSummary.protocol can name.
 */
package com.garlelio.vpnplugin.engine

enum class VpnProtocol { OPENVPN, WIREGUARD }

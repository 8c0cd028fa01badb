/*
 * Holds a token, device ID and protocol; only token and deviceId are checked for blankness, and
 * toString masks the token.
 */
package com.garlelio.vpnplugin.model

data class VpnCredentials(
    val token: String,
    val deviceId: String,
    val vpnProtocol: String = "wireguard",
) {
    init {
        require(!token.isBlank()) { "token must not be blank" }
        require(!deviceId.isBlank()) { "deviceId must not be blank" }
    }

    override fun toString(): String =
        "VpnCredentials(deviceId=$deviceId, vpnProtocol=$vpnProtocol, vpnCredentials=***)"
}

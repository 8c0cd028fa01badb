/*
 * Holds the inputs for a connect call and rejects a blank token, serverId, deviceId or vpnProtocol
 * at construction with IllegalArgumentException; toString leaves out the token and both optional
 * fields.
 */
package com.garlelio.vpnplugin.model

data class ConnectRequest(
    val token: String,
    val serverId: String,
    val deviceId: String,
    val vpnProtocol: String = "wireguard",
    val vpnNodeName: String? = null,
    val accountId: String? = null,
) {
    /**
     * Because copy() runs these checks as well, copying with a blank value throws too.
     */
    init {
        require(!token.isBlank()) { "token must not be blank" }
        require(!serverId.isBlank()) { "serverId must not be blank" }
        require(!deviceId.isBlank()) { "deviceId must not be blank" }
        require(!vpnProtocol.isBlank()) { "vpnProtocol must not be blank" }
    }

    override fun toString(): String =
        "ConnectRequest(serverId=$serverId, deviceId=$deviceId, vpnProtocol=$vpnProtocol)"
}

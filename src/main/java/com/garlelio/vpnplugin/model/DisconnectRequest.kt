/*
 * Holds the inputs for a disconnect call, checked the same way as ConnectRequest but with no
 * default protocol, and can turn itself into a ConnectRequest that carries the same four values.
 */
package com.garlelio.vpnplugin.model

data class DisconnectRequest(
    val token: String,
    val serverId: String,
    val deviceId: String,
    val vpnProtocol: String,
) {
    init {
        require(!token.isBlank()) { "token must not be blank" }
        require(!serverId.isBlank()) { "serverId must not be blank" }
        require(!deviceId.isBlank()) { "deviceId must not be blank" }
        require(!vpnProtocol.isBlank()) { "vpnProtocol must not be blank" }
    }

    /**
     * Builds a ConnectRequest with both optional fields null; its own init checks run again but
     * cannot fail, since the same four values have already passed the checks here.
     */
    fun toConnectionRequest(): ConnectRequest =
        ConnectRequest(
            token = token,
            serverId = serverId,
            deviceId = deviceId,
            vpnProtocol = vpnProtocol,
            vpnNodeName = null,
            accountId = null,
        )

    /**
     * The token is left out of this text, as in ConnectRequest.
     */
    override fun toString(): String =
        "DisconnectRequest(serverId=$serverId, deviceId=$deviceId, vpnProtocol=$vpnProtocol)"
}

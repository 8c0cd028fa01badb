/*
 * Reports whether initialization succeeded, with an optional error code and a message.
 */
package com.garlelio.vpnplugin.uts

data class VpnUtsInitResult(
    val success: Boolean,
    val errorCode: String?,
    val message: String,
)

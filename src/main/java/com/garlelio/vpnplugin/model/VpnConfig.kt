/*
 * Holds config content with optional name, login and remaining-seconds values.
 */
package com.garlelio.vpnplugin.model

data class VpnConfig(
    val content: String,
    val name: String?,
    val remainingSeconds: Long = -1L,
    val username: String? = null,
    val password: String? = null,
)

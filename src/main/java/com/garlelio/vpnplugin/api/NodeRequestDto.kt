/*
 * Request body naming a server and a device, both required non-null strings.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class NodeRequestDto(
    val serverId: String,
    val deviceId: String,
)

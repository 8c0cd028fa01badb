/*
 * Data object inside a config response, with every field nullable so missing JSON keys still
 * decode.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class ConfigDataDto(
    val content: String?,
    val name: String?,
    val time: Long?,
    val username: String?,
    val password: String?,
)

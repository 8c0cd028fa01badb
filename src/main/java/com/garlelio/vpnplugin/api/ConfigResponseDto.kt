/*
 * Config response body: business code and message plus an optional ConfigDataDto payload.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class ConfigResponseDto(
    override val code: Int?,
    override val msg: String?,
    val data: ConfigDataDto?,
) : BusinessResponse

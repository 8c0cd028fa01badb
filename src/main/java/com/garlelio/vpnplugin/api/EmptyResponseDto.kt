/*
 * Response body with only business code and message, for replies carrying no data.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class EmptyResponseDto(
    override val code: Int?,
    override val msg: String?,
) : BusinessResponse

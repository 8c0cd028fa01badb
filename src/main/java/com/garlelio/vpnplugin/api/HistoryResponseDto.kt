/*
 * History response body: business code and message plus an optional HistoryDataDto payload.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class HistoryResponseDto(
    override val code: Int?,
    override val msg: String?,
    val data: HistoryDataDto?,
) : BusinessResponse

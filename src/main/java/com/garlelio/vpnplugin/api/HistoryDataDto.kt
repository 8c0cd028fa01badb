/*
 * History payload where id, serverId and status are Any?, so they accept whichever JSON type the
 * server sends.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class HistoryDataDto(
    val id: Any?,
    val serverId: Any?,
    val serverIcon: String?,
    val serverIconUrl: String?,
    val serverName: String?,
    val cityName: String?,
    val status: Any?,
)

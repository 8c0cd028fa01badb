/*
 * Plain holder for one server history entry; every field may be null.
 */
package com.garlelio.vpnplugin.model

data class ServerHistory(
    val historyId: String?,
    val serverId: String?,
    val serverIcon: String?,
    val serverIconUrl: String?,
    val serverName: String?,
    val cityName: String?,
    val status: String?,
)

/*
 * A snapshot of connection status with state and phase strings, server details, error fields,
 * flags, and operation and listener ids.
 */
package com.garlelio.vpnplugin.uts

data class VpnUtsStatusResult(
    val state: String,
    val serverId: String?,
    val nodeName: String?,
    val connectedAt: Double?,
    val errorCode: String?,
    val message: String?,
    val recordSynced: Boolean,
    val operationId: Double,
    val localConnected: Boolean,
    val phase: String,
    val listenerId: String?,
)

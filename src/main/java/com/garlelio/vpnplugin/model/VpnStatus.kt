/*
 * Holds one snapshot of VPN state; phase is derived from state by default, so a caller who sets
 * only state gets a matching phase.
 */
package com.garlelio.vpnplugin.model

data class VpnStatus(
    val state: VpnState = VpnState.IDLE,
    val serverId: String? = null,
    val connectedAt: Long? = null,
    val errorCode: VpnErrorCode? = null,
    val message: String? = null,
    val recordSynced: Boolean = true,
    val operationId: Long = 0,
    val nodeName: String? = null,
    val localConnected: Boolean = false,
    val phase: VpnPhase =
        when (state) {
            /**
             * IDLE and FAILED both map to DISCONNECTED, so check state to tell them apart.
             */
            VpnState.IDLE, VpnState.FAILED -> VpnPhase.DISCONNECTED
            VpnState.LOADING -> VpnPhase.CONNECTING
            VpnState.SUCCESS -> VpnPhase.CONNECTED
        },
)

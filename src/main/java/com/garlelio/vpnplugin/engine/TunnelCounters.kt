/*
 * Byte totals for a tunnel as reported by VpnEngine.trafficCounters; epoch defaults to 0.
 */
package com.garlelio.vpnplugin.engine

data class TunnelCounters(
    val receivedBytes: Long,
    val transmittedBytes: Long,
    val epoch: Long = 0,
)

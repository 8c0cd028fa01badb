/*
 * One traffic sample for a listener, holding rates per second, cumulative byte totals, an
 * availability flag and ordering numbers.
 */
package com.garlelio.vpnplugin.uts

data class VpnUtsTrafficResult(
    val listenerId: String,
    val generation: Double,
    val sequence: Double,
    val available: Boolean,
    val downloadBytesPerSecond: Double,
    val uploadBytesPerSecond: Double,
    val receivedBytes: Double,
    val transmittedBytes: Double,
    val sampledAt: Double,
)

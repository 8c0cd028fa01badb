package com.garlelio.vpnplugin.wireguard

/**
 * WireGuard 隧道流量统计快照。
 *
 * 包含从 WireGuard 隧道读取的流量和握手统计信息。
 * 由 [WireGuardEngine.statistics] 方法返回。
 *
 * @property receivedBytes 已接收的总字节数（Received Bytes）
 * @property transmittedBytes 已发送的总字节数（Transmitted Bytes）
 * @property latestHandshakeAt 最近一次成功握手的时间戳（epoch 毫秒），null 表示从未握手
 */
data class TunnelStatistics(
    val receivedBytes: Long,
    val transmittedBytes: Long,
    val latestHandshakeAt: Long?,
)

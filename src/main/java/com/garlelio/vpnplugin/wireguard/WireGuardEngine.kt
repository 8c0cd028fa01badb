package com.garlelio.vpnplugin.wireguard

import android.content.Intent
import com.wireguard.config.Config

/**
 * WireGuard 引擎统一接口。
 *
 * 定义了 WireGuard 隧道的所有操作：权限获取、配置解析、启停控制、状态查询。
 * 具体实现由 [GoWireGuardEngine] 提供。
 */
interface WireGuardEngine {
    /**
     * 获取 VPN 权限请求 Intent。
     * 首次连接时系统会弹出权限请求对话框。
     * @return 权限请求 Intent，返回 null 表示已有权限
     */
    fun permissionIntent(): Intent?

    /**
     * 解析 WireGuard 配置文件内容。
     * @param content .conf 格式的配置文件文本
     * @return 解析后的 WireGuard Config 对象
     */
    fun parseConfig(content: String): Config

    /**
     * 启动 WireGuard 隧道。
     * @param config 解析后的 WireGuard 配置
     * @return 启动后的流量统计快照
     */
    suspend fun start(config: Config): TunnelStatistics

    /**
     * 停止 WireGuard 隧道。
     */
    suspend fun stop()

    /**
     * 获取当前流量统计。
     * @return 流量统计快照
     */
    suspend fun statistics(): TunnelStatistics

    /**
     * 检查隧道是否正在运行。
     * @return true 表示运行中
     */
    suspend fun isRunning(): Boolean
}

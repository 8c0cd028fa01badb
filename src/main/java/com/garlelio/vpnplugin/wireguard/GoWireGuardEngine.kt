package com.garlelio.vpnplugin.wireguard

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WireGuard 引擎的 Android 实现。
 *
 * 内部使用 wireguard-android 库的 GoBackend 来管理 WireGuard 隧道的生命周期。
 * 每个引擎只管理一个隧道实例。
 */
class GoWireGuardEngine(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WireGuardEngine {

    /**
     * The application context is kept so the engine does not hold an Activity past its lifetime.
     */
    private val appContext = context.applicationContext

    // 延迟初始化 GoBackend（线程安全）
    // GoBackend 负责实际的 WireGuard 隧道创建、启停和流量统计
    private val backend: GoBackend by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        GoBackend(appContext)
    }

    // 单一隧道实例，所有 WireGuard 操作都作用于这一个隧道
    private val tunnel = SingleTunnel(TUNNEL_NAME)

    /**
     * 获取 VPN 权限请求 Intent。
     * 首次使用 WireGuard 前，系统会弹出对话框请求 VPN 权限。
     * @return 权限请求 Intent，如果已授权则返回 null
     */
    override fun permissionIntent(): Intent? = VpnService.prepare(appContext)

    /**
     * 将 WireGuard 配置文件内容解析为 Config 对象。
     * @param content WireGuard .conf 格式的文本内容
     * @return 解析后的 WireGuard Config 对象
     * @throws IllegalArgumentException 如果内容为空
     */
    override fun parseConfig(content: String): Config {
        // Whitespace-only content is rejected before it reaches the parser.
        if (content.isBlank()) {
            throw IllegalArgumentException("节点配置内容为空")
        }
        // The text is parsed as UTF-8 bytes, and the stream is closed after parsing.
        return ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)).use { inputStream ->
            Config.parse(inputStream)
        }
    }

    /**
     * 启动 WireGuard 隧道。
     * 在 IO 线程上执行，检查 VPN 权限后通过 GoBackend 启动隧道。
     * @param config 解析后的 WireGuard 配置
     * @return 启动后的流量统计快照
     */
    override suspend fun start(config: Config): TunnelStatistics = withContext(ioDispatcher) {
        // 再次检查 VPN 权限
        if (permissionIntent() != null) {
            // No prompt can be shown from here, so a revoked or never-granted permission fails the
            // start. The caller must use permissionIntent first.
            throw IllegalStateException("尚未获得VPN连接权限")
        }
        // 通过 GoBackend 将隧道状态设为 UP（启动隧道）
        backend.setState(tunnel, Tunnel.State.UP, config)
        // 返回初始统计信息
        readStatistics()
    }

    /**
     * 停止 WireGuard 隧道。
     * 在 IO 线程上执行，将隧道状态设为 DOWN。
     */
    override suspend fun stop() {
        withContext(ioDispatcher) {
            // 传入 null 配置表示关闭隧道
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        }
    }

    /**
     * 获取当前流量统计。
     * @return 流量统计快照（已接收字节、已发送字节、最新握手时间）
     */
    override suspend fun statistics(): TunnelStatistics = withContext(ioDispatcher) {
        readStatistics()
    }

    /**
     * 检查隧道是否正在运行。
     */
    override suspend fun isRunning(): Boolean = withContext(ioDispatcher) {
        backend.getState(tunnel) == Tunnel.State.UP
    }

    /**
     * 从 GoBackend 读取当前流量统计。
     * 提取总接收/发送字节数，并从所有对端（Peer）中找到最新的握手时间。
     */
    private fun readStatistics(): TunnelStatistics {
        // 从 backend 获取流量统计
        val statistics = backend.getStatistics(tunnel)
        // 遍历所有对端，找到最近一次成功握手的时间（epoch 毫秒）
        val latestHandshakeAt = statistics.peers()
            .mapNotNull { key -> statistics.peer(key)?.latestHandshakeEpochMillis() }
            .filter { it > 0L }
            .maxOrNull()

        // Peers reporting 0 have never completed a handshake and are dropped. For example, peers
        // at 0 and 5000 give 5000. If every peer is 0, or there are no peers, the result is null.
        return TunnelStatistics(
            receivedBytes = statistics.totalRx(),
            transmittedBytes = statistics.totalTx(),
            latestHandshakeAt = latestHandshakeAt,
        )
    }

    /**
     * 单一隧道实现。
     *
     * 只需要一个隧道实例。
     * 它只需要提供隧道名称和接收状态变更回调，具体操作由 GoBackend 完成。
     */
    private class SingleTunnel(
        private val tunnelName: String,
    ) : Tunnel {
        /**
         * Volatile so a state written through onStateChange is visible to other threads without
         * locking.
         */
        @Volatile
        private var state: Tunnel.State = Tunnel.State.DOWN

        /**
         * The same name is used on every call, so the backend treats all operations as one tunnel.
         */
        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            state = newState
        }
    }

    companion object {
        // 隧道名称，用于标识 WireGuard 隧道
        private const val TUNNEL_NAME = "ymym-vpn"
    }
}

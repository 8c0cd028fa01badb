/*
 * Turns an OpenVPN event name and an optional status into an EngineErrorCode by keyword search. It
 * also gives a fixed user-facing message for each code.
 */
package com.garlelio.vpnplugin.openvpn

import com.garlelio.vpnplugin.engine.EngineErrorCode

object OpenVpnErrorMapper {
    fun map(eventName: String?, status: String? = null): EngineErrorCode {
        // Both parts are joined with a space and uppercased, so a keyword in either part can
        // match; a null part becomes empty.
        val text = "${eventName.orEmpty()} ${status.orEmpty()}".uppercase()
        // Branches are tried in order and the first hit wins, so event TLS_ERROR with status
        // AUTH_FAILED maps to AUTH_FAILED. Matching is by substring, so CERT also matches
        // CERTIFICATE.
        return when {
            listOf("AUTH_FAILED", "AUTH-FAILED", "PASSWORD", "CREDENTIAL").any { text.contains(it) } ->
                EngineErrorCode.AUTH_FAILED
            listOf("CERT", "TLS", "SSL", "PEM").any { text.contains(it) } ->
                EngineErrorCode.TLS_FAILED
            listOf("RESOLVE", "DNS").any { text.contains(it) } ->
                EngineErrorCode.DNS_FAILED
            listOf("TIMEOUT", "INACTIVE").any { text.contains(it) } ->
                EngineErrorCode.CONNECTION_TIMEOUT
            listOf("NETWORK", "UNREACHABLE", "CONNECTION_REFUSED", "TRANSPORT_ERROR").any { text.contains(it) } ->
                EngineErrorCode.NETWORK_FAILED
            else -> EngineErrorCode.CORE_FAILED
        }
    }

    /**
     * With no else branch, this when must name every code.
     */
    fun safeMessage(code: EngineErrorCode): String = when (code) {
        EngineErrorCode.PROFILE_INVALID -> "VPN节点配置无效，请更换节点"
        EngineErrorCode.CREDENTIALS_REQUIRED -> "节点认证信息缺失，请更换节点或稍后重试"
        EngineErrorCode.AUTH_FAILED -> "节点认证失败，请更换节点或稍后重试"
        EngineErrorCode.TLS_FAILED -> "安全连接建立失败，请更换节点后重试"
        EngineErrorCode.DNS_FAILED -> "服务器地址解析失败，请检查网络后重试"
        EngineErrorCode.NETWORK_FAILED -> "无法连接VPN节点，请检查网络或更换节点"
        EngineErrorCode.CONNECTION_TIMEOUT -> "连接超时，请检查网络或更换节点后重试"
        EngineErrorCode.PERMISSION_REQUIRED -> "需要获得VPN连接权限"
        EngineErrorCode.STOP_FAILED -> "VPN停止失败，请稍后重试"
        EngineErrorCode.RECONNECT_UNSUPPORTED -> "当前安全连接无法自动恢复"
        EngineErrorCode.CORE_FAILED -> "VPN连接失败，请重试"
    }
}

package com.garlelio.vpnplugin.engine

import android.content.Context
import com.garlelio.vpnplugin.openvpn.OpenVpnEngine
import com.garlelio.vpnplugin.wireguard.GoWireGuardEngine
import com.garlelio.vpnplugin.wireguard.WireGuardVpnEngine
import java.util.Locale

/**
 * Maps a protocol name to one shared engine instance per protocol.
 */
class DefaultVpnEngineFactory(context: Context) : VpnEngineFactory {
    private val appContext = context.applicationContext
    /**
     * Each engine is built only on first request, then the same instance is returned each time
     * after that.
     */
    private val wireGuard: WireGuardVpnEngine by lazy {
        WireGuardVpnEngine(GoWireGuardEngine(appContext))
    }
    private val openVpn: OpenVpnEngine by lazy {
        OpenVpnEngine(appContext)
    }

    /**
     * The trim and ROOT-locale lowercasing mean " WireGuard " matches without any locale-specific
     * case rules. Any other name throws IllegalArgumentException.
     */
    override fun engine(protocol: String): VpnEngine =
        when (protocol.trim().lowercase(Locale.ROOT)) {
            "wireguard" -> wireGuard
            "openvpn" -> openVpn
            else -> throw IllegalArgumentException("不支持的VPN协议")
        }
}

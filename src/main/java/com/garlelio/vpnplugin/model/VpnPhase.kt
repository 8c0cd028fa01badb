/*
 * Names six connection phases, including waiting for network and reconnecting.
 */
package com.garlelio.vpnplugin.model

enum class VpnPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    WAITING_NETWORK,
    RECONNECTING,
    STOPPING,
}

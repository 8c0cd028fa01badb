/*
 * Picks a VpnEngine from a protocol name given as a plain string rather than a VpnProtocol value.
 */
package com.garlelio.vpnplugin.engine

interface VpnEngineFactory {
    fun engine(protocol: String): VpnEngine
}

/*
 * Defines one engine per protocol: it validates profile text, supplies any permission Intent, then
 * starts, stops or reconnects, and publishes its status on the states flow.
 */
package com.garlelio.vpnplugin.engine

import android.content.Intent

import kotlinx.coroutines.flow.StateFlow

interface VpnEngine {
    val protocol: VpnProtocol
    val states: StateFlow<EngineStatus>

    fun validateProfile(content: String): ProfileSummary

    fun permissionIntent(): Intent?

    fun status(): EngineStatus

    suspend fun start(profile: String, username: String?, password: String?, sessionName: String? = null): EngineStatus

    suspend fun stop(): EngineStatus

    /**
     * Returns null by default, so an engine that does not override it reports no counters.
     */
    fun trafficCounters(): TunnelCounters? = null

    /**
     * By default returns FAILED with RECONNECT_UNSUPPORTED, so only engines that override it can
     * reconnect in place.
     */
    suspend fun reconnect(): EngineStatus =
        EngineStatus(EngineState.FAILED, EngineErrorCode.RECONNECT_UNSUPPORTED, "当前VPN协议不支持原地重连")
}

/*
 * Collects the engine's states flow with an EngineStatusCollector tied to one session, so run
 * suspends for as long as that collection keeps going.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.engine.EngineStatus
import com.garlelio.vpnplugin.engine.VpnEngine

class EngineStateWatcher(
    private val engine: VpnEngine,
    private val ignoredStatus: EngineStatus?,
    private val controller: VpnController,
    private val activeSession: VpnController.Session,
) {
    suspend fun run() {
        engine.states.collect(
            EngineStatusCollector(ignoredStatus, controller, activeSession, engine)
        )
    }
}

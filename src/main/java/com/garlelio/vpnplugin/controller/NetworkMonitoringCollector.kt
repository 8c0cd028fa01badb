/*
 * Turns a lost-network signal into a recovery request, but only while the session and engine it
 * was built for are still the controller's current ones.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.engine.VpnEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class NetworkMonitoringCollector(
    private val controller: VpnController,
    private val activeSession: VpnController.Session,
    private val engine: VpnEngine
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Ignore events from a session or engine that has since been replaced.
        val stillActive = controller.sessionMutex.withLock {
            // The generation number and the engine's identity are compared while holding
            // sessionMutex. The engine check uses reference identity, so a different instance
            // fails even if it is equal.
            controller.session?.generation == activeSession.generation && controller.activeEngine === engine
        }
        // beginRecovery runs after the lock is released, so sessionMutex is not held during it. A
        // true value, or a disabled controller, does nothing.
        if (stillActive && controller.desiredEnabled && !value) controller.beginRecovery(activeSession, engine)
    }
}

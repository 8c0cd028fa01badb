/*
 * Watches the underlying network's availability, skips null readings, and passes each true or
 * false value to a collector tied to the given session and engine. It suspends until the flow ends
 * or the coroutine is cancelled.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.engine.VpnEngine
import com.garlelio.vpnplugin.network.UnderlyingNetworkSource
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun monitorNetworkAvailability(
    monitor: UnderlyingNetworkSource,
    controller: VpnController,
    activeSession: VpnController.Session,
    engine: VpnEngine
) {
    monitor.available
        .filterNotNull()
        .collect(NetworkMonitoringCollector(controller, activeSession, engine))
}

/*
 * Rolls back one connect request through the controller, and marks it as cancelledRollback only
 * when the local stop and the record sync both succeeded.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.model.ConnectRequest

class ConnectRollback(
    private val controller: VpnController,
    private val request: ConnectRequest,
) {
    suspend fun run() {
        val rollback = controller.rollback(request)
        if (rollback.localStopped && rollback.recordSynced) {
            controller.cancelledRollback = request
        }
    }
}

/*
 * Runs one remote reconciliation for a request and returns the controller's ReconcileResult
 * unchanged.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.model.ConnectRequest

class ReconcileTask(
    private val controller: VpnController,
    private val request: ConnectRequest,
) {
    suspend fun run(): VpnController.ReconcileResult {
        return controller.reconcileRemote(request)
    }
}

/*
 * Waits until a session's deadline on the controller's elapsedRealtime clock, then disconnects it
 * if it is still the current session, still enabled and expired. If the disconnect leaves nothing
 * connected locally, it publishes a SESSION_EXPIRED failure and calls showExpired with the node
 * name.
 */
package com.garlelio.vpnplugin.controller

import com.garlelio.vpnplugin.model.VpnErrorCode
import com.garlelio.vpnplugin.model.VpnState
import com.garlelio.vpnplugin.model.VpnStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class ExpiryMonitor(
    private val deadline: Long,
    private val controller: VpnController,
    private val activeSession: VpnController.Session,
) {
    suspend fun run() {
        val remaining = deadline - controller.elapsedRealtime()
        // A deadline already past gives a negative remaining time and skips the delay, e.g.
        // deadline 1000 at time 1200 gives -200.
        if (remaining > 0) {
            delay(remaining)
        }
        val current = controller.sessionMutex.withLock {
            controller.session?.generation == activeSession.generation
        }
        // The session may have been replaced or disabled, or may no longer be expired, after the
        // delay, and any of these ends the check quietly.
        if (!current || !controller.desiredEnabled || !controller.isExpired(activeSession)) {
            return
        }
        controller.expiryJob = null
        controller.log("VPN使用时间到期 serverId=${activeSession.request.serverId}")
        val rollback = controller.disconnectConnection(activeSession.request)
        // If the connection is still up locally after the disconnect, no status is published here.
        if (!rollback.localConnected) {
            controller.publishCurrent(
                VpnStatus(
                    VpnState.FAILED,
                    activeSession.request.serverId,
                    errorCode = VpnErrorCode.SESSION_EXPIRED,
                    message = "VPN使用时间已到期",
                    recordSynced = rollback.recordSynced,
                    localConnected = false,
                ),
            )
            controller.foregroundLifecycle.showExpired(activeSession.request.vpnNodeName)
        }
    }
}

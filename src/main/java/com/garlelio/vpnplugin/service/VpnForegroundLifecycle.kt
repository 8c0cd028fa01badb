/*
 * Turns VPN session states into a single status notification, behind an interface the controller
 * calls. The factory function wraps the application context in StatusNotificationLifecycle. That
 * class creates its channel once in init on API 26 and later. For each state it then builds a
 * fresh notification and posts it under the same id, so every state replaces the last. Connecting
 * and connected mention the node name when one is given, while reconnecting, waiting and expired
 * ignore it. stop cancels that id, and NoOpVpnForegroundLifecycle does nothing for any call.
 */
package com.garlelio.vpnplugin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Build
import com.garlelio.vpnplugin.R

/**
 * What the user sees of a VPN session; every call takes the node name, which may be null.
 */
interface VpnForegroundLifecycle {
    fun showConnecting(nodeName: String?)

    fun showConnected(nodeName: String?)

    fun showReconnecting(nodeName: String?)

    fun showWaitingNetwork(nodeName: String?)

    fun showExpired(nodeName: String?)

    fun stop()
}

/**
 * The controller's default: shows nothing.
 */
object NoOpVpnForegroundLifecycle : VpnForegroundLifecycle {
    override fun showConnecting(nodeName: String?) = Unit

    override fun showConnected(nodeName: String?) = Unit

    override fun showReconnecting(nodeName: String?) = Unit

    override fun showWaitingNetwork(nodeName: String?) = Unit

    override fun showExpired(nodeName: String?) = Unit

    override fun stop() = Unit
}

/**
 * The plug-in's one status notification: each state replaces the text of the same notification.
 */
fun VpnForegroundLifecycle(context: Context): VpnForegroundLifecycle =
    StatusNotificationLifecycle(context.applicationContext)

private class StatusNotificationLifecycle(private val context: Context) : VpnForegroundLifecycle {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Channels exist only from API 26; below that, the builder takes no channel id. Creating a
    // channel whose id already exists does not add a second one.
    init {
        // Created once; every state reuses the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.vpn_notification_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = context.getString(R.string.vpn_notification_channel_description) },
            )
        }
    }

    override fun showConnecting(nodeName: String?) =
        show(text(R.string.vpn_notification_connecting, R.string.vpn_notification_connecting_node, nodeName))

    override fun showConnected(nodeName: String?) =
        show(text(R.string.vpn_notification_connected, R.string.vpn_notification_connected_node, nodeName))

    // The node name plays no part in this state's text, and the same is true of waiting for a
    // network.
    override fun showReconnecting(nodeName: String?) = show(context.getString(R.string.vpn_notification_reconnecting))

    override fun showWaitingNetwork(nodeName: String?) = show(context.getString(R.string.vpn_notification_waiting_network))

    // The session has already ended, so this one can be swiped away and has no disconnect action.
    override fun showExpired(nodeName: String?) = show(context.getString(R.string.vpn_notification_expired), active = false)

    // Removes the notification whatever state it shows, including the dismissable expired one.
    override fun stop() = manager.cancel(NOTIFICATION_ID)

    // A non-null name is passed as the format argument of the withNode string; null selects the
    // plain string, which takes no argument.
    private fun text(plain: Int, withNode: Int, nodeName: String?): String =
        if (nodeName == null) context.getString(plain) else context.getString(withNode, nodeName)

    // active true marks the notification ongoing and adds the disconnect action; false leaves it
    // dismissable, with no action.
    private fun show(text: String, active: Boolean = true) {
        // The channel-id constructor only exists from API 26, so older devices use the deprecated
        // one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        builder
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ym_brand_logo))
            .setContentTitle(context.getString(R.string.vpn_notification_title))
            .setContentText(text)
            .setOngoing(active)
            .setOnlyAlertOnce(true)
        if (active) {
            // Explicit intent: setClass targets VpnNotificationActionReceiver in this app, with
            // the action constant that receiver defines.
            val disconnect = Intent(VpnNotificationActionReceiver.ACTION_DISCONNECT)
                .setClass(context, VpnNotificationActionReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse and refresh one
            // PendingIntent; an explicit mutability flag such as FLAG_IMMUTABLE is required when
            // targeting API 31 and later.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                disconnect,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_vpn_notification),
                    context.getString(R.string.vpn_notification_disconnect),
                    pendingIntent,
                ).build(),
            )
        }
        // The same NOTIFICATION_ID each time, so this replaces whichever state was shown before.
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    private companion object {
        /**
         * Shared by the channel created in init and by every builder on API 26 and later.
         */
        const val CHANNEL_ID = "ym_vpn_status"
        const val NOTIFICATION_ID = 21_733
    }
}

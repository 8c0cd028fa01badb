/*
 * Milliseconds since boot, counting sleep and unaffected by wall-clock changes.
 */
package com.garlelio.vpnplugin.controller

import android.os.SystemClock

internal object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

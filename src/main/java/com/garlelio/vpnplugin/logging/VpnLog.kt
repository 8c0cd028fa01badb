/*
 * Sends info and error messages to Android's log under one shared tag.
 */
package com.garlelio.vpnplugin.logging

import android.util.Log

object VpnLog {
    private const val TAG = "YM-VPN"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}

/*
 * Wall-clock time in milliseconds, exposed as a () -> Long clock.
 */
package com.garlelio.vpnplugin.controller

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

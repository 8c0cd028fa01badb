/*
 * Holds a device identity, with "android" as the default type.
 */
package com.garlelio.vpnplugin.device

data class AndroidDeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val deviceType: String = "android"
)

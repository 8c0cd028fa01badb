/*
 * Holds the outcome of a device lookup: a state string plus optional identity and error details.
 */
package com.garlelio.vpnplugin.uts

data class VpnUtsDeviceInfoResult(
    val state: String,
    val deviceId: String?,
    val deviceName: String?,
    val deviceType: String,
    val errorCode: String?,
    val message: String?,
)

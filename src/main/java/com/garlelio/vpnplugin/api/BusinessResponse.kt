/*
 * Shared shape of response bodies that carry a nullable business code and message.
 */
package com.garlelio.vpnplugin.api

internal interface BusinessResponse {
    val code: Int?
    val msg: String?
}

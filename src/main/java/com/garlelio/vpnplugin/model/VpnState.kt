/*
 * Four-value status: idle, loading, success or failed.
 */
package com.garlelio.vpnplugin.model

enum class VpnState {
    IDLE,
    LOADING,
    SUCCESS,
    FAILED,
}

/*
 * Lists the failure categories an engine can report in its status.
 */
package com.garlelio.vpnplugin.engine

enum class EngineErrorCode {
    PROFILE_INVALID,
    CREDENTIALS_REQUIRED,
    AUTH_FAILED,
    TLS_FAILED,
    DNS_FAILED,
    NETWORK_FAILED,
    CONNECTION_TIMEOUT,
    PERMISSION_REQUIRED,
    CORE_FAILED,
    STOP_FAILED,
    RECONNECT_UNSUPPORTED
}

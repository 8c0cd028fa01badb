/*
 * Lists the lifecycle states an engine status can report.
 */
package com.garlelio.vpnplugin.engine

enum class EngineState {
    IDLE,
    CONNECTING,
    CONNECTED,
    STOPPING,
    FAILED
}

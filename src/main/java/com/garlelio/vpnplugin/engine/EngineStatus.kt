/*
 * Pairs an engine state with an optional error code and message.
 */
package com.garlelio.vpnplugin.engine

data class EngineStatus(
    val state: EngineState,
    val errorCode: EngineErrorCode? = null,
    val message: String? = null
)

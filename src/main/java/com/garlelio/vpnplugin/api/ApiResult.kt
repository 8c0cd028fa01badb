/*
 * Models an API call's outcome as either a Success holding a value and optional message, or a
 * Failure classified by Kind with optional HTTP code, business code and cause.
 */
package com.garlelio.vpnplugin.api

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T, val message: String? = null) : ApiResult<T>
    /**
     * Typed as ApiResult<Nothing>, so with the covariant out T one Failure fits any ApiResult<T>.
     */
    data class Failure(
        val kind: Kind,
        val message: String,
        val httpCode: Int? = null,
        val businessCode: Int? = null,
        val cause: Throwable? = null,
    ) : ApiResult<Nothing>

    enum class Kind {
        NETWORK,
        TIMEOUT,
        SERVER,
        NOT_FOUND,
        EMPTY,
        HTTP,
        AUTH,
        BUSINESS,
        INVALID_RESPONSE,
        CANCELLED,
    }
}

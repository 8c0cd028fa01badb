/*
 * Declares Retrofit suspend calls whose relative paths resolve against the client's base URL.
 * Every call sends Authorization and clientId headers and returns a Response, so callers check the
 * HTTP status themselves rather than catching an exception for non-2xx replies.
 */
package com.garlelio.vpnplugin.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Backend endpoints for VPN node configuration, connection state and history.
 */
internal interface VpnBackendService {
    /**
     * Posts the node request and returns its configuration as a ConfigResponseDto.
     */
    @POST("wap/server/node/config")
    suspend fun config(
        @Header("Authorization") auth: String,
        @Header("clientId") clientId: String,
        @Body body: NodeRequestDto,
    ): Response<ConfigResponseDto>

    /**
     * Connect and disconnect take the same request body, and callers mainly use the status.
     */
    @POST("wap/server/node/connect")
    suspend fun connect(
        @Header("Authorization") auth: String,
        @Header("clientId") clientId: String,
        @Body body: NodeRequestDto,
    ): Response<EmptyResponseDto>

    @POST("wap/server/node/disconnect")
    suspend fun disconnect(
        @Header("Authorization") auth: String,
        @Header("clientId") clientId: String,
        @Body body: NodeRequestDto,
    ): Response<EmptyResponseDto>

    /**
     * By default Retrofit URL-encodes deviceId into this path segment, so a slash in it cannot add
     * segments.
     */
    @GET("wap/server/node/history/{deviceId}")
    suspend fun history(
        @Header("Authorization") auth: String,
        @Header("clientId") clientId: String,
        @Path("deviceId") deviceId: String,
    ): Response<HistoryResponseDto>
}

/*
 * Declares the suspending VPN calls: history takes credentials, the rest take a ConnectRequest,
 * and each reports its outcome as an ApiResult.
 */
package com.garlelio.vpnplugin.api

import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.ServerHistory
import com.garlelio.vpnplugin.model.VpnConfig
import com.garlelio.vpnplugin.model.VpnCredentials

public interface VpnApi {
    /**
     * A Success here may still hold null, since the value type is ServerHistory?.
     */
    public suspend fun history(credentials: VpnCredentials): ApiResult<ServerHistory?>
    public suspend fun config(request: ConnectRequest): ApiResult<VpnConfig>
    /**
     * Connect and disconnect carry no value on Success, only the outcome.
     */
    public suspend fun connect(request: ConnectRequest): ApiResult<Unit>
    public suspend fun disconnect(request: ConnectRequest): ApiResult<Unit>
}

/*
 * Implements VpnApi on top of a Retrofit backend service and turns every call into an ApiResult
 * instead of letting exceptions escape. Each public method runs inside safeCall, which maps
 * timeouts, I/O errors and other exceptions to Failure kinds but rethrows cancellation. Responses
 * pass through validate, which checks the HTTP status before the business code, and only business
 * code 200 becomes Success. connect and disconnect reduce that result to Unit, while config and
 * history unpack the payload into model objects. The secondary constructor builds the service with
 * OkHttp timeouts and Moshi reflection adapters.
 */
package com.garlelio.vpnplugin.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.ServerHistory
import com.garlelio.vpnplugin.model.VpnConfig
import com.garlelio.vpnplugin.model.VpnCredentials
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * 基于 Retrofit + Moshi 的服务器 API 真实实现。
 *
 * 该类只负责请求发起、超时/网络/解析异常归一化，业务成功严格要求 `code == 200`。
 */
internal class DefaultVpnApi(
    private val service: VpnBackendService,
    private val clientId: String
) : VpnApi {
    /**
     * Both constructors end up here, so a blank clientId fails fast, since every request sends it
     * next to the bearer token.
     */
    init {
        require(clientId.isNotBlank()) { "clientId不能为空" }
    }

    /**
     * createService runs as an argument before init, so a baseUrl without an http or https scheme
     * throws IllegalArgumentException before the clientId check.
     */
    constructor(
        baseUrl: String = DEFAULT_BASE_URL,
        clientId: String = DEFAULT_CLIENT_ID
    ) : this(createService(baseUrl), clientId)

    override suspend fun connect(request: ConnectRequest): ApiResult<Unit> = safeCall {
        service.connect(request.bearerToken(), clientId, request.toDto()).mapUnit()
    }

    override suspend fun config(request: ConnectRequest): ApiResult<VpnConfig> = safeCall {
        // Because getOrReturn is inline, the lambda returns any validation Failure straight out of
        // safeCall, and the code below only sees a validated body.
        val response = service.config(request.bearerToken(), clientId, request.toDto()).validate().getOrReturn {
            return@safeCall it
        }
        val payload = response.data

        // 配置内容为空、剩余时间缺失或小于 -1 时返回失败。
        val content = payload?.content?.trim().orEmpty()
        if (content.isEmpty()) return@safeCall ApiResult.Failure(ApiResult.Kind.EMPTY, "节点配置内容为空")
        val remainingUseMinutes = payload?.time ?: return@safeCall ApiResult.Failure(
            ApiResult.Kind.INVALID_RESPONSE,
            "服务器未返回VPN剩余使用时间"
        )
        // Values of -1 and above pass: -2 fails here, while 0 passes and becomes 0 seconds.
        if (remainingUseMinutes < -1L) {
            return@safeCall ApiResult.Failure(ApiResult.Kind.INVALID_RESPONSE, "VPN剩余使用时间无效")
        }

        // Worked example: a time of 90 minutes becomes 5400 seconds, and -1 is kept as -1.
        // username is trimmed and becomes null when blank, but password is only nulled when
        // exactly empty, so surrounding whitespace is kept.
        ApiResult.Success(
            VpnConfig(
                content = content,
                name = payload?.name?.trim(),
                // The server counts minutes; the plug-in's deadline works in seconds.
                remainingSeconds = if (remainingUseMinutes == -1L) -1L else TimeUnit.MINUTES.toSeconds(remainingUseMinutes),
                username = payload?.username?.trim()?.ifEmpty { null },
                password = payload?.password?.ifEmpty { null }
            ),
            response.msg
        )
    }

    override suspend fun disconnect(request: ConnectRequest): ApiResult<Unit> = safeCall {
        service.disconnect(request.bearerToken(), clientId, request.toDto()).mapUnit()
    }

    override suspend fun history(credentials: VpnCredentials): ApiResult<ServerHistory?> = safeCall {
        // A null data field is still a Success carrying null, not a Failure.
        val response = service.history(credentials.bearerToken(), clientId, credentials.deviceId).validate()
            .getOrReturn { return@safeCall it }
        val payload = response.data
        ApiResult.Success(
            payload?.let {
                // Only id, serverId and status are normalized, so 12.0 gives "12" and " 7 " gives
                // "7". The icon and name fields are copied unchanged.
                ServerHistory(
                    historyId = it.id.normalizedValue(),
                    serverId = it.serverId.normalizedValue(),
                    serverIcon = it.serverIcon,
                    serverIconUrl = it.serverIconUrl,
                    serverName = it.serverName,
                    cityName = it.cityName,
                    status = it.status.normalizedValue()
                )
            },
            response.msg
        )
    }

    /**
     * SocketTimeoutException is an IOException, so it must be caught first or it would be reported
     * as NETWORK. Any other Exception becomes INVALID_RESPONSE.
     */
    private suspend fun <T> safeCall(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (throwable: CancellationException) {
        throw throwable // 保留协程取消语义，避免上层取消被吞掉。
    } catch (throwable: SocketTimeoutException) {
        ApiResult.Failure(ApiResult.Kind.TIMEOUT, "请求超时，请稍后重试", cause = throwable)
    } catch (throwable: IOException) {
        ApiResult.Failure(ApiResult.Kind.NETWORK, "网络请求失败，请检查网络后重试", cause = throwable)
    } catch (throwable: Exception) {
        ApiResult.Failure(
            ApiResult.Kind.INVALID_RESPONSE,
            "服务器返回数据格式错误",
            cause = throwable
        )
    }

    /**
     * Checks run in order: 401/403, then 404, then 5xx, then any other non-2xx status, which
     * becomes HTTP with that status (for example 429). A missing body on a 2xx response is
     * INVALID_RESPONSE.
     */
    private fun <T : BusinessResponse> Response<T>.validate(): ApiResult<T> {
        val status = code()
        if (status == 401 || status == 403) {
            return ApiResult.Failure(ApiResult.Kind.AUTH, "登录状态已失效，请重新登录", status)
        }
        if (status == 404) {
            return ApiResult.Failure(ApiResult.Kind.NOT_FOUND, "请求的节点或资源不存在", status)
        }
        if (status in 500..599) {
            return ApiResult.Failure(ApiResult.Kind.SERVER, "服务器暂时不可用，请稍后重试", status)
        }
        if (!isSuccessful) {
            return ApiResult.Failure(ApiResult.Kind.HTTP, "服务器请求失败（$status）", status)
        }

        val body = body()
            ?: return ApiResult.Failure(
                ApiResult.Kind.INVALID_RESPONSE,
                "服务器返回内容为空",
                status
            )
        // 业务码 401/403 视为登录失效，映射到 AUTH。
        if (body.code == 401 || body.code == 403) {
            // Carries both the HTTP status, usually 2xx here, and the business code, so callers
            // can tell this case apart from an HTTP-level 401.
            return ApiResult.Failure(
                ApiResult.Kind.AUTH,
                "登录状态已失效，请重新登录",
                status,
                body.code
            )
        }
        // 要求 HTTP 请求成功且业务 code == 200。
        if (body.code != 200) {
            // A null or blank server msg is replaced by the generic text, so the message is never
            // empty.
            return ApiResult.Failure(
                ApiResult.Kind.BUSINESS,
                body.msg?.takeIf { it.isNotBlank() } ?: "服务器处理失败，请重试",
                status,
                body.code
            )
        }
        return ApiResult.Success(body, body.msg)
    }

    /**
     * Success keeps the server message but drops the empty payload. A Failure is returned
     * unchanged.
     */
    private fun Response<EmptyResponseDto>.mapUnit(): ApiResult<Unit> {
        return when (val result = validate()) {
            is ApiResult.Success -> ApiResult.Success(Unit, result.message)
            is ApiResult.Failure -> result
        }
    }

    private fun ConnectRequest.toDto(): NodeRequestDto = NodeRequestDto(serverId, deviceId)
    /**
     * Both request types send the token in the same "Bearer <token>" form.
     */
    private fun ConnectRequest.bearerToken(): String = "Bearer $token"
    private fun VpnCredentials.bearerToken(): String = "Bearer $token"

    /**
     * onFailure must return Nothing, so the caller has to leave through a non-local return.
     */
    private inline fun <T> ApiResult<T>.getOrReturn(onFailure: (ApiResult<Nothing>) -> Nothing): T = when (this) {
        is ApiResult.Success -> value
        is ApiResult.Failure -> onFailure(this)
    }

    // 字段可能是字符串或数字：整数值的 Double 去掉小数部分，其余转为去空白的字符串，空串视为 null。
    private fun Any?.normalizedValue(): String? = when (this) {
        // Long and Int values take the else branch, so 7L gives "7". A Double such as 12.5 keeps
        // its fraction.
        null -> null
        is Double -> if (this % 1.0 == 0.0) toLong().toString() else toString()
        else -> toString().trim().takeIf { it.isNotEmpty() }
    }

    companion object {
        const val DEFAULT_BASE_URL = "http://192.168.66.103:8982/"
        const val DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID"

        private fun createService(baseUrl: String): VpnBackendService {
            require(baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
                "baseUrl必须使用http或https"
            }
            // When a timeout expires, the call throws SocketTimeoutException, which safeCall
            // reports as TIMEOUT.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
            // Because the reflection factory is added last, any adapters registered before it take
            // priority.
            val moshi = Moshi.Builder()
                .addLast(
                    KotlinJsonAdapterFactory()
                )
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl.trimEnd('/') + "/")
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
            return retrofit.create(VpnBackendService::class.java)
        }
    }
}

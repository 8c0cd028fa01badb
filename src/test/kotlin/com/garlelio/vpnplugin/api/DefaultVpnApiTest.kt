/*
 * Checks DefaultVpnApi against a ScriptedBackend on loopback, with a reply scripted per action
 * before each call. The tests cover how HTTP statuses and business codes map to ApiResult kinds,
 * which config fields are validated or normalized, how the history record's fields become strings,
 * and which constructor arguments are refused. Each test reads the Failure or Success the API
 * returns, and the backend's request list shows which calls reached it.
 */
package com.garlelio.vpnplugin.api

import com.garlelio.vpnplugin.host.ScriptedBackend
import com.garlelio.vpnplugin.host.ScriptedBackend.Companion.WIREGUARD_PROFILE
import com.garlelio.vpnplugin.host.ScriptedBackend.Companion.config
import com.garlelio.vpnplugin.model.ConnectRequest
import com.garlelio.vpnplugin.model.VpnCredentials
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DefaultVpnApiTest {
    private val backend = ScriptedBackend()
    /**
     * An http base URL and a non-blank client id, so the constructor accepts them.
     */
    private val api = DefaultVpnApi(backend.baseUrl, "client-1")
    private val request = ConnectRequest("token-1", "101", "device-1")

    @After
    fun close() = backend.close()

    /**
     * Casts to Failure, so an unexpected Success fails the test with a ClassCastException.
     */
    private fun failure(result: ApiResult<*>) = result as ApiResult.Failure

    @Test
    fun sortsHttpFailures() = runBlocking {
        // 401 and 403 both give AUTH, and 500 and 503 give SERVER. A status with no kind of its
        // own, such as 409, falls to HTTP, and httpCode keeps the raw status.
        for ((status, kind) in listOf(
            401 to ApiResult.Kind.AUTH,
            403 to ApiResult.Kind.AUTH,
            404 to ApiResult.Kind.NOT_FOUND,
            500 to ApiResult.Kind.SERVER,
            503 to ApiResult.Kind.SERVER,
            409 to ApiResult.Kind.HTTP,
        )) {
            backend.reply("connect", status, """{"code":$status}""")
            val failure = failure(api.connect(request))
            assertEquals(kind, failure.kind)
            assertEquals(status, failure.httpCode)
        }
        // A 204 with an empty body has no JSON to read and counts as INVALID_RESPONSE.
        backend.reply("connect", 204, "")
        assertEquals(ApiResult.Kind.INVALID_RESPONSE, failure(api.connect(request)).kind)
        // With the server stopped, the request cannot connect, which gives NETWORK.
        backend.close()
        assertEquals(ApiResult.Kind.NETWORK, failure(api.disconnect(request)).kind)
    }

    @Test
    fun requiresBusinessCode200() = runBlocking {
        // HTTP 200 is not enough: business code 401 in the body still maps to AUTH.
        backend.reply("disconnect", 200, """{"code":401,"msg":"token expired"}""")
        assertEquals(ApiResult.Kind.AUTH, failure(api.disconnect(request)).kind)
        backend.reply("disconnect", 200, """{"code":500,"msg":"节点维护中"}""")
        val business = failure(api.disconnect(request))
        assertEquals(ApiResult.Kind.BUSINESS, business.kind)
        assertEquals("节点维护中", business.message)
        assertEquals(500, business.businessCode)
        // A blank msg is replaced by the API's fixed fallback message.
        backend.reply("disconnect", 200, """{"code":500,"msg":" "}""")
        assertEquals("服务器处理失败，请重试", failure(api.disconnect(request)).message)
        backend.reply("disconnect", 200, """{"code":200,"msg":"ok"}""")
        assertEquals(ApiResult.Success(Unit, "ok"), api.disconnect(request))
        // Every call sends serverId 101, so the distinct requests reduce to one entry.
        assertEquals(listOf("disconnect:101"), backend.requests.distinct())
    }

    @Test
    fun checksTheConfigAndGivesTheTimeInSeconds() = runBlocking {
        // Blank content gives EMPTY; a missing time or a time of -2 gives INVALID_RESPONSE, while
        // -1 is accepted below.
        backend.reply("config", 200, config(" ", time = 5))
        assertEquals(ApiResult.Kind.EMPTY, failure(api.config(request)).kind)
        backend.reply("config", 200, config(WIREGUARD_PROFILE, time = null))
        assertEquals(ApiResult.Kind.INVALID_RESPONSE, failure(api.config(request)).kind)
        backend.reply("config", 200, config(WIREGUARD_PROFILE, time = -2))
        assertEquals(ApiResult.Kind.INVALID_RESPONSE, failure(api.config(request)).kind)

        // time 5 becomes remainingSeconds 300, so time is read in minutes. The default name,
        // padded with spaces, comes back trimmed, and the blank username comes back null.
        backend.reply("config", 200, config(WIREGUARD_PROFILE, time = 5, username = " ", password = "secret"))
        val config = (api.config(request) as ApiResult.Success).value
        assertEquals(300L, config.remainingSeconds)
        assertEquals("东京", config.name)
        assertNull(config.username)
        assertEquals("secret", config.password)
        // -1 is not multiplied: it comes back as -1 seconds.
        backend.reply("config", 200, config(WIREGUARD_PROFILE, time = -1))
        assertEquals(-1L, (api.config(request) as ApiResult.Success).value.remainingSeconds)
    }

    @Test
    fun normalizesTheHistoryRecord() = runBlocking {
        val credentials = VpnCredentials("token-1", "device-1")
        // The default reply has data null, which gives a Success with a null record.
        assertEquals(ApiResult.Success(null, "ok"), api.history(credentials))
        // Numbers become strings (12 becomes "12", 1.5 becomes "1.5") and the padded serverId is
        // trimmed.
        backend.reply("history", 200, """{"code":200,"data":{"id":12,"serverId":" 101 ","status":1.5,"serverName":"东京"}}""")
        val record = (api.history(credentials) as ApiResult.Success).value!!
        assertEquals("12", record.historyId)
        assertEquals("101", record.serverId)
        assertEquals("1.5", record.status)
        assertEquals("东京", record.serverName)
    }

    @Test
    fun refusesSettingsItCannotUse() {
        // An ftp URL is refused, and so is a blank client id.
        assertThrows(IllegalArgumentException::class.java) { DefaultVpnApi("ftp://127.0.0.1/", "client-1") }
        assertThrows(IllegalArgumentException::class.java) { DefaultVpnApi(backend.baseUrl, " ") }
    }
}

/*
 * Serves every path under /wap/server/node/ from an HttpServer on the loopback interface at a free
 * port, so tests point DefaultVpnApi at baseUrl. The first path segment of each request is its
 * action, and the serverId in its JSON body, if any, is appended when the request is logged. A
 * reply scripted for that action answers every later request until it is replaced. Otherwise,
 * config gets a WireGuard profile with time 60 and other actions get code 200 with null data.
 */
package com.garlelio.vpnplugin.host

import com.alibaba.fastjson.JSON
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A backend on 127.0.0.1 whose replies a test scripts per action; it records each request as
 * "action:serverId" ("history" for history).
 */
class ScriptedBackend : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val replies = ConcurrentHashMap<String, () -> Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, read back for baseUrl. The cached pool lets a
     * scripted reply block without holding up other requests.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/wap/server/node/") { exchange ->
            exchange.use {
                // For example, /wap/server/node/history/device-1 gives the action history.
                val action = it.requestURI.path.removePrefix("/wap/server/node/").substringBefore('/')
                // A body with no serverId is logged under its action alone.
                val serverId = JSON.parseObject(it.requestBody.readBytes().decodeToString())?.getString("serverId")
                requests += if (serverId == null) action else "$action:$serverId"
                val (status, body) = replies[action]?.invoke() ?: (200 to defaultReply(action))
                val bytes = body.toByteArray()
                // -1 tells HttpServer there is no body, which an empty reply such as a 204 needs;
                // otherwise the exact length is sent.
                it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) it.responseBody.write(bytes)
            }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    fun reply(action: String, status: Int, body: String) {
        replies[action] = { status to body }
    }

    fun reply(action: String, answer: () -> Pair<Int, String>) {
        replies[action] = answer
    }

    override fun close() = server.stop(0)

    private fun defaultReply(action: String) = when (action) {
        "config" -> config(WIREGUARD_PROFILE, time = 60)
        else -> """{"code":200,"msg":"ok","data":null}"""
    }

    companion object {
        /**
         * Read relative to the working directory when the companion object is initialized.
         */
        val WIREGUARD_PROFILE = File("stubs/backend/data/wg-tokyo.conf").readText()
        val OPENVPN_PROFILE = File("stubs/backend/data/ovpn-hongkong.ovpn").readText()

        /**
         * time goes into data as given, number or null; the default name is padded with spaces so
         * tests can see it come back trimmed.
         */
        fun config(content: String?, time: Long?, name: String? = " 东京 ", username: String? = null, password: String? = null): String =
            JSON.toJSONString(
                mapOf(
                    "code" to 200,
                    "msg" to "ok",
                    "data" to mapOf("content" to content, "name" to name, "time" to time, "username" to username, "password" to password),
                ),
            )
    }
}

/*
 * Stand-in for the provider's backend API (what DefaultVpnApi calls): a small working HTTP server
 * on 127.0.0.1. It checks the Bearer token and the clientId header, serves each node's profile and
 * name from the data files in stubs/backend/data, records each device's last connection (history
 * status "0" while connected, "1" after disconnect) and counts each account's remaining minutes
 * down while it is connected. Replies are {code, msg, data}.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *            -Dexec.mainClass=stubs.backend.BackendStubKt -Dexec.args="8982"
 */
package stubs.backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendStub(dataFile: File) {
    private class Account(var minutes: Long)

    private class Node(val data: JSONObject, val profile: String)

    private class Record(
        val id: Long,
        val serverId: String,
        val account: Account,
        val connectedAt: Long,
        var status: String = "0",
    )

    private val clients: Set<String>
    private val accounts: Map<String, Account>
    private val nodes: Map<String, Node>
    private val records = mutableMapOf<String, Record>()
    private var recordSequence = 0L

    init {
        val data = JSON.parseObject(dataFile.readText())
        clients = data.getJSONArray("clients").map { it.toString() }.toSet()
        accounts = data.getJSONArray("accounts").map { it as JSONObject }
            .associate { it.getString("token") to Account(it.getLongValue("minutes")) }
        nodes = data.getJSONArray("nodes").map { it as JSONObject }
            .associate { it.getString("id") to Node(it, File(dataFile.parentFile, it.getString("profile")).readText()) }
    }

    /**
     * Serves on 127.0.0.1 at the given port (0 picks a free one) until the server is stopped.
     */
    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/wap/server/node/") { exchange -> exchange.use { handle(it) } }
            start()
        }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accounts[token]
        if (account == null || exchange.requestHeaders.getFirst("clientId") !in clients) {
            return reply(exchange, 401, 401, "登录状态已失效")
        }
        val action = exchange.requestURI.path.removePrefix("/wap/server/node/")
        if (exchange.requestMethod == "GET" && action.startsWith("history/")) {
            return reply(exchange, 200, 200, "success", records[action.removePrefix("history/")]?.let(::history))
        }
        val body = JSON.parseObject(exchange.requestBody.readBytes().decodeToString())
        val deviceId = body?.getString("deviceId")
        val node = nodes[body?.getString("serverId")]
        if (exchange.requestMethod != "POST" || deviceId.isNullOrBlank()) {
            return reply(exchange, 400, 400, "请求参数错误")
        }
        when (action) {
            "connect" -> {
                node ?: return reply(exchange, 404, 404, "节点不存在")
                records[deviceId]?.let(::settle)
                records[deviceId] = Record(++recordSequence, node.data.getString("id"), account, System.currentTimeMillis())
            }
            "disconnect" -> records[deviceId]?.let(::settle)
            "config" -> {
                node ?: return reply(exchange, 404, 404, "节点不存在")
                val config = JSONObject()
                    .fluentPut("content", node.profile)
                    .fluentPut("name", node.data.getString("name"))
                    .fluentPut("time", remainingMinutes(account))
                    .fluentPut("username", node.data.getString("username"))
                    .fluentPut("password", node.data.getString("password"))
                return reply(exchange, 200, 200, "success", config)
            }
            else -> return reply(exchange, 404, 404, "接口不存在")
        }
        reply(exchange, 200, 200, "success")
    }

    private fun history(record: Record): JSONObject {
        val node = nodes.getValue(record.serverId).data
        return JSONObject()
            .fluentPut("id", record.id)
            .fluentPut("serverId", record.serverId)
            .fluentPut("serverIcon", node.getString("icon"))
            .fluentPut("serverName", node.getString("name"))
            .fluentPut("cityName", node.getString("city"))
            .fluentPut("status", record.status)
    }

    private fun usedMinutes(record: Record): Long =
        if (record.status == "0") (System.currentTimeMillis() - record.connectedAt) / 60_000 else 0

    private fun remainingMinutes(account: Account): Long =
        (account.minutes - records.values.filter { it.account === account }.sumOf(::usedMinutes)).coerceAtLeast(0)

    private fun settle(record: Record) {
        record.account.minutes = (record.account.minutes - usedMinutes(record)).coerceAtLeast(0)
        record.status = "1"
    }

    private fun reply(exchange: HttpExchange, httpStatus: Int, code: Int, msg: String, data: Any? = null) {
        val bytes = JSONObject().fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data)
            .toJSONString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(httpStatus, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8982
    val server = BackendStub(File(args.getOrNull(1) ?: "stubs/backend/data/backend.json")).start(port)
    println("backend stand-in on http://127.0.0.1:${server.address.port}/ (Ctrl+C stops it)")
}

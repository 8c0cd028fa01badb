/*
 * Runs one OpenVPN client session on Android by extending the native client core.
 * evaluateAndProvideCredentials must succeed first: it checks the profile, hands credentials to
 * the core and sets configured. start then runs the blocking connect on a worker thread and
 * reports its outcome to the listener. While connecting, the core calls the tun_builder_*
 * callbacks, which fill a shared VpnService.Builder until establish hands its file descriptor to
 * the core. stopAndJoin, requestReconnect and readTrafficCounters act on that worker only while it
 * is alive.
 */
package com.garlelio.vpnplugin.openvpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build

import com.garlelio.vpnplugin.engine.TunnelCounters
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_AppCustomControlMessageEvent
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_Config
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_EvalConfig
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_Event
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_ExternalPKICertRequest
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_ExternalPKISignRequest
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_LogInfo
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_OpenVPNClient
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_ProvideCreds
import com.garlelio.vpnplugin.openvpn.core.ClientAPI_StringVec
import com.garlelio.vpnplugin.openvpn.core.DnsOptions

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

internal class OpenVpnPrototypeSession(
    private val vpnService: VpnService,
    private val listener: OpenVpnPrototypeListener,
    private val sessionName: String? = null,
) : ClientAPI_OpenVPNClient() {
    /**
     * configured is set only after a profile passes evaluation. started is switched on once and
     * never reset, so one session object can connect at most once.
     */
    private val configured = AtomicBoolean(false)
    private val started = AtomicBoolean(false)

    /**
     * Created by tun_builder_new and cleared by teardown; every configure call reads it, and a
     * null value makes them return false.
     */
    @Volatile
    private var tunBuilder: VpnService.Builder? = null

    /**
     * Set by start and cleared by connectBlocking when connect returns; the public control methods
     * use its liveness to tell whether the session is running.
     */
    @Volatile
    private var worker: Thread? = null

    /**
     * Returns the profile summary. Once the profile passes evaluation, the credentials are cleared
     * on every exit, whether it succeeds or fails.
     */
    fun evaluateAndProvideCredentials(
        profile: String,
        credentials: OpenVpnCredentials?,
        disableClientCertificate: Boolean,
    ): OpenVpnProfileSummary {
        // Evaluation may be repeated before start, but never after it.
        check(!started.get()) { "OpenVPN会话已经启动" }
        require(profile.isNotBlank()) { "OpenVPN配置不能为空" }

        val config = ClientAPI_Config().apply { content = profile; disableClientCert = disableClientCertificate }
        val evalConfig = eval_config(config)
        // The native config is released right after evaluation; evalConfig is released on each
        // failure exit below, or once its summary has been read.
        config.delete()
        // Native error text is capped at 256 characters before it is placed in the exception.
        if (evalConfig.error) {
            val message = evalConfig.message.orEmpty().take(256)
            evalConfig.delete()
            throw IllegalArgumentException("OpenVPN配置解析失败：$message")
        }
        // Because && binds tighter than ||, external PKI is rejected only when the client
        // certificate is not disabled. A key that needs a password is rejected in every case.
        if (evalConfig.externalPki && !disableClientCertificate || evalConfig.privateKeyPasswordRequired) {
            evalConfig.delete()
            throw IllegalArgumentException("配置需要外部PKI或客户端私钥口令，当前插件不支持")
        }

        val summary = evalConfig.toSummary()
        evalConfig.delete()
        // Autologin profiles need no username or password; any credentials passed in are still
        // cleared.
        if (!summary.autologin) {
            requireNotNull(credentials) { "OpenVPN配置要求用户名和密码" }
            try {
                credentials.requireValid()
                val provided =
                    ClientAPI_ProvideCreds().apply {
                        // The chars are copied into Strings for the native struct, which is
                        // deleted right after provide_creds.
                        username = String(credentials.usernameChars)
                        password = String(credentials.passwordChars)
                    }
                val result = provide_creds(provided)
                provided.delete()
                if (result.error) {
                    val message = result.message.orEmpty().take(256)
                    result.delete()
                    throw IllegalArgumentException("OpenVPN凭证注入失败：$message")
                }
                result.delete()
            } finally {
                // Runs even when requireValid or the injection throws, so the secret chars never
                // outlive this call.
                credentials.clear()
            }
        } else {
            credentials?.clear()
        }
        configured.set(true)
        return summary
    }

    fun start() {
        check(configured.get()) { "必须先校验OpenVPN配置" }
        check(started.compareAndSet(false, true)) { "同一会话不能重复启动" }
        // connect blocks until the session ends, so it runs on a separate thread and start returns
        // at once.
        val thread = Thread(::connectBlocking, "OpenVPN3-Prototype")
        thread.start()
        worker = thread
    }

    override fun event(event: ClientAPI_Event) {
        listener.onEvent(
            OpenVpnPrototypeEvent(
                name = event.name.orEmpty(),
                error = event.error,
                fatal = event.fatal,
            ),
        )
    }

    override fun log(logInfo: ClientAPI_LogInfo) {
        // 不传递SDK日志内容，只通知监听器。
        listener.onCoreLog()
    }

    /**
     * Refusing both PKI requests matches the rejection of external-PKI profiles during evaluation.
     */
    override fun external_pki_cert_request(request: ClientAPI_ExternalPKICertRequest) {
        request.error = true
        request.errorText = "external PKI is not supported"
    }

    override fun external_pki_sign_request(request: ClientAPI_ExternalPKISignRequest) {
        request.error = true
        request.errorText = "external PKI is not supported"
    }

    override fun tun_builder_new(): Boolean {
        tunBuilder = vpnService.Builder()
        return true
    }

    /**
     * Only layer values 0 and 3 are accepted; any other value, such as 2, returns false.
     */
    override fun tun_builder_set_layer(layer: Int): Boolean = layer == 0 || layer == 3

    override fun tun_builder_set_remote_address(
        address: String?,
        ipv6: Boolean,
    ): Boolean = true

    override fun tun_builder_add_address(
        address: String,
        prefixLength: Int,
        gateway: String?,
        ipv6: Boolean,
        net30: Boolean,
    ): Boolean =
        configure {
            addAddress(address, prefixLength)
        }

    override fun tun_builder_reroute_gw(
        ipv4: Boolean,
        ipv6: Boolean,
        flags: Long,
    ): Boolean =
        configure {
            if (ipv4) addRoute("0.0.0.0", 0)
            if (ipv6) addRoute("::", 0)
        }

    override fun tun_builder_add_route(
        address: String,
        prefixLength: Int,
        metric: Int,
        ipv6: Boolean,
    ): Boolean =
        configure {
            addRoute(address, prefixLength)
        }

    override fun tun_builder_set_route_metric_default(metric: Int): Boolean = true

    /**
     * excludeRoute with an IpPrefix exists only from API 33, so older devices report false. An
     * unparsable address throws inside configure and also returns false.
     */
    override fun tun_builder_exclude_route(
        address: String,
        prefixLength: Int,
        metric: Int,
        ipv6: Boolean,
    ): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            false
        } else {
            configure {
                excludeRoute(IpPrefix(InetAddress.getByName(address), prefixLength))
            }
        }

    /**
     * Every address of every server is added. An exception on any one of them stops the rest and
     * makes the call return false.
     */
    override fun tun_builder_set_dns_options(dns: DnsOptions): Boolean = configure {
        dns.servers.values.forEach { server ->
            server.addresses.forEach { address ->
                addDnsServer(address.address)
            }
        }
        dns.search_domains.forEach { domain -> addSearchDomain(domain.domain) }
    }

    override fun tun_builder_set_mtu(mtu: Int): Boolean = configure {
        setMtu(mtu)
    }

    override fun tun_builder_set_session_name(name: String): Boolean = configure {
        // The caller's name is trimmed and cut to 80 characters; for example, "  Office  " becomes
        // "Office". A null or blank name falls back to the one supplied by the core.
        val requested = sessionName?.trim()?.takeIf(String::isNotEmpty)?.take(80)
        setSession(requested ?: name)
    }

    override fun tun_builder_set_allow_family(af: Int, allow: Boolean): Boolean = configure {
        if (allow) allowFamily(af)
    }

    /**
     * detachFd hands ownership of the descriptor to the core. A missing builder, a null interface
     * or an exception all yield -1.
     */
    override fun tun_builder_establish(): Int = runCatching {
        tunBuilder?.establish()?.detachFd() ?: -1
    }.getOrDefault(-1)

    /**
     * Later configure calls return false until tun_builder_new creates a fresh builder.
     */
    override fun tun_builder_teardown(disconnect: Boolean) {
        tunBuilder = null
    }

    override fun tun_builder_add_proxy_bypass(bypassHost: String?): Boolean = false

    override fun tun_builder_set_proxy_auto_config_url(url: String?): Boolean = false

    override fun tun_builder_set_proxy_http(
        host: String?,
        port: Int,
    ): Boolean = false

    override fun tun_builder_set_proxy_https(
        host: String?,
        port: Int,
    ): Boolean = false

    override fun tun_builder_add_wins_server(address: String?): Boolean = false

    override fun tun_builder_set_allow_local_dns(allow: Boolean): Boolean = true

    override fun tun_builder_get_local_networks(ipv6: Boolean): ClientAPI_StringVec =
        ClientAPI_StringVec()

    /**
     * Protecting the core's transport socket keeps its packets out of the tunnel it carries.
     */
    override fun socket_protect(socket: Int, remote: String?, ipv6: Boolean): Boolean =
        vpnService.protect(socket)

    override fun tun_builder_persist(): Boolean = false

    override fun pause_on_connection_timeout(): Boolean = false

    override fun tun_builder_establish_lite() = Unit

    override fun acc_event(event: ClientAPI_AppCustomControlMessageEvent) = Unit

    /**
     * If connect throws, status is null, so error is true and the status is "CORE_EXCEPTION". If
     * connect returns a blank status, its own error flag is kept and the status is "CORE_STOPPED".
     */
    private fun connectBlocking() {
        val outcome = runCatching { connect() }
        val status = outcome.getOrNull()
        listener.onFinished(
            OpenVpnPrototypeResult(
                error = status?.error ?: true,
                status = status?.status.orEmpty().ifBlank {
                    if (outcome.isFailure) "CORE_EXCEPTION" else "CORE_STOPPED"
                },
            ),
        )
        status?.delete()
        worker = null
    }

    // 没有TUN Builder时返回false，执行中出现异常同样返回false。
    private fun configure(block: VpnService.Builder.() -> Unit): Boolean {
        val builder = tunBuilder ?: return false
        return runCatching { builder.block() }.isSuccess
    }

    private fun ClientAPI_EvalConfig.toSummary(): OpenVpnProfileSummary =
        OpenVpnProfileSummary(
            autologin = autologin,
            remoteHost = remoteHost.orEmpty(),
            remotePort = remotePort.orEmpty(),
            remoteProto = remoteProto.orEmpty(),
        )

    /**
     * stop is sent only to a started session. Returns true when no worker exists; otherwise it
     * waits up to timeoutMillis and returns false if the thread is still running.
     */
    fun stopAndJoin(timeoutMillis: Long = 5_000): Boolean {
        if (started.get()) stop()
        val activeWorker = worker ?: return true
        activeWorker.join(timeoutMillis)
        return !activeWorker.isAlive
    }

    fun requestReconnect(delaySeconds: Int = 0): Boolean {
        // Returns false before start or after the worker has ended. A negative delay is clamped,
        // so -5 becomes 0.
        if (!started.get() || worker?.isAlive != true) return false
        return runCatching { reconnect(delaySeconds.coerceAtLeast(0)) }.isSuccess
    }

    fun readTrafficCounters(): TunnelCounters? {
        // Returns null unless the worker is alive. The native statistics object is freed even if
        // building the counters throws.
        if (worker?.isAlive != true) return null
        val statistics = tun_stats()
        return try {
            TunnelCounters(
                receivedBytes = statistics.bytesIn,
                transmittedBytes = statistics.bytesOut,
            )
        } finally {
            statistics.delete()
        }
    }
}

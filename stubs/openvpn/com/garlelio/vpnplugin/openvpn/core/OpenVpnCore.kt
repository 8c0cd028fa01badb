/*
 * Stand-in for the OpenVPN 3 Core SWIG classes (ClientAPI_*, DnsOptions), which no registry
 * serves: only the members OpenVpnPrototypeSession extends and calls. eval_config really reads
 * the profile it is given; connect() brings the tunnel up through the tun_builder_* callbacks,
 * reports CONNECTED through event() and runs until stop(). It talks to no VPN server: the tunnel
 * carries no traffic, and tun_stats() counts the keepalives it would send and receive.
 */
package com.garlelio.vpnplugin.openvpn.core

open class ClientAPI_Config {
    var content: String? = null
    var disableClientCert: Boolean = false

    /**
     * delete() does nothing in this stub, unlike the SWIG-generated classes, where it frees the
     * native object behind the Java wrapper; each delete() here is just as empty.
     */
    fun delete() = Unit
}

open class ClientAPI_EvalConfig {
    var error: Boolean = false
    var message: String? = null
    var externalPki: Boolean = false
    var privateKeyPasswordRequired: Boolean = false
    var autologin: Boolean = false
    var remoteHost: String? = null
    var remotePort: String? = null
    var remoteProto: String? = null

    fun delete() = Unit
}

open class ClientAPI_ProvideCreds {
    var username: String? = null
    var password: String? = null

    fun delete() = Unit
}

open class ClientAPI_Status {
    var error: Boolean = false
    var status: String? = null
    var message: String? = null

    fun delete() = Unit
}

open class ClientAPI_Event {
    var name: String? = null
    var info: String? = null
    var error: Boolean = false
    var fatal: Boolean = false
}

open class ClientAPI_LogInfo {
    var text: String? = null
}

open class ClientAPI_ExternalPKICertRequest {
    var error: Boolean = false
    var errorText: String? = null
}

open class ClientAPI_ExternalPKISignRequest {
    var error: Boolean = false
    var errorText: String? = null
}

open class ClientAPI_AppCustomControlMessageEvent

open class ClientAPI_StringVec : ArrayList<String>()

open class ClientAPI_InterfaceStats {
    var bytesIn: Long = 0
    var bytesOut: Long = 0

    fun delete() = Unit
}

class DnsAddress(val address: String)

class DnsServer(val addresses: List<DnsAddress>)

class DnsDomain(val domain: String)

class DnsOptions(
    val servers: Map<Int, DnsServer>,
    val search_domains: List<DnsDomain>,
)

open class ClientAPI_OpenVPNClient {
    private val lock = Object()
    private var profile: Profile? = null
    private var username: String? = null
    private var stopRequested = false
    private var reconnectRequested = false
    private var connectedSince = 0L
    private var keepalives = 0L

    fun eval_config(config: ClientAPI_Config): ClientAPI_EvalConfig {
        val result = ClientAPI_EvalConfig()
        val parsed = runCatching { Profile.parse(config.content.orEmpty()) }
        parsed.onFailure {
            result.error = true
            result.message = it.message
        }
        parsed.onSuccess {
            result.autologin = !it.authUserPass
            result.externalPki = !config.disableClientCert && !it.hasClientCertificate
            result.privateKeyPasswordRequired = it.encryptedKey
            result.remoteHost = it.host
            result.remotePort = it.port.toString()
            result.remoteProto = it.proto
            synchronized(lock) { profile = it }
        }
        return result
    }

    fun provide_creds(creds: ClientAPI_ProvideCreds): ClientAPI_Status {
        val status = ClientAPI_Status()
        if (creds.username.isNullOrEmpty() || creds.password.isNullOrEmpty()) {
            status.error = true
            status.message = "missing username or password"
        } else {
            synchronized(lock) { username = creds.username }
        }
        return status
    }

    /**
     * Blocks the calling thread while the session lasts.
     */
    fun connect(): ClientAPI_Status {
        val active = synchronized(lock) { profile }
            ?: return failed("NO_CONFIG", "eval_config was not called")
        if (active.authUserPass && synchronized(lock) { username } == null) {
            return failed("NEED_CREDS", "the profile asks for a username and password")
        }
        report("CONNECTING", "${active.host}:${active.port} (${active.proto})")
        val tunReady = tun_builder_new() &&
            tun_builder_set_layer(3) &&
            tun_builder_set_remote_address(active.host, false) &&
            tun_builder_add_address(TUN_ADDRESS, 24, TUN_GATEWAY, false, false) &&
            tun_builder_reroute_gw(true, false, 0) &&
            tun_builder_set_dns_options(
                DnsOptions(mapOf(0 to DnsServer(listOf(DnsAddress(TUN_GATEWAY)))), emptyList()),
            ) &&
            tun_builder_set_mtu(1500) &&
            tun_builder_set_session_name(active.host)
        if (!tunReady || tun_builder_establish() < 0) {
            tun_builder_teardown(true)
            return failed("TUN_SETUP_FAILED", "the tun interface could not be set up")
        }
        synchronized(lock) { connectedSince = System.currentTimeMillis() }
        report("CONNECTED", "${active.host}:${active.port}")
        while (true) {
            val reconnect = synchronized(lock) {
                while (!stopRequested && !reconnectRequested) {
                    lock.wait(KEEPALIVE_MILLIS)
                    keepalives++
                }
                reconnectRequested.also { reconnectRequested = false }
            }
            if (!reconnect) break
            report("RECONNECTING", "${active.host}:${active.port}")
            report("CONNECTED", "${active.host}:${active.port}")
        }
        tun_builder_teardown(true)
        report("DISCONNECTED", null)
        return ClientAPI_Status()
    }

    fun stop() = synchronized(lock) {
        stopRequested = true
        lock.notifyAll()
    }

    fun reconnect(seconds: Int) = synchronized(lock) {
        if (seconds > 0) lock.wait(seconds * 1_000L)
        reconnectRequested = true
        lock.notifyAll()
    }

    fun tun_stats(): ClientAPI_InterfaceStats = ClientAPI_InterfaceStats().apply {
        synchronized(lock) {
            bytesIn = keepalives * KEEPALIVE_BYTES_IN
            bytesOut = keepalives * KEEPALIVE_BYTES_OUT
        }
    }

    open fun event(event: ClientAPI_Event) = Unit

    open fun log(logInfo: ClientAPI_LogInfo) = Unit

    open fun external_pki_cert_request(request: ClientAPI_ExternalPKICertRequest) = Unit

    open fun external_pki_sign_request(request: ClientAPI_ExternalPKISignRequest) = Unit

    open fun tun_builder_new(): Boolean = false

    open fun tun_builder_set_layer(layer: Int): Boolean = false

    open fun tun_builder_set_remote_address(address: String?, ipv6: Boolean): Boolean = false

    open fun tun_builder_add_address(
        address: String,
        prefixLength: Int,
        gateway: String?,
        ipv6: Boolean,
        net30: Boolean,
    ): Boolean = false

    open fun tun_builder_reroute_gw(ipv4: Boolean, ipv6: Boolean, flags: Long): Boolean = false

    open fun tun_builder_add_route(address: String, prefixLength: Int, metric: Int, ipv6: Boolean): Boolean = false

    open fun tun_builder_set_route_metric_default(metric: Int): Boolean = false

    open fun tun_builder_exclude_route(address: String, prefixLength: Int, metric: Int, ipv6: Boolean): Boolean = false

    open fun tun_builder_set_dns_options(dns: DnsOptions): Boolean = false

    open fun tun_builder_set_mtu(mtu: Int): Boolean = false

    open fun tun_builder_set_session_name(name: String): Boolean = false

    open fun tun_builder_set_allow_family(af: Int, allow: Boolean): Boolean = false

    open fun tun_builder_establish(): Int = -1

    open fun tun_builder_teardown(disconnect: Boolean) = Unit

    open fun tun_builder_add_proxy_bypass(bypassHost: String?): Boolean = false

    open fun tun_builder_set_proxy_auto_config_url(url: String?): Boolean = false

    open fun tun_builder_set_proxy_http(host: String?, port: Int): Boolean = false

    open fun tun_builder_set_proxy_https(host: String?, port: Int): Boolean = false

    open fun tun_builder_add_wins_server(address: String?): Boolean = false

    open fun tun_builder_set_allow_local_dns(allow: Boolean): Boolean = false

    open fun tun_builder_get_local_networks(ipv6: Boolean): ClientAPI_StringVec = ClientAPI_StringVec()

    open fun socket_protect(socket: Int, remote: String?, ipv6: Boolean): Boolean = false

    open fun tun_builder_persist(): Boolean = false

    open fun pause_on_connection_timeout(): Boolean = false

    open fun tun_builder_establish_lite() = Unit

    open fun acc_event(event: ClientAPI_AppCustomControlMessageEvent) = Unit

    private fun report(name: String, info: String?, error: Boolean = false) {
        event(ClientAPI_Event().also { it.name = name; it.info = info; it.error = error; it.fatal = error })
    }

    private fun failed(name: String, message: String): ClientAPI_Status {
        report(name, message, error = true)
        return ClientAPI_Status().also { it.error = true; it.status = name; it.message = message }
    }

    /**
     * What the stand-in reads of a profile: the first remote, the transport, auth-user-pass and
     * the inline client certificate and key.
     */
    private class Profile(
        val host: String,
        val port: Int,
        val proto: String,
        val authUserPass: Boolean,
        val hasClientCertificate: Boolean,
        val encryptedKey: Boolean,
    ) {
        companion object {
            fun parse(text: String): Profile {
                var remote: List<String>? = null
                var proto: String? = null
                var authUserPass = false
                var block: String? = null
                val blocks = mutableMapOf<String, StringBuilder>()
                for (raw in text.lines()) {
                    val line = raw.trim()
                    val tag = Regex("^<(/?)([a-z0-9-]+)>$").matchEntire(line)
                    when {
                        tag != null -> block = if (tag.groupValues[1].isEmpty()) tag.groupValues[2] else null
                        block != null -> blocks.getOrPut(block) { StringBuilder() }.appendLine(line)
                        line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                        else -> {
                            val tokens = line.split(Regex("\\s+"))
                            when (tokens[0]) {
                                "remote" -> if (remote == null) remote = tokens
                                "proto" -> proto = tokens.getOrNull(1)
                                "auth-user-pass" -> authUserPass = true
                            }
                        }
                    }
                }
                val first = remote ?: throw IllegalArgumentException("ERR_PROFILE_NO_REMOTE")
                // A remote without a port is refused here, whereas OpenVPN falls back to the port
                // directive or its default port 1194.
                val port = first.getOrNull(2)?.toIntOrNull()?.takeIf { it in 1..65535 }
                    ?: throw IllegalArgumentException("ERR_PROFILE_BAD_PORT: ${first.getOrNull(2)}")
                val host = first.getOrNull(1) ?: throw IllegalArgumentException("ERR_PROFILE_NO_REMOTE")
                return Profile(
                    host = host,
                    port = port,
                    proto = first.getOrNull(3) ?: proto ?: "udp",
                    authUserPass = authUserPass,
                    hasClientCertificate = "cert" in blocks && "key" in blocks,
                    encryptedKey = blocks["key"]?.contains("ENCRYPTED") == true,
                )
            }
        }
    }

    private companion object {
        const val TUN_ADDRESS = "10.8.0.2"
        const val TUN_GATEWAY = "10.8.0.1"
        const val KEEPALIVE_MILLIS = 100L
        const val KEEPALIVE_BYTES_IN = 148L
        const val KEEPALIVE_BYTES_OUT = 84L
    }
}

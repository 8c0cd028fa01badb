/*
 * Checks an OpenVPN client profile line by line and reduces it to a ProfileSummary. validate first
 * rejects blank input, input over the size limit and input containing NUL. It then tracks inline
 * blocks so their contents are skipped, splits every other line into tokens and rejects forbidden
 * or file-referencing directives. Finally it checks the first remote line and derives the
 * transport. redactedSummary calls validate, so it throws on the same inputs, and prints only the
 * endpoint and flag fields.
 */
package com.garlelio.vpnplugin.openvpn

import com.garlelio.vpnplugin.engine.ProfileSummary
import com.garlelio.vpnplugin.engine.VpnProtocol

object OpenVpnProfileValidator {
    /**
     * The limit counts UTF-8 bytes, not characters: 512 * 1024 = 524288 bytes.
     */
    private const val MAX_PROFILE_BYTES = 512 * 1024
    /**
     * Matches a whole trimmed line such as <ca> or </tls-crypt>; group 1 is the block name, which
     * is lowercased before any comparison.
     */
    private val inlineBlock = Regex("^</?([a-z0-9-]+)>$", RegexOption.IGNORE_CASE)

    private val allowedInlineBlocks = setOf("ca", "cert", "key", "tls-auth", "tls-crypt")
    /**
     * A line whose first token is in this set fails validation, even when it has no arguments.
     */
    private val forbiddenDirectives = setOf(
        "up", "down", "route-up", "route-pre-down", "ipchange",
        "learn-address", "client-connect", "client-disconnect", "plugin",
        "management", "management-client", "management-external-key",
        "script-security", "setenv", "setenv-safe", "config", "include", "secret",
    )
    /**
     * Of these, only auth-user-pass may appear as a directive line, and only with no argument; the
     * others must be supplied as inline blocks.
     */
    private val fileDirectives = setOf("ca", "cert", "key", "tls-auth", "tls-crypt", "auth-user-pass")
    /**
     * Values of these directives are copied into cryptoSettings for diagnostics only.
     */
    private val diagnosticCryptoDirectives = setOf(
        "tls-cipher", "tls-ciphersuites", "tls-version-min", "tls-version-max",
        "tls-cert-profile", "tls-groups", "data-ciphers", "cipher", "auth",
    )

    fun validate(profile: String): ProfileSummary {
        require(profile.isNotBlank()) { "OpenVPN配置为空" }
        require(profile.toByteArray(Charsets.UTF_8).size <= MAX_PROFILE_BYTES) { "OpenVPN配置超过512 KiB" }
        require('\u0000' !in profile) { "OpenVPN配置包含非法空字符" }

        // Holds the name of the open inline block, or null between blocks; only one block may be
        // open at a time.
        var currentInline: String? = null
        var sawAuthUserPass = false
        var remote: List<String>? = null
        var proto: String? = null
        val directives = linkedMapOf<String, String>()
        val inlineBlocks = linkedSetOf<String>()
        profile.lineSequence().forEachIndexed { index, original ->
            val line = original.trim()
            if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) return@forEachIndexed
            inlineBlock.matchEntire(line)?.let { match ->
                val name = match.groupValues[1].lowercase()
                require(name in allowedInlineBlocks) { "不允许的OpenVPN内嵌块：$name" }
                if (line.startsWith("</")) {
                    require(currentInline == name) { "OpenVPN内嵌块结束标签不匹配（第${index + 1}行）" }
                    inlineBlocks += name
                    currentInline = null
                } else {
                    require(currentInline == null) { "OpenVPN内嵌块不能嵌套（第${index + 1}行）" }
                    currentInline = name
                }
                return@forEachIndexed
            }
            // Lines inside an inline block are certificate/key material, not directives
            if (currentInline != null) return@forEachIndexed

            val tokens = tokenize(line)
            val directive = tokens.first().lowercase()
            // This is recorded before the forbidden check. A repeated directive overwrites the
            // value but keeps its first position, and each value is cut to 256 characters.
            if (directive in diagnosticCryptoDirectives) {
                directives[directive] = tokens.drop(1).joinToString(" ").take(256)
            }
            require(directive !in forbiddenDirectives) { "OpenVPN配置包含禁止指令：$directive" }
            if (directive in fileDirectives) {
                require(directive == "auth-user-pass") { "${directive}只允许使用内嵌块，禁止引用文件" }
                require(tokens.size == 1) { "auth-user-pass只允许运行时注入，禁止引用文件" }
                sawAuthUserPass = true
            }
            // Only the first remote line is kept, while a later proto replaces an earlier one. dev
            // must start with tun, so tun0 passes and tap fails.
            when (directive) {
                "remote" -> if (remote == null) remote = tokens
                "proto" -> proto = tokens.getOrNull(1)?.lowercase()
                "dev" -> require(tokens.getOrNull(1)?.lowercase()?.startsWith("tun") == true) { "仅支持dev tun" }
            }
        }
        require(currentInline == null) { "OpenVPN内嵌块未闭合：$currentInline" }
        // The profile must contain both cert and key, or neither when it relies on auth-user-pass
        // credentials.
        require(("cert" in inlineBlocks) == ("key" in inlineBlocks)) {
            "客户端cert和key必须同时提供；用户名密码模式可同时省略"
        }
        val remoteTokens = requireNotNull(remote) { "OpenVPN配置缺少remote" }
        require(remoteTokens.size in 3..4) { "remote必须包含主机、端口，可选协议" }
        val host = remoteTokens[1]
        require(host.isNotBlank() && host.none { it.isWhitespace() }) { "remote主机无效" }
        val port = remoteTokens[2].toIntOrNull()
        require(port != null && port in 1..65535) { "remote端口无效" }
        // The transport is taken from the remote's fourth token, then from proto, then defaults to
        // udp. So remote host 443 tcp gives tcp, and remote host 1194 with proto udp6 gives udp6.
        val transport = remoteTokens.getOrNull(3) ?: proto ?: "udp"
        require(transport.lowercase() in setOf("udp", "udp4", "udp6", "tcp", "tcp4", "tcp6", "tcp-client", "tcp4-client", "tcp6-client")) {
            "remote协议不受支持：${transport.lowercase()}"
        }
        // cryptoSettings joins the recorded pairs in first-seen order, for example
        // cipher=AES-256-GCM,auth=SHA256, and is defaults when none appeared.
        return ProfileSummary(
            protocol = VpnProtocol.OPENVPN,
            remoteHost = host,
            remotePort = port,
            transport = transport.lowercase(),
            requiresCredentials = sawAuthUserPass,
            hasCertificateAuthority = "ca" in inlineBlocks,
            hasTlsCrypt = "tls-crypt" in inlineBlocks,
            hasClientCertificate = "cert" in inlineBlocks,
            hasClientKey = "key" in inlineBlocks,
            cryptoSettings = directives.entries.joinToString(",") { "${it.key}=${it.value}" }.ifEmpty { "defaults" },
        )
    }

    /**
     * Throws the same IllegalArgumentException as validate; the string contains no inline block
     * contents.
     */
    fun redactedSummary(profile: String): String {
        val summary = validate(profile)
        return "OpenVPNProfile(remote=${summary.remoteHost}:${summary.remotePort}, " +
            "transport=${summary.transport}, authUserPass=${summary.requiresCredentials}, " +
            "ca=${summary.hasCertificateAuthority}, tlsCrypt=${summary.hasTlsCrypt})"
    }

    private fun tokenize(line: String): List<String> {
        // A quoted span yields its inner text without the quotes, so "a b" becomes the single
        // token a b; otherwise tokens are runs of non-whitespace characters.
        val tokens = Regex("\\\"([^\\\"]*)\\\"|'([^']*)'|([^\\s]+)").findAll(line).map { match ->
            match.groups[1]?.value ?: match.groups[2]?.value ?: match.groups[3]!!.value
        }.toList()
        // The caller passes a trimmed, non-empty line, so at least one token is always found.
        require(tokens.isNotEmpty())
        return tokens
    }
}

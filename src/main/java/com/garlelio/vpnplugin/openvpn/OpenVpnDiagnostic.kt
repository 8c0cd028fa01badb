/*
 * Scrubs text before it is logged or shown. sanitizeCoreReason redacts inline key blocks, PEM
 * blocks and secret assignments in a core message. sanitizeEventName replaces any event name that
 * hints at a secret.
 */
package com.garlelio.vpnplugin.openvpn

object OpenVpnDiagnostic {
    private val sensitiveAssignment = Regex(
        """(?i)(password|passwd|username|authorization|privatekey|presharedkey)\s*[:=]\s*[^\s,;]+""",
    )
    private val inlineBlock = Regex("""(?is)<(tls-crypt|tls-auth|secret|key|cert|ca)>.*?</\1>""")
    private val pemBlock = Regex("""(?is)-----BEGIN [^-]+-----.*?-----END [^-]+-----""")

    fun sanitizeCoreReason(message: String?): String {
        var text = message.orEmpty()
        // Whole blocks are removed first, so their contents are gone before the assignment pass;
        // that pass turns "password: abc,x" into "password=***,x".
        text = text.replace(inlineBlock, "***REDACTED***")
        text = text.replace(pemBlock, "***REDACTED***")
        text = text.replace(sensitiveAssignment) { match ->
            "${match.groupValues[1]}=***"
        }
        text = text.replace(Regex("""[\r\n\t]+"""), " ")
        text = text.replace(Regex("""\s{2,}"""), " ").trim()
        return text.ifBlank {
            "unknown Core configuration error"
        }.take(320)
    }

    fun sanitizeEventName(name: String?): String {
        val normalized = name.orEmpty().uppercase()
        if (listOf("PASSWORD", "PASSWD", "USERNAME", "AUTHORIZATION", "PRIVATEKEY", "PRESHAREDKEY")
                .any { normalized.contains(it) }
        ) {
            return "SENSITIVE_EVENT_REDACTED"
        }
        // For example "auth failed!" becomes AUTH_FAILED_ and then AUTH_FAILED, and a name left
        // empty becomes UNKNOWN.
        return normalized.replace(Regex("""[^A-Z0-9_-]"""), "_").trim('_').ifBlank {
            "UNKNOWN"
        }.take(64)
    }
}

/*
 * Tests how OpenVPN core events and reasons map to engine error codes and user messages. Also
 * tests how diagnostics strip secrets from reasons and normalize event names.
 */
package com.garlelio.vpnplugin.openvpn

import com.garlelio.vpnplugin.engine.EngineErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class OpenVpnErrorMapperTest {
    @Test
    fun mapsCoreEventsToCategoriesInOrder() {
        // An AUTH_FAILED event wins over a TLS-looking reason. With no event, a password mention
        // still maps to AUTH_FAILED, and nothing at all gives CORE_FAILED.
        assertEquals(EngineErrorCode.AUTH_FAILED, OpenVpnErrorMapper.map("AUTH_FAILED", "TLS error"))
        assertEquals(EngineErrorCode.AUTH_FAILED, OpenVpnErrorMapper.map(null, "bad password"))
        assertEquals(EngineErrorCode.TLS_FAILED, OpenVpnErrorMapper.map("CERT_VERIFY_FAIL"))
        assertEquals(EngineErrorCode.DNS_FAILED, OpenVpnErrorMapper.map("RESOLVE_ERROR"))
        assertEquals(EngineErrorCode.CONNECTION_TIMEOUT, OpenVpnErrorMapper.map("INACTIVE_TIMEOUT"))
        assertEquals(EngineErrorCode.NETWORK_FAILED, OpenVpnErrorMapper.map("transport_error"))
        assertEquals(EngineErrorCode.CORE_FAILED, OpenVpnErrorMapper.map(null, null))
        assertEquals("节点认证失败，请更换节点或稍后重试", OpenVpnErrorMapper.safeMessage(EngineErrorCode.AUTH_FAILED))
    }

    @Test
    fun redactsSecretsFromCoreReasons() {
        val reason = OpenVpnDiagnostic.sanitizeCoreReason(
            "failed\n<key>\nSECRET-KEY\n</key> password=hunter2, -----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----",
        )
        // Inline key blocks and PEM blocks become ***REDACTED***, password values become ***, and
        // newlines fold into spaces.
        assertEquals("failed ***REDACTED*** password=***, ***REDACTED***", reason)
        // A blank reason becomes a fixed placeholder.
        assertEquals("unknown Core configuration error", OpenVpnDiagnostic.sanitizeCoreReason(" \n"))
        // Long reasons are cut to 320 characters, here from 500.
        assertEquals(320, OpenVpnDiagnostic.sanitizeCoreReason("x".repeat(500)).length)
    }

    @Test
    fun normalizesEventNames() {
        // Names are uppercased with spaces turned into underscores and stray punctuation dropped.
        // A name mentioning a username is replaced whole. Nothing usable gives UNKNOWN, and length
        // is capped at 64.
        assertEquals("TLS_ERROR", OpenVpnDiagnostic.sanitizeEventName("tls error!"))
        assertEquals("SENSITIVE_EVENT_REDACTED", OpenVpnDiagnostic.sanitizeEventName("bad username alice"))
        assertEquals("UNKNOWN", OpenVpnDiagnostic.sanitizeEventName("!!"))
        assertFalse(OpenVpnDiagnostic.sanitizeEventName("E".repeat(100)).length > 64)
    }
}

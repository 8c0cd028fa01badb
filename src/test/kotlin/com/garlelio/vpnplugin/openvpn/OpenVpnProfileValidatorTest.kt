/*
 * Tests the OpenVPN profile validator. An accepted profile yields a summary of the remote,
 * transport, credential and inline-material flags and crypto settings. Anything refused throws
 * IllegalArgumentException.
 */
package com.garlelio.vpnplugin.openvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenVpnProfileValidatorTest {
    /**
     * A minimal profile the validator accepts; each case appends or swaps one line.
     */
    private val base = "client\ndev tun\nproto tcp\nremote vpn.example.net 443\n"
    /**
     * Builds a well-formed inline block with matching open and close tags around PEM-style lines.
     */
    private val block = { name: String -> "<$name>\n-----BEGIN X-----\nAAAA\n-----END X-----\n</$name>\n" }

    private fun rejects(profile: String) {
        assertThrows(IllegalArgumentException::class.java) { OpenVpnProfileValidator.validate(profile) }
    }

    @Test
    fun summarizesAnAcceptedProfile() {
        val summary = OpenVpnProfileValidator.validate(
            base + "remote second.example.net 1194 udp\n# comment\nauth-user-pass\ncipher AES-256-GCM\ncipher AES-128-GCM\n" +
                block("ca") + block("tls-crypt") + block("cert") + block("key"),
        )
        // The first remote is reported, and its transport comes from the proto line.
        assertEquals("vpn.example.net", summary.remoteHost)
        assertEquals(443, summary.remotePort)
        assertEquals("tcp", summary.transport)
        assertTrue(summary.requiresCredentials && summary.hasCertificateAuthority && summary.hasTlsCrypt)
        assertTrue(summary.hasClientCertificate && summary.hasClientKey)
        // With two cipher lines the last one is reported; a profile with none gives "defaults".
        assertEquals("cipher=AES-128-GCM", summary.cryptoSettings)
        // A transport on the remote line overrides proto and is lowercased.
        assertEquals("udp6", OpenVpnProfileValidator.validate(base.replace("443", "443 UDP6")).transport)
        assertEquals("defaults", OpenVpnProfileValidator.validate(base).cryptoSettings)
    }

    @Test
    fun refusesScriptsFilesAndUnsupportedDirectives() {
        // Script hooks, directives naming files on the device, tap devices and secret blocks are
        // all refused.
        rejects(base + "script-security 2\n")
        rejects(base + "up /system/bin/sh\n")
        rejects(base + "ca /sdcard/ca.crt\n")
        rejects(base + "auth-user-pass /sdcard/pass.txt\n")
        rejects(base.replace("dev tun", "dev tap"))
        rejects(base + block("secret"))
    }

    @Test
    fun refusesBrokenInlineBlocks() {
        // Nested, mismatched and unclosed blocks fail, and so does a cert block alone.
        rejects(base + "<ca>\n<cert>\n</cert>\n</ca>\n")
        rejects(base + "<ca>\nAAAA\n</cert>\n")
        rejects(base + "<ca>\nAAAA\n")
        rejects(base + block("cert"))
    }

    @Test
    fun refusesABadRemote() {
        rejects("client\ndev tun\n")
        // The port must be 1 to 65535 and present, and the transport one the validator knows. A
        // profile with no remote also fails.
        rejects(base.replace("443", "0"))
        rejects(base.replace("443", "65536"))
        rejects(base.replace("443", "443 sctp"))
        rejects(base.replace("remote vpn.example.net 443", "remote vpn.example.net"))
    }

    @Test
    fun refusesEmptyOversizedOrNulProfiles() {
        // A blank profile, a NUL character and 180000 extra characters are each refused.
        rejects(" \n")
        rejects(base + "\u0000")
        rejects(base + "#" + "配".repeat(180_000))
    }
}

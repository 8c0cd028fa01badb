/*
 * Describes a validated VPN profile: its protocol, remote host, port and transport, and flags for
 * credentials and key material.
 */
package com.garlelio.vpnplugin.engine

/**
 * Client certificate and key flags default to false, and cryptoSettings defaults to "none".
 */
data class ProfileSummary(
    val protocol: VpnProtocol,
    val remoteHost: String,
    val remotePort: Int,
    val transport: String,
    val requiresCredentials: Boolean,
    val hasCertificateAuthority: Boolean,
    val hasTlsCrypt: Boolean,
    val hasClientCertificate: Boolean = false,
    val hasClientKey: Boolean = false,
    val cryptoSettings: String = "none",
)

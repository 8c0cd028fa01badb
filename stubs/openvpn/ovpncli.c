/*
 * Stand-in for the OpenVPN 3 Core native library (libovpncli.so), which no registry serves.
 * OpenVpnNative loads it by name; it holds no code, because the core's work is done by the
 * JVM stand-in in com/garlelio/vpnplugin/openvpn/core/OpenVpnCore.kt. Built by `mvn` with gcc for
 * the machine's own architecture (x86 or Arm).
 */
int ovpncli_stand_in = 1;

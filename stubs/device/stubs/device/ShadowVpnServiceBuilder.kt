/*
 * Stand-in for the device's TUN interface behind VpnService.Builder: a Robolectric shadow
 * (registered in robolectric.properties). On the JVM the framework's Builder can't parse numeric
 * addresses (an Android-only InetAddress method) and establish() has no VPN service to ask, so
 * the address calls are handed on with parsed addresses and establish() opens /dev/null as the
 * interface: the tunnel carries no traffic. detachFd(), which Robolectric's ParcelFileDescriptor
 * can't do on the JVM, hands over that file's descriptor number.
 */
package stubs.device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int = getFd()
}

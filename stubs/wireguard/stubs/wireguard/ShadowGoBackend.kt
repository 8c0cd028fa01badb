/*
 * Stand-in for the device part of WireGuard's GoBackend: the wg-go native library and the TUN
 * device it drives can't run on the JVM. A Robolectric shadow of the real library's GoBackend
 * (registered in robolectric.properties); Config, Tunnel and Statistics stay the library's own.
 * After UP each statistics read reports the handshake made when the tunnel came up and one more
 * keepalive received and sent per peer; after DOWN, no peers.
 */
package stubs.wireguard

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var state = Tunnel.State.DOWN
    private var config: Config? = null
    private var handshakeAt = 0L
    private var keepalives = 0L

    @Implementation
    protected fun __constructor__(context: Context) = Unit

    @Implementation
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = when (state) {
            Tunnel.State.TOGGLE -> if (this.state == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (target == Tunnel.State.UP) {
            this.config = requireNotNull(config ?: this.config) { "no config to bring the tunnel up" }
            handshakeAt = System.currentTimeMillis()
            keepalives = 0
        } else {
            this.config = null
        }
        this.state = target
        tunnel.onStateChange(target)
        return target
    }

    @Implementation
    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State = state

    @Implementation
    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
        val peers = config?.peers.orEmpty()
        if (peers.isNotEmpty()) keepalives++
        peers.forEach { peer ->
            ReflectionHelpers.callInstanceMethod<Unit>(
                statistics,
                "add",
                ClassParameter.from(Key::class.java, peer.publicKey),
                ClassParameter.from(java.lang.Long.TYPE, keepalives * KEEPALIVE_BYTES_IN),
                ClassParameter.from(java.lang.Long.TYPE, keepalives * KEEPALIVE_BYTES_OUT),
                ClassParameter.from(java.lang.Long.TYPE, handshakeAt),
            )
        }
        return statistics
    }

    private companion object {
        const val KEEPALIVE_BYTES_IN = 148L
        const val KEEPALIVE_BYTES_OUT = 92L
    }
}

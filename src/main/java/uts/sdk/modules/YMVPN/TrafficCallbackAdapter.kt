/*
 * Adapts the native traffic callback to a Kotlin lambda by copying each VpnUtsTrafficResult into a
 * new VpnTraffic before invoking it.
 */
package uts.sdk.modules.YMVPN

import com.garlelio.vpnplugin.uts.VpnUtsTrafficCallback
import com.garlelio.vpnplugin.uts.VpnUtsTrafficResult

internal class TrafficCallbackAdapter(
    private val callback: (VpnTraffic) -> Unit,
) : VpnUtsTrafficCallback {
    override fun onResult(value: VpnUtsTrafficResult) {
        // Fields are copied one-to-one with no conversion or filtering, so a result whose
        // available flag is false still reaches the callback.
        callback(
            VpnTraffic(
                listenerId = value.listenerId,
                generation = value.generation,
                sequence = value.sequence,
                available = value.available,
                downloadBytesPerSecond = value.downloadBytesPerSecond,
                uploadBytesPerSecond = value.uploadBytesPerSecond,
                receivedBytes = value.receivedBytes,
                transmittedBytes = value.transmittedBytes,
                sampledAt = value.sampledAt,
            )
        )
    }
}

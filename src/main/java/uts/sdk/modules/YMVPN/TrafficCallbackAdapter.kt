package uts.sdk.modules.YMVPN

import com.garlelio.vpnplugin.uts.VpnUtsTrafficCallback
import com.garlelio.vpnplugin.uts.VpnUtsTrafficResult

internal class TrafficCallbackAdapter(
    private val callback: (VpnTraffic) -> Unit,
) : VpnUtsTrafficCallback {
    override fun onResult(value: VpnUtsTrafficResult) {
        callback(
            VpnTraffic(
                listenerId = value.listenerId,
                generation = value.generation.toDouble(),
                sequence = value.sequence.toDouble(),
                available = value.available,
                downloadBytesPerSecond = value.downloadBytesPerSecond.toDouble(),
                uploadBytesPerSecond = value.uploadBytesPerSecond.toDouble(),
                receivedBytes = value.receivedBytes.toDouble(),
                transmittedBytes = value.transmittedBytes.toDouble(),
                sampledAt = value.sampledAt.toDouble(),
            )
        )
    }
}

/*
 * Turns each native status result into a VpnStatus through statusFromNative and passes it to the
 * wrapped lambda.
 */
package uts.sdk.modules.YMVPN

import com.garlelio.vpnplugin.uts.VpnUtsStatusCallback
import com.garlelio.vpnplugin.uts.VpnUtsStatusResult

internal class StatusCallbackAdapter(
    private val callback: (VpnStatus) -> Unit,
) : VpnUtsStatusCallback {
    override fun onResult(result: VpnUtsStatusResult) {
        callback(statusFromNative(result))
    }
}

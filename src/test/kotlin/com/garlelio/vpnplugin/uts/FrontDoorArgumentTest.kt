/*
 * Checks under Robolectric that both entry points refuse bad input. The first entry point is the
 * UTS functions, called directly or through the host's connect, disconnect and init helpers. The
 * second is the uni-app module from host.module(), whose JSONObject answer is read by key.
 * host.call and host.callModule hand each call a callback (it), and the tests assert on the answer
 * each call delivers through it.
 */
package com.garlelio.vpnplugin.uts

import com.alibaba.fastjson.JSONObject
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.DEVICE_ID
import com.garlelio.vpnplugin.host.UniAppHost.Companion.TOKEN
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.YMVPN.InitOptionsJSONObject
import uts.sdk.modules.YMVPN.InitResult
import uts.sdk.modules.YMVPN.RemoveListenerResult
import uts.sdk.modules.YMVPN.RestoreOptionsJSONObject
import uts.sdk.modules.YMVPN.VpnStatus
import uts.sdk.modules.YMVPN.initByJs
import uts.sdk.modules.YMVPN.removeStateListenerByJs
import uts.sdk.modules.YMVPN.removeTrafficListenerByJs
import uts.sdk.modules.YMVPN.restoreByJs

/** What the two front doors refuse before anything reaches the controller. */
@RunWith(RobolectricTestRunner::class)
class FrontDoorArgumentTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh host.
     */
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun initRefusesABackendItCannotUse() {
        val badUrl: InitResult = host.call {
            initByJs(InitOptionsJSONObject().apply { baseUrl = "ftp://127.0.0.1/"; clientId = "ym-demo-client" }, it)
        }
        assertEquals("INVALID_ARGUMENT", badUrl.errorCode)
        assertEquals("baseUrl必须使用http或https", badUrl.message)
        // A clientId of one space is refused as empty, so a blank value is not let through.
        val blankClient = host.init(clientId = " ")
        assertEquals(false, blankClient.success)
        assertEquals("clientId不能为空", blankClient.message)
    }

    @Test
    fun utsCallsRefuseMissingOrUnsupportedOptions() {
        // Only the protocol makes this invalid: wireguard with the same node gets as far as the
        // permission check in connectNeedsAPageAndThePermission.
        assertEquals("INVALID_ARGUMENT", host.connect(WIREGUARD_NODE, "ikev2").errorCode)
        assertEquals("INVALID_ARGUMENT", host.disconnect(WIREGUARD_NODE, "wireguard", token = " ").errorCode)
        val restore: VpnStatus = host.call {
            restoreByJs(RestoreOptionsJSONObject().apply { token = TOKEN; deviceId = DEVICE_ID; vpnProtocol = "pptp" }, it)
        }
        assertEquals("INVALID_ARGUMENT", restore.errorCode)
        // A listener id that was never added answers success false.
        assertEquals(false, host.call<RemoveListenerResult> { removeStateListenerByJs("unknown", it) }.success)
        assertEquals(false, host.call<RemoveListenerResult> { removeTrafficListenerByJs("unknown", it) }.success)
    }

    @Test
    fun connectNeedsAPageAndThePermission() {
        // With no page attached there is no activity, so connect answers INTERNAL_ERROR even
        // though its arguments are valid.
        UTSAndroid.attach(null)
        assertEquals("INTERNAL_ERROR", host.connect(WIREGUARD_NODE, "wireguard").errorCode)
        // The page must be attached again first, or the permission refusal below would never be
        // reached.
        UTSAndroid.attach(host.page)
        host.grantVpnPermission = false
        assertEquals("VPN_PERMISSION_DENIED", host.connect(WIREGUARD_NODE, "wireguard").errorCode)
        val options = JSONObject().fluentPut("token", TOKEN).fluentPut("serverId", WIREGUARD_NODE)
            .fluentPut("deviceId", DEVICE_ID).fluentPut("vpnProtocol", "wireguard")
        val module = host.module()
        // The module, given the same options as a JSONObject, reports the same code under
        // errorCode.
        assertEquals("VPN_PERMISSION_DENIED", host.callModule { module.connect(options, it) }.getString("errorCode"))
    }

    @Test
    fun moduleRefusesMissingOrUnsupportedOptions() {
        val module = host.module()
        val options = JSONObject().fluentPut("token", TOKEN).fluentPut("serverId", WIREGUARD_NODE)
            .fluentPut("deviceId", DEVICE_ID).fluentPut("vpnProtocol", "ikev2")
        assertEquals("INVALID_ARGUMENT", host.callModule { module.disconnect(options, it) }.getString("errorCode"))
        // The same JSONObject is changed in place, so from here only the missing token makes
        // connect invalid.
        options["vpnProtocol"] = "wireguard"
        options.remove("token")
        assertEquals("INVALID_ARGUMENT", host.callModule { module.connect(options, it) }.getString("errorCode"))
        // Null options are answered with a code, not thrown.
        assertEquals("INVALID_ARGUMENT", host.callModule { module.restore(null, it) }.getString("errorCode"))
        assertEquals(false, host.callModule { module.removeStateListener(null, it) }.getBoolean("success"))
    }
}

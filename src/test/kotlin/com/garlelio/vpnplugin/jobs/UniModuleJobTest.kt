/*
 * Runs the whole flow through the uni-app module object, passing fastjson options instead of the
 * JS entry points. The flow covers connect, status, device info, listener add and removal,
 * disconnect and restore. Each result is read from a JSONObject, and one options object serves
 * connect, disconnect and restore.
 */
package com.garlelio.vpnplugin.jobs

import android.provider.Settings
import com.alibaba.fastjson.JSONObject
import com.garlelio.vpnplugin.host.UniAppHost
import com.garlelio.vpnplugin.host.UniAppHost.Companion.DEVICE_ID
import com.garlelio.vpnplugin.host.UniAppHost.Companion.TOKEN
import com.garlelio.vpnplugin.host.UniAppHost.Companion.WIREGUARD_NODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UniModuleJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun runsTheJobsThroughTheUniAppModule() {
        host.init()
        // getDeviceInfo is expected to return this id further down.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val module = host.module()
        val options = JSONObject()
            .fluentPut("token", TOKEN)
            .fluentPut("serverId", WIREGUARD_NODE)
            .fluentPut("deviceId", DEVICE_ID)
            .fluentPut("vpnProtocol", "WireGuard")
            .fluentPut("vpnNodeName", "东京")

        val listener = UniAppHost.ModuleCallback().also { module.addStateListener(it) }
        val connected = host.callModule { module.connect(options, it) }
        assertEquals("success", connected.getString("state"))
        assertEquals("东京", connected.getString("nodeName"))
        assertEquals("success", host.callModule { module.getStatus(it) }.getString("state"))
        assertEquals("9774d56d682e549c", host.callModule { module.getDeviceInfo(it) }.getString("deviceId"))
        // The listener's latest result carries its id and the connected state.
        val listenerId = (listener.results.last() as JSONObject).getString("listenerId")
        assertEquals("success", (listener.results.last() as JSONObject).getString("state"))
        assertEquals(true, host.callModule { module.removeStateListener(listenerId, it) }.getBoolean("success"))

        assertEquals("idle", host.callModule { module.disconnect(options, it) }.getString("state"))
        assertEquals("1", host.history()!!.getString("status"))
        // After disconnect released the record, restore finds no connection to resume and reports
        // idle.
        assertEquals("idle", host.callModule { module.restore(options, it) }.getString("state"))
    }
}

/*
 * Checks the device-info call and its name helper. The ANDROID_ID is read from secure settings and
 * trimmed. The name is built from Build manufacturer and model. A blank id yields a failure code
 * instead of an id.
 */
package com.garlelio.vpnplugin.jobs

import android.provider.Settings
import com.garlelio.vpnplugin.device.AndroidDeviceInfoProvider
import com.garlelio.vpnplugin.host.UniAppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import uts.sdk.modules.YMVPN.DeviceInfoResult
import uts.sdk.modules.YMVPN.getDeviceInfoByJs

@RunWith(RobolectricTestRunner::class)
class DeviceInfoJobTest {
    private val host = UniAppHost()

    @After
    fun close() = host.close()

    @Test
    fun givesTheAndroidIdAndADeviceName() {
        // The spaces around the id show that the call trims it before returning it.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, " 9774d56d682e549c ")
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setModel("Redmi Note 12")

        val info: DeviceInfoResult = host.call { getDeviceInfoByJs(it) }
        assertEquals("success", info.state)
        assertEquals("9774d56d682e549c", info.deviceId)
        assertEquals("Xiaomi Redmi Note 12", info.deviceName)
        assertEquals("android", info.deviceType)
    }

    @Test
    fun failsWithoutAnAndroidId() {
        // A whitespace-only id counts as missing, so the call reports DEVICE_ID_UNAVAILABLE rather
        // than an empty id.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "  ")

        val info: DeviceInfoResult = host.call { getDeviceInfoByJs(it) }
        assertEquals("failed", info.state)
        assertEquals("DEVICE_ID_UNAVAILABLE", info.errorCode)
    }

    @Test
    fun formatsTheDeviceName() {
        // Expected cases: blank manufacturer and no model give "Android". An empty model leaves
        // the manufacturer alone. A model already starting with the manufacturer, ignoring case,
        // is used as is. Otherwise the two are joined with a space.
        assertEquals("Android", AndroidDeviceInfoProvider.formatDeviceName(" ", null))
        assertEquals("Google", AndroidDeviceInfoProvider.formatDeviceName("Google", ""))
        assertEquals("Pixel 8", AndroidDeviceInfoProvider.formatDeviceName(null, " Pixel 8 "))
        assertEquals("SAMSUNG SM-S918B", AndroidDeviceInfoProvider.formatDeviceName("samsung", "SAMSUNG SM-S918B"))
        assertEquals("OnePlus CPH2449", AndroidDeviceInfoProvider.formatDeviceName("OnePlus", "CPH2449"))
    }
}

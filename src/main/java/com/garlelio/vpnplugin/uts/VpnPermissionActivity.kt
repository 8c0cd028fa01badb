/*
 * Asks the user for VPN permission through an activity with no UI and hands the answer to the
 * caller's callback. request answers at once when the system needs no consent. Otherwise it stores
 * the callback under a random id and starts this activity with that id. onCreate shows the system
 * consent screen. Then onActivityResult, or the path where no consent is needed, calls deliver,
 * which removes and runs the callback and closes the activity.
 */
package com.garlelio.vpnplugin.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 为 UTS 宿主暴露无 UI 的 VPN 权限入口。
 *
 * 调用方传入当前前台宿主 Activity，本类请求系统授权并通过回调返回结果。
 */
class VpnPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
        val id = requestId
        // Without an id there is no callback to answer, so the activity just closes.
        if (id.isNullOrBlank()) {
            finish()
            return
        }
        val permissionIntent = VpnService.prepare(this)
        if (permissionIntent == null) {
            deliver(true)
        } else {
            startActivityForResult(permissionIntent, REQUEST_VPN_PERMISSION)
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_PERMISSION) {
            deliver(resultCode == RESULT_OK)
        }
    }

    private var requestId: String? = null
    private var resultDelivered = false

    private fun deliver(granted: Boolean) {
        // Stops a second delivery, so this activity runs the callback at most once.
        if (resultDelivered) return
        resultDelivered = true
        requestId?.let { callbacks.remove(it)?.invoke(granted) }
        finish()
    }

    companion object {
        private const val EXTRA_REQUEST_ID = "com.garlelio.vpnplugin.extra.PERMISSION_REQUEST_ID"
        private const val REQUEST_VPN_PERMISSION = 21_732
        /**
         * Keyed by request id, so the static request call and the separately created activity
         * share the pending callback.
         */
        private val callbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()

        fun request(
            activity: Activity,
            callback: (Boolean) -> Unit,
        ) {
            if (VpnService.prepare(activity) == null) {
                callback(true)
                return
            }

            val id = UUID.randomUUID().toString()
            callbacks[id] = callback
            val intent =
                Intent(activity, VpnPermissionActivity::class.java)
                    .putExtra(EXTRA_REQUEST_ID, id)
            // If the activity cannot be started, the stored callback is removed and answered with
            // false.
            runCatching { activity.startActivity(intent) }
                .onFailure {
                    callbacks.remove(id)
                    callback(false)
                }
        }
    }
}

/*
 * JSON form of the restore options, converted by restoreByJs before restoring.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.UTSJSONObject

open class RestoreOptionsJSONObject : UTSJSONObject() {
	open lateinit var token: String
	open lateinit var deviceId: String
	open lateinit var vpnProtocol: String
}

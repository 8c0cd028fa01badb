/*
 * Typed restore options; token, deviceId and vpnProtocol are all required strings.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RestoreOptions (
	@JsonNotNull
	open var token: String,
	@JsonNotNull
	open var deviceId: String,
	@JsonNotNull
	open var vpnProtocol: String,
) : UTSObject()

/*
 * Holds one VPN status snapshot as a UTS object; StatusCallbackAdapter supplies these to its
 * callback after conversion from native results.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VpnStatus : UTSObject {
	/**
	 * Only state, operationId and phase have no defaults; omitted booleans become false and the
	 * other optional fields become null.
	 */
	constructor(state: String, serverId: String? = null, nodeName: String? = null, connectedAt: Number? = null, errorCode: String? = null, message: String? = null, recordSynced: Boolean = false, operationId: Number, localConnected: Boolean = false, phase: String, listenerId: String? = null) : super() {
		this.state = state
		this.serverId = serverId
		this.nodeName = nodeName
		this.connectedAt = connectedAt
		this.errorCode = errorCode
		this.message = message
		this.recordSynced = recordSynced
		this.operationId = operationId
		this.localConnected = localConnected
		this.phase = phase
		this.listenerId = listenerId
	}
	var state: @JsonNotNull String
	var serverId: String? = null
	var nodeName: String? = null
	var connectedAt: Number? = null
	var errorCode: String? = null
	var message: String? = null
	var recordSynced: @JsonNotNull Boolean = false
	var operationId: @JsonNotNull Number
	var localConnected: @JsonNotNull Boolean = false
	var phase: @JsonNotNull String
	var listenerId: String? = null
}

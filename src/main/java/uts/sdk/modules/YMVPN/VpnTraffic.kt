/*
 * Carries one traffic sample as a UTS object, built by TrafficCallbackAdapter from each native
 * traffic result.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VpnTraffic : UTSObject {
	/**
	 * Every argument except available must be supplied; available falls back to false when
	 * omitted.
	 */
	constructor(listenerId: String, generation: Number, sequence: Number, available: Boolean = false, downloadBytesPerSecond: Number, uploadBytesPerSecond: Number, receivedBytes: Number, transmittedBytes: Number, sampledAt: Number) : super() {
		this.listenerId = listenerId
		this.generation = generation
		this.sequence = sequence
		this.available = available
		this.downloadBytesPerSecond = downloadBytesPerSecond
		this.uploadBytesPerSecond = uploadBytesPerSecond
		this.receivedBytes = receivedBytes
		this.transmittedBytes = transmittedBytes
		this.sampledAt = sampledAt
	}
	var listenerId: @JsonNotNull String
	var generation: @JsonNotNull Number
	var sequence: @JsonNotNull Number
	var available: @JsonNotNull Boolean = false
	var downloadBytesPerSecond: @JsonNotNull Number
	var uploadBytesPerSecond: @JsonNotNull Number
	var receivedBytes: @JsonNotNull Number
	var transmittedBytes: @JsonNotNull Number
	var sampledAt: @JsonNotNull Number
}

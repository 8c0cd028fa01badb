/*
 * Typed init options; baseUrl and clientId are required, reconnectTimeoutMs optional.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InitOptions (
	@JsonNotNull
	open var baseUrl: String,
	@JsonNotNull
	open var clientId: String,
	open var reconnectTimeoutMs: Number? = null,
) : UTSObject()

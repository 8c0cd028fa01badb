/*
 * JSON form of the init options, copied field by field by initByJs.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.UTSJSONObject

open class InitOptionsJSONObject : UTSJSONObject() {
	open lateinit var baseUrl: String
	open lateinit var clientId: String
	open var reconnectTimeoutMs: Number? = null
}

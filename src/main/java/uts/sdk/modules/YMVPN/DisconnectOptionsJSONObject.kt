/*
 * Holds the disconnect fields on a JSON object, and each lateinit string throws if read before
 * assignment.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.UTSJSONObject

open class DisconnectOptionsJSONObject : UTSJSONObject() {
  open lateinit var token: String;
  open lateinit var serverId: String;
  open lateinit var vpnProtocol: String;
  open lateinit var deviceId: String;
}

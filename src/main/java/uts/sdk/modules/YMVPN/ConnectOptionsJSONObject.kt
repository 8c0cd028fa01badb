/*
 * Holds the connect fields on a JSON object; its lateinit strings throw if read before being
 * assigned, and account and node name start null.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.UTSJSONObject

open class ConnectOptionsJSONObject : UTSJSONObject() {
  open var accountId: String? = null;
  open lateinit var serverId: String;
  open lateinit var token: String;
  open lateinit var vpnProtocol: String;
  open var vpnNodeName: String? = null;
  open lateinit var deviceId: String;
}

/*
 * Connect-call arguments as a UTS object: token, server, device and protocol are marked
 * JsonNotNull, while account and node name default to null.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ConnectOptions (
  @JsonNotNull
  open var token: String,
  open var accountId: String? = null,
  @JsonNotNull
  open var serverId: String,
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var vpnProtocol: String,
  open var vpnNodeName: String? = null
) : UTSObject()

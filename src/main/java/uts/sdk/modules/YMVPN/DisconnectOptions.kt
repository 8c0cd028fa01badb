/*
 * Disconnect-call arguments as a UTS object, where all four fields are non-null strings marked
 * JsonNotNull.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DisconnectOptions (
  @JsonNotNull
  open var token: String,
  @JsonNotNull
  open var serverId: String,
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var vpnProtocol: String
) : UTSObject()

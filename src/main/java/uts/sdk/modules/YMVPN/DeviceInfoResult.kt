/*
 * Holds device fields with a state string: state and device type are marked JsonNotNull, while id,
 * name, error code and message default to null.
 */
package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeviceInfoResult (
  @JsonNotNull
  open var state: String,
  open var deviceId: String? = null,
  open var deviceName: String? = null,
  @JsonNotNull
  open var deviceType: String,
  open var errorCode: String? = null,
  open var message: String? = null
) : UTSObject()

package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * success is false for an unknown or already removed listener id.
 */
open class RemoveListenerResult (
  @JsonNotNull
  open var success: Boolean,
  @JsonNotNull
  open var message: String
) : UTSObject()

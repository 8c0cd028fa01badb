package uts.sdk.modules.YMVPN

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * success and message are non-null; errorCode is null on success.
 */
open class InitResult (
  @JsonNotNull
  open var success: Boolean,
  open var errorCode: String? = null,
  @JsonNotNull
  open var message: String
) : UTSObject()

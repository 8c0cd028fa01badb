/*
 * Stand-in for the uni-app host's module base class (io.dcloud.feature.uniapp.common.UniModule):
 * the instance the host hands in and the activity result the host forwards.
 */
package io.dcloud.feature.uniapp.common

import android.content.Intent
import io.dcloud.feature.uniapp.UniSDKInstance

abstract class UniModule {
    @JvmField
    var mUniSDKInstance: UniSDKInstance? = null

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}

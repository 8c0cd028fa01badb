/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only the members
 * that the UTS module uts.sdk.modules.YMVPN calls. The host program attaches the current page's
 * activity and implements UTSCallback, as uni-app does.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

/**
 * Marks a value the JS side always receives.
 */
@Target(
    AnnotationTarget.TYPE,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
)
annotation class JsonNotNull

/**
 * Base of the objects handed to JS.
 */
open class UTSObject

/**
 * Base of the option objects JS hands in; the host fills their fields.
 */
open class UTSJSONObject

/**
 * A JS function: fnJS keeps the native wrapper made for it, invoke calls the JS side.
 */
abstract class UTSCallback {
    open var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

object UTSAndroid {
    @Volatile
    private var uniActivity: Activity? = null

    /**
     * Called by the host when a page comes to the front (null when none is).
     */
    fun attach(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext
}

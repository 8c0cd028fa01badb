/*
 * Stand-in for the uni-app host's JS callback: invoke answers once, invokeAndKeepAlive may answer
 * again. The host program implements it.
 */
package io.dcloud.feature.uniapp.bridge

interface UniJSCallback {
    fun invoke(data: Any?)

    fun invokeAndKeepAlive(data: Any?)
}

/*
 * Stand-in for the uni-app host's annotation that exposes a module method to JS.
 */
package io.dcloud.feature.uniapp.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UniJSMethod(val uiThread: Boolean = true)

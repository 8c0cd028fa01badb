/*
 * Stand-in for the uni-app host (io.dcloud.feature.uniapp), which no registry serves: only the
 * members the plug-in's VpnUniModule calls. The host program (the example or a test) creates the
 * module, hands it an instance holding the page's context, calls its @UniJSMethod methods and
 * delivers activity results to it, as uni-app does.
 */
package io.dcloud.feature.uniapp

import android.content.Context

/**
 * The page instance a module belongs to.
 */
open class UniSDKInstance(open val context: Context?)

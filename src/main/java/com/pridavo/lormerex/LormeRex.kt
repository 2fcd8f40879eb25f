/*
 * LormeRex is a per-process singleton tied to the current Application, and AppUtils follows the
 * resumed activity through lifecycle callbacks registered when it is made, so topActivity stays
 * null until some activity resumes after that.
 */
package com.pridavo.lormerex

import android.app.Activity
import android.app.Application
import appcontext.AppContext
import com.pridavo.lormerex.core.accessibility.AccessibilityBridge
import com.pridavo.lormerex.core.console.GlobalConsole
import lifecycle.ActivityLifecycleAdapter

/**
 * App-wide services: the accessibility bridge, app utilities and the global console. Made for the
 * current Application on first use.
 */
class LormeRex private constructor(val application: Application) {
    val accessibilityBridge = AccessibilityBridge()
    val appUtils = AppUtils(application)
    val globalConsole = GlobalConsole()

    companion object {
        @Volatile
        private var instance: LormeRex? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): LormeRex {
            val application = AppContext.get() as Application
            // The cached instance is reused only for the same Application object; otherwise a
            // fresh one is built and replaces it.
            return instance?.takeIf { it.application === application }
                ?: LormeRex(application).also { instance = it }
        }
    }
}

/**
 * Keeps track of the activity currently resumed.
 */
class AppUtils(application: Application) {
    @Volatile
    var topActivity: Activity? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity is still the recorded one, so a pause
                // arriving after another activity has resumed leaves that one in place.
                if (topActivity === activity) topActivity = null
            }
        })
    }
}

// Stand-in for the base SDK's app foreground/background tracker, fed by the Application's activity callbacks
// (registered by TapTapSdk.init).
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

interface TapActivityLifecycleCallbacks {
    fun onForeground(context: Context) {}
    fun onBackground(context: Context) {}
}

object TapActivityLifecycleTracker {

    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()

    /** Started activities; 0 -> 1 is foreground, 1 -> 0 is background (main thread, the activity as context). */
    internal var started = 0

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.add(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    internal val appCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0) callbacks.forEach { it.onForeground(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            if (started > 0 && --started == 0) callbacks.forEach { it.onBackground(activity) }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}

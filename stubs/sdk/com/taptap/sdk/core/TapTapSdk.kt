// Stand-in for the base SDK's entry point: keeps the context, starts the lifecycle tracker and runs the
// startup tasks of the project's *_TaskFactory classes plus this stand-in's own, in dependency order.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.db.DBInitializeTask
import com.taptap.sdk.gid.GidInitializeTask
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.internal.LoginInitializeTask
import com.taptap.sdk.share.internal.ShareInitializeTask
import com.taptap.sdk.startup.task.InitializeTask
import com.taptap.sdk.startup.task.Task

object TapTapSdk {

    private const val TAG = "TapTapSdk"

    private val factories = listOf(
        "com.taptap.sdk.initialize.Core_TaskFactory",
        "com.taptap.sdk.initialize.Checkout_TaskFactory",
        "com.taptap.sdk.initialize.Iap_TaskFactory",
        "com.taptap.sdk.initialize.Sdk_tap_share_TaskFactory",
    )

    private var initialized = false
    private var current: Context? = null

    /**
     * The tasks run on the first call only; a call from another application (a new process of the app) moves the
     * context and the lifecycle tracker to it.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context, options: TapTapSdkOptions) {
        val app = context.applicationContext
        if (app === current) return
        (current as? Application)?.unregisterActivityLifecycleCallbacks(TapActivityLifecycleTracker.appCallbacks)
        current = app
        TapTapKit.context = app
        TapActivityLifecycleTracker.started = 0
        TapLogger.debug = options.enableLog
        (app as? Application)?.registerActivityLifecycleCallbacks(TapActivityLifecycleTracker.appCallbacks)
        if (initialized) return
        initialized = true

        val tasks = LinkedHashMap<String, Task>()
        val own = listOf(LoginInitializeTask::class.java, GidInitializeTask::class.java,
            DBInitializeTask::class.java, ShareInitializeTask::class.java)
            .map { Task(it.simpleName, it, false, 0, emptySet(), null, null, 0, null) }
        @Suppress("UNCHECKED_CAST")
        val listed = factories.flatMap { name ->
            val factory = Class.forName(name)
            factory.getMethod("create").invoke(factory.getDeclaredConstructor().newInstance()) as List<Task>
        }
        (listed + own).forEach { tasks.putIfAbsent(it.clazz.name, it) }

        val done = HashSet<String>()
        fun run(task: Task) {
            if (!done.add(task.clazz.name)) return
            task.dependsOn.forEach { dep -> tasks[dep]?.let(::run) }
            TapLogger.logd(TAG, "run task ${task.name}")
            val instance = task.clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            (instance as InitializeTask).execute(app, options)
        }
        tasks.values.forEach(::run)
    }
}

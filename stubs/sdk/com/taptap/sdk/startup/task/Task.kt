// Stand-in for the base SDK's startup task entry, as built by the project's *_TaskFactory.java files.
package com.taptap.sdk.startup.task

/**
 * One startup task: [clazz] is an [InitializeTask] run after the tasks named (by class name) in [dependsOn].
 * The Java factories call the 9-argument shape; async, priority and the last four arguments are not used here.
 */
@Suppress("UNUSED_PARAMETER")
class Task(
    val name: String,
    val clazz: Class<*>,
    async: Boolean,
    priority: Int,
    val dependsOn: Set<String>,
    option1: Any?,
    option2: Any?,
    defaultsMask: Int,
    marker: Any?,
)

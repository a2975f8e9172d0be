// Stand-in for the base SDK's startup annotation (the order actually used comes from the *_TaskFactory files).
package com.taptap.sdk.startup.annotation

/** [dependsOn]: fully-qualified class names of tasks that must run first. */
@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: Array<String> = [])

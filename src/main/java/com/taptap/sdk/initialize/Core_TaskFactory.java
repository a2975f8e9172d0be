/*
 * Builds a fresh one-item list holding the startup Task for TapPaymentCoreInitializer on each
 * call.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.core.initializer.TapPaymentCoreInitializer;
import com.taptap.sdk.startup.task.Task;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.SetsKt;

public final class Core_TaskFactory {
    public final List<Task> create() {
        final List<Task> tasks = new ArrayList<>();

        // The set names the login initializer by string rather than by class reference, and none
        // of these factories builds that task.
        tasks.add(new Task(
            "TapPaymentCoreInitializer",
            TapPaymentCoreInitializer.class,
            false,
            0,
            SetsKt.setOf("com.taptap.sdk.login.internal.LoginInitializeTask"),
            null,
            null,
            96,
            null));

        return tasks;
    }
}

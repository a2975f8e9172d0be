/*
 * Builds a fresh one-item list holding the startup Task for TapPaymentCheckoutInitializer on each
 * call.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer;
import com.taptap.sdk.startup.task.Task;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.SetsKt;

public final class Checkout_TaskFactory {
    public final List<Task> create() {
        final List<Task> tasks = new ArrayList<>();

        // The set holds one fully qualified name, the same class that Core_TaskFactory registers,
        // which ties this task to that one.
        tasks.add(new Task(
            "TapPaymentCheckoutInitializer",
            TapPaymentCheckoutInitializer.class,
            false,
            0,
            SetsKt.setOf("com.taptap.payment.core.initializer.TapPaymentCoreInitializer"),
            null,
            null,
            96,
            null));

        return tasks;
    }
}

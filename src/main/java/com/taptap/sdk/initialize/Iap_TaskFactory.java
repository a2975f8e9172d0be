/*
 * Builds a fresh one-item list holding the startup Task for TapIAPInitializers on each call.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.iap.initializers.TapIAPInitializers;
import com.taptap.sdk.startup.task.Task;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.SetsKt;

public final class Iap_TaskFactory {
    public final List<Task> create() {
        final List<Task> tasks = new ArrayList<>();

        // The name is the Checkout initializer, which in turn names Core, giving the chain Core,
        // Checkout, IAP.
        tasks.add(new Task(
            "TapIAPInitializers",
            TapIAPInitializers.class,
            false,
            0,
            SetsKt.setOf("com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer"),
            null,
            null,
            96,
            null));

        return tasks;
    }
}

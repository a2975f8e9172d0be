/*
 * Builds a fresh one-item list holding the startup Task for ShareInitializeTask on each call.
 */
package com.taptap.sdk.initialize;

import com.taptap.sdk.share.internal.ShareInitializeTask;
import com.taptap.sdk.startup.task.Task;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.SetsKt;

public final class Sdk_tap_share_TaskFactory {
    public final List<Task> create() {
        final List<Task> tasks = new ArrayList<>();

        // Unlike the other factories, this set lists two names, passed as an array to the varargs
        // setOf.
        tasks.add(new Task(
            "ShareInitializeTask",
            ShareInitializeTask.class,
            false,
            0,
            SetsKt.setOf(new String[]{"com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask"}),
            null,
            null,
            96,
            null));

        return tasks;
    }
}

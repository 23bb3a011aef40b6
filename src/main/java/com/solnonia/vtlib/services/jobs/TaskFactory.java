/*
 * Maps a job tag to the Task that handles it, asking the matching injected Provider for an
 * instance on each call. VtJobService calls createTask for every job it runs and cancels the tag
 * when the result is null.
 */
package com.solnonia.vtlib.services.jobs;

import android.util.Log;

import javax.inject.Provider;

import kotlin.jvm.internal.Intrinsics;

public final class TaskFactory {

    private final Provider<RemoveOldAccountsJob> removeOldAccountsJobProvider;
    private final Provider<FcmRegistrationJob> fcmRegistrationJobProvider;
    private final Provider<CacheWebPagesJob> cacheWebPagesJobProvider;

    public final Task createTask(String tag) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");

        Task task = null;
        // These literals must equal the tags the jobs' Companions return; a mismatch leaves a
        // scheduled job with no task.
        if (Intrinsics.areEqual(tag, "TASK_REMOVE_OLD_ACCOUNTS")) {
            task = (Task)this.removeOldAccountsJobProvider.get();
        } else if (Intrinsics.areEqual(tag, "TASK_GCM_REGISTRATION")) {
            task = (Task)this.fcmRegistrationJobProvider.get();
        } else if (!Intrinsics.areEqual(tag, "TASK_CACHE_WEB_PAGES_IMMEDIATE") && !Intrinsics.areEqual(tag, "TASK_CACHE_WEB_PAGES_INTERVAL")) {
            // Reached only for tags outside all four, leaving task null.
            Log.e(TaskFactory.class.getSimpleName(), "No task found for the given tag: '" + tag + '\'');
        } else {
            task = (Task)this.cacheWebPagesJobProvider.get();
        }

        return task;
    }

    public TaskFactory(Provider<RemoveOldAccountsJob> removeOldAccountsJobProvider, Provider<FcmRegistrationJob> fcmRegistrationJobProvider, Provider<CacheWebPagesJob> cacheWebPagesJobProvider) {
        super();
        Intrinsics.checkParameterIsNotNull(removeOldAccountsJobProvider, "removeOldAccountsJobProvider");
        Intrinsics.checkParameterIsNotNull(fcmRegistrationJobProvider, "fcmRegistrationJobProvider");
        Intrinsics.checkParameterIsNotNull(cacheWebPagesJobProvider, "cacheWebPagesJobProvider");
        this.removeOldAccountsJobProvider = removeOldAccountsJobProvider;
        this.fcmRegistrationJobProvider = fcmRegistrationJobProvider;
        this.cacheWebPagesJobProvider = cacheWebPagesJobProvider;
    }
}

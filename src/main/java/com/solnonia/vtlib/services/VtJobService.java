/*
 * Runs the app's background jobs through Firebase JobDispatcher and schedules them. When a job
 * fires, onRunJob looks up its tag in the injected TaskFactory and runs the returned Task with the
 * job's extras. The Task's result code goes straight back to the dispatcher. The Companion builds
 * each job with a fixed tag, and those tags are the keys TaskFactory matches, so a tag changed in
 * one place but not the other leaves the job without a task. jobFactory is filled in onCreate and
 * read on every onRunJob.
 */
package com.solnonia.vtlib.services;

import android.content.Context;

import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.jobs.CacheWebPagesJob;
import com.solnonia.vtlib.services.jobs.FcmRegistrationJob;
import com.solnonia.vtlib.services.jobs.Task;
import com.solnonia.vtlib.services.jobs.TaskFactory;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VtJobService extends SimpleJobService {

    public static final Companion companion = new Companion(null);

    /**
     * Set by the service component in onCreate, or through VtJobServiceInjector; onRunJob reads it
     * without a null check.
     */
    public TaskFactory jobFactory;

    @Override
    public void onCreate() {
        super.onCreate();

        VtApplication vtApp = VtApplication.Companion.getInstance();

        vtApp.getAppComponent().serviceComponentBuilder().build().inject(this);
    }

    @Override
    public int onRunJob(JobParameters jobParams) {
        Intrinsics.checkParameterIsNotNull(jobParams, "jobParams");

        TaskFactory taskFactory = jobFactory;
        String tag = jobParams.getTag();
        Intrinsics.checkExpressionValueIsNotNull((Object) tag, "jobParams.tag");

        Task task = taskFactory.createTask(tag);
        int result;
        if (task == null) {
            // No task handles this tag, so cancel the jobs scheduled with it
            new FirebaseJobDispatcher((Driver) (new GooglePlayDriver(getApplicationContext()))).cancel(jobParams.getTag());
            // Returns 0, the code tasks use when they finish with nothing to retry, so a cancelled
            // tag is not run again as a failure.
            result = 0;
        } else {
            // None of the Companion methods set extras, so tasks scheduled from them get no job
            // data through this Bundle.
            result = task.execute(jobParams.getExtras());
        }
        return result;
    }

    public static final class Companion {

        /**
         * Schedule old accounts removal.
         * @param context the context.
         */
        public final void scheduleRemoveOldAccounts(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            // Each schedule method builds its own dispatcher on the application context.
            // mustSchedule throws instead of returning a status if the driver rejects the job.
            FirebaseJobDispatcher dispatch = new FirebaseJobDispatcher((Driver) (new GooglePlayDriver(context.getApplicationContext())));


            Job.Builder builder = dispatch.newJobBuilder().setService(VtJobService.class).setTag("TASK_REMOVE_OLD_ACCOUNTS").setRecurring(true).setLifetime(2);
            // Window bounds are in seconds: each run may start from 86400 s (24 h) up to 90000 s
            // (25 h) after scheduling or after the previous run, giving the dispatcher one hour of
            // slack.
            JobTrigger trigger = (JobTrigger) Trigger.executionWindow(86400, 90000);
            Job job = builder.setTrigger(trigger).build();
            dispatch.mustSchedule(job);
        }

        /**
         * Schedule the Firebase Cloud Messaging registration.
         * @param context the context instance.
         */
        public final void scheduleFcmRegistration(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            FirebaseJobDispatcher dispatch = new FirebaseJobDispatcher((Driver) (new GooglePlayDriver(context.getApplicationContext())));

            // Not recurring: Trigger.NOW asks for a single run as soon as the constraints allow.
            Job.Builder builder = dispatch.newJobBuilder().setService(VtJobService.class).setTag(FcmRegistrationJob.companion.getRegistrationTag()).setConstraints(new int[]{2}).setLifetime(2);
            JobTrigger trigger = (JobTrigger) Trigger.NOW;
            Job job = builder.setTrigger(trigger).build();
            dispatch.mustSchedule(job);
        }

        /**
         * Schedule the immediate caching of all web pages.
         * @param context the context instance.
         */
        public final void scheduleCacheWebPagesImmediate(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            FirebaseJobDispatcher dispatch = new FirebaseJobDispatcher((Driver) (new GooglePlayDriver(context.getApplicationContext())));

            // Same shape as the registration job, but tagged with the immediate cache tag. Both
            // cache tags map to CacheWebPagesJob in TaskFactory.
            Job.Builder builder = dispatch.newJobBuilder().setService(VtJobService.class).setTag(CacheWebPagesJob.companion.getImmediateTag()).setConstraints(new int[]{2}).setLifetime(2);
            JobTrigger trigger = (JobTrigger) Trigger.NOW;
            Job job = builder.setTrigger(trigger).build();
            dispatch.mustSchedule(job);
        }

        /**
         * Schedule the caching of all web pages in the background.
         * @param context the context instance.
         */
        public final void scheduleCacheWebPagesInterval(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            FirebaseJobDispatcher dispatch = new FirebaseJobDispatcher((Driver) (new GooglePlayDriver(context.getApplicationContext())));

            // Recurring counterpart of the immediate cache job, using the same daily window. A
            // separate tag keeps the two schedules apart in the dispatcher, so cancelling one
            // leaves the other.
            Job.Builder builder = dispatch.newJobBuilder().setService(VtJobService.class).setTag(CacheWebPagesJob.companion.getIntervalTag()).setConstraints(new int[]{2}).setRecurring(true).setLifetime(2);
            JobTrigger trigger = (JobTrigger) Trigger.executionWindow(86400, 90000);
            Job job = builder.setTrigger(trigger).build();
            dispatch.mustSchedule(job);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}

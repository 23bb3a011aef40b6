// Stands in for Firebase JobDispatcher's GooglePlayDriver (not served): it hands jobs on to
// Android's own JobScheduler, one JobInfo per tag, the tag travelling in the extras.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public final class GooglePlayDriver implements Driver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.getTag());
        // Jobs are keyed by the tag's hashCode here, so two tags with equal hashes overwrite each
        // other, unlike the library, which tracks jobs by tag.
        JobInfo.Builder info = new JobInfo.Builder(job.getTag().hashCode(), new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setPersisted(job.getLifetime() == Lifetime.FOREVER);
        for (int constraint : job.getConstraints()) {
            // Any other constraint is ignored here.
            if (constraint == Constraint.ON_ANY_NETWORK) info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        JobTrigger trigger = job.getTrigger();
        if (job.isRecurring()) {
            info.setPeriodic(trigger.getWindowEnd() * 1000L);
        } else {
            info.setMinimumLatency(trigger.getWindowStart() * 1000L).setOverrideDeadline(trigger.getWindowEnd() * 1000L);
        }
        scheduler().schedule(info.build());
    }

    @Override
    public void cancel(String tag) {
        scheduler().cancel(tag.hashCode());
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}

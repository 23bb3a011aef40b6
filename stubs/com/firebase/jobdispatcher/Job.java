// Stands in for Firebase JobDispatcher's Job (not served).
package com.firebase.jobdispatcher;

import android.app.Service;

public final class Job {
    private final Builder b;

    private Job(Builder b) {
        this.b = b;
    }

    public String getTag() {
        return b.tag;
    }

    public Class<? extends Service> getService() {
        return b.service;
    }

    public boolean isRecurring() {
        return b.recurring;
    }

    public int getLifetime() {
        return b.lifetime;
    }

    public int[] getConstraints() {
        return b.constraints;
    }

    public JobTrigger getTrigger() {
        return b.trigger;
    }

    public static final class Builder {
        private String tag;
        private Class<? extends Service> service;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];
        private JobTrigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * build checks nothing in this stub, so a job lacking a tag or service fails only later in
         * the driver; the library's builder validates and throws.
         */
        public Job build() {
            return new Job(this);
        }
    }
}

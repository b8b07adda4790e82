// Stand-in for firebase-jobdispatcher's Job and Job.Builder (not served).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;
    private final JobTrigger trigger;
    private final int lifetime;
    private final boolean recurring;
    private final int[] constraints;
    private final RetryStrategy retryStrategy;
    private final boolean replaceCurrent;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
        trigger = builder.trigger;
        lifetime = builder.lifetime;
        recurring = builder.recurring;
        constraints = builder.constraints;
        retryStrategy = builder.retryStrategy;
        replaceCurrent = builder.replaceCurrent;
    }

    Class<? extends JobService> getServiceClass() {
        return service;
    }

    @Override
    public String getService() {
        return service.getName();
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    @Override
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public int[] getConstraints() {
        return constraints;
    }

    @Override
    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    @Override
    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        /**
         * The library's builder starts with Trigger.NOW, an immediate trigger; this stub starts
         * with a 0 to 30 second window, which its GooglePlayDriver runs at once.
         */
        private JobTrigger trigger = Trigger.executionWindow(0, 30);
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        private int[] constraints = new int[0];
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Job build() {
            // The library's build has the dispatcher's validator check the whole job and throws a
            // ValidationException; this stub checks only these three fields and throws
            // IllegalStateException.
            if (service == null || tag == null || trigger == null) {
                throw new IllegalStateException("A job needs a service, a tag and a trigger");
            }
            return new Job(this);
        }
    }
}

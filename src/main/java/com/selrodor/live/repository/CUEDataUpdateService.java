/*
 * Refreshes CUE data in the background about once a day, inside a daily time window, using
 * Firebase JobDispatcher. scheduleUpdates turns the start and end times into a trigger window and
 * queues a job tagged "range" that carries the API key and both times in its extras. When the job
 * runs, onStartJob fetches the theme. onThemeFetched then broadcasts that new data exists,
 * finishes the job and schedules the next window from those same extras, so each run plants the
 * following one.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.os.Bundle;

import com.selrodor.live.CUEController;
import com.selrodor.live.StringRes;
import com.selrodor.live.utils.TimeUtils;
import com.selrodor.live.viewmodel.NewCueDataLiveData;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Calendar;

import kotlin.Pair;

public final class CUEDataUpdateService extends JobService {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Seconds from now until the start and the end time; once the start time has passed
         * today, both are moved to the next day.
         */
        private final Pair<Integer, Integer> calculateExecutionWindow(final String start, final String end) {
            final Calendar now = Calendar.getInstance();
            final TimeUtils timeUtils = TimeUtils.INSTANCE;
            final Calendar startTime = timeUtils.parseTimeToCalendar(start);
            final Calendar endTime = timeUtils.parseTimeToCalendar(end);
            // An end before the start means the window crosses midnight: it ends the next day.
            if (endTime.before(startTime)) {
                endTime.set(Calendar.DAY_OF_YEAR, endTime.get(Calendar.DAY_OF_YEAR) + 1);
            }
            // A start time already passed today moves both bounds to tomorrow, keeping the window
            // non-negative.
            if (startTime.before(now)) {
                startTime.set(Calendar.DAY_OF_YEAR, startTime.get(Calendar.DAY_OF_YEAR) + 1);
                endTime.set(Calendar.DAY_OF_YEAR, endTime.get(Calendar.DAY_OF_YEAR) + 1);
            }
            // For example, at 10:00 with start 09:00 and end 17:00 on today's date, the start has
            // passed, so the result is (82800, 111600) seconds; with start 22:00 and end 02:00 the
            // end moves to tomorrow and the result is (43200, 57600). Dividing by 1000 drops
            // leftover milliseconds.
            return new Pair<Integer, Integer>((int)((startTime.getTimeInMillis() - now.getTimeInMillis()) / 1000L), (int)((endTime.getTimeInMillis() - now.getTimeInMillis()) / 1000L));
        }

        public final void scheduleUpdates(final Context context, final String apiKey, final String start, final String end) {
            final FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
            // Removes any earlier window first, so a new start and end replace the old schedule
            // instead of adding a second job.
            firebaseJobDispatcher.cancel("range");
            final Pair<Integer, Integer> executionWindow = this.calculateExecutionWindow(start, end);
            // These extras let onThemeFetched rebuild the same schedule after the run without any
            // outside state.
            final Bundle extras = new Bundle(3);
            extras.putString("arg:api_key", apiKey);
            extras.putString("arg:start_time", start);
            extras.putString("arg:end_time", end);
            // mustSchedule throws if the dispatcher cannot take the job. FOREVER keeps the job
            // across reboots, the network constraint holds it until any network is up, and the
            // trigger fires somewhere between the two offsets.
            firebaseJobDispatcher.mustSchedule(firebaseJobDispatcher.newJobBuilder()
                    .setService(CUEDataUpdateService.class)
                    .setTag("range")
                    .setLifetime(Lifetime.FOREVER)
                    .setReplaceCurrent(true)
                    .setExtras(extras)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .setTrigger(Trigger.executionWindow(executionWindow.getFirst(), executionWindow.getSecond()))
                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                    .build());
        }
    }

    /**
     * Falls back to the key from string resources when the job has no extras or no stored key.
     */
    private final String getApiKey(final JobParameters job) {
        final Bundle extras = job.getExtras();
        if (extras == null) {
            return this.getString(StringRes.cue_client_api_key);
        }
        String apiKey;
        if (extras.containsKey("arg:api_key")) {
            apiKey = extras.getString("arg:api_key");
        }
        else {
            apiKey = this.getString(StringRes.cue_client_api_key);
        }
        return apiKey;
    }

    /**
     * Only "range" jobs with all three extras present plan the next run; any missing value ends
     * the chain with no further job.
     */
    private static final void onThemeFetched(final CUEDataUpdateService cueDataUpdateService, final JobParameters job, final String theme) {
        NewCueDataLiveData.Companion.sendNewCueDataBroadcast(cueDataUpdateService);
        // The run succeeded, so no retry is asked for; the next run is the one scheduled below.
        cueDataUpdateService.jobFinished(job, false);
        if ("range".equals(job.getTag())) {
            final Bundle extras = job.getExtras();
            if (extras == null) {
                return;
            }
            final String apiKey = extras.getString("arg:api_key");
            if (apiKey == null) {
                return;
            }
            final String start = extras.getString("arg:start_time");
            if (start == null) {
                return;
            }
            final String end = extras.getString("arg:end_time");
            if (end == null) {
                return;
            }
            CUEDataUpdateService.Companion.scheduleUpdates(cueDataUpdateService, apiKey, start, end);
        }
    }

    /**
     * Returns true because the fetch finishes later; the job stays open until onThemeFetched calls
     * jobFinished.
     */
    @Override
    public boolean onStartJob(final JobParameters job) {
        CUEController.fetchCueTheme(this, this.getApiKey(job), theme -> onThemeFetched(this, job, theme));
        return true;
    }

    /**
     * Returning true asks the dispatcher to run the job again under its retry strategy when it is
     * stopped before finishing.
     */
    @Override
    public boolean onStopJob(final JobParameters job) {
        return true;
    }
}

// Stand-in for firebase-jobdispatcher's Trigger factory (not served).
package com.firebase.jobdispatcher;

/**
 * Has no Trigger.NOW or content URI trigger, unlike the library.
 */
public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        } else if (windowEnd < windowStart) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}

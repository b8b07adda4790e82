package com.selrodor.live.utils;

import java.util.Calendar;
import java.util.List;

/**
 * Use this object to get True time
 */
public final class TimeUtils {

    public static final TimeUtils INSTANCE = new TimeUtils();

    private TimeUtils() {
    }

    /**
     * Returns True time if TrueTime library is initialized. Otherwise returns System time:
     * @see System#currentTimeMillis()
     * @see com.instacart.library.truetime.TrueTime#isInitialized()
     * @see com.instacart.library.truetime.TrueTime#now()
     * @return trueTime
     */
    public final long getTrueTimeMillis() {
        // Falls back to the device clock until TrueTime has synced, so results may differ by the
        // device's clock offset.
        return com.instacart.library.truetime.TrueTime.isInitialized()
                ? com.instacart.library.truetime.TrueTime.now().getTime()
                : System.currentTimeMillis();
    }

    /**
     * Accepts "H:M" or "H:M:S" on today's date in the default zone; e.g. "9:05" gives 09:05:00.
     * Milliseconds keep the current value.
     */
    public final Calendar parseTimeToCalendar(String time) {
        List<String> parts = kotlin.text.StringsKt.split(time, new char[]{':'}, false, 0);
        int hour = Integer.parseInt(parts.get(0));
        // Input without a colon throws, as does any non-numeric part.
        int minute = Integer.parseInt(parts.get(1));
        int second;
        if (parts.size() > 2) {
            second = Integer.parseInt(parts.get(2));
        } else {
            second = 0;
        }
        Calendar result = Calendar.getInstance();
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        return result;
    }

}

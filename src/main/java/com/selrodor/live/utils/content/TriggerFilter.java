/*
 * Matches detected tones against the triggers of a triggerable's service by symbol, and works out
 * how far into the content a tone lands to tell whether it has expired. Symbol matching uses
 * TextUtils.equals, so two null symbols also match. The class also reads the device's Android ID
 * and compares a key against a fixed stored value.
 */
package com.selrodor.live.utils.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

public final class TriggerFilter {

    private TriggerFilter() {}

    private static final String apiKey = "YOUR_API_KEY";

    public static final TriggerFilter INSTANCE = new TriggerFilter();

    @NonNull
    @SuppressLint({ "HardwareIds" })
    public static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Nullable
    public static CUETrigger findTrigger(@NonNull CUETriggerable triggerable, @NonNull String ofSymbol) {
        final CUETrigger[] triggers = triggerable.getService().getTriggers();

        if (triggers == null) return null;
        for (final CUETrigger trigger : triggers) {
            if (TextUtils.equals(trigger.getSymbol(), ofSymbol)) return trigger;
        }

        return null;
    }

    /**
     * Returns startOffset plus the first matching trigger's time offset. It returns 0 when the
     * symbol is null, the service has no triggers or none match, and in those cases startOffset is
     * dropped too. For example, startOffset 120 and a time offset of 5000 give 5120.
     */
    public static long getTriggerOffset(@NonNull CUETriggerable triggerable, @Nullable String symbol, long startOffset) {
        if (symbol == null) return 0L;

        final CUETrigger[] triggers = triggerable.getService().getTriggers();
        if (triggers == null) return 0L;

        for (final CUETrigger trigger : triggers) {
            if (TextUtils.equals(trigger.getSymbol(), symbol)) {
                return startOffset + trigger.getTimeOffset();
            }
        }

        return 0L;
    }

    public static boolean hasTriggerIn(@NonNull CUETriggerable triggerable, @Nullable List<String> symbols) {
        if (symbols == null || symbols.isEmpty()) return false;
        final CUETrigger [] triggers = triggerable.getService().getTriggers();

        if (triggers == null) return false;
        for (final CUETrigger trigger : triggers) {
            for (final String symbol : symbols) {
                if (TextUtils.equals(trigger.getSymbol(), symbol)) return true;
            }
        }

        return false;
    }

    public static boolean isApiKeyValid(@NonNull String apiKey) {
        return TriggerFilter.apiKey.equals(apiKey);
    }

    /**
     * A tone is expired when its trigger offset plus the time since it was stamped exceeds the
     * length. For example, an offset of 5120, 6000 ms elapsed and a length of 10000 give 11120 >
     * 10000, so it is expired.
     */
    public boolean isToneExpired(CUETriggerable triggerable, CUETone cueTone) {
        final long length = triggerable.getLength();
        final long scanElapsedTime = System.currentTimeMillis() - cueTone.getTimestamp();

        return getTriggerOffset(triggerable, cueTone.getTrigger(), cueTone.getDetectionLatency()) + scanElapsedTime > length;
    }

    public boolean hasFiniteLength(CUETriggerable triggerable) {
        final long length = triggerable.getLength();
        // Zero, negative and Long.MAX_VALUE lengths all count as unbounded.
        return length > 0 && length != Long.MAX_VALUE;
    }

    public boolean isToneTriggered(@NonNull CUETriggerable triggerable, @NonNull CUETone tone) {
        final String symbol = tone.getTrigger();
        final CUEService service = triggerable.getService();

        // With no symbol, the tone must carry the service's own id; with a symbol, any trigger of
        // the service bearing it is enough.
        if (TextUtils.isEmpty(symbol)) return service.getId() == tone.getId();

        final CUETrigger [] triggers = service.getTriggers();
        if (triggers == null) return false;

        for (final CUETrigger trigger : triggers) {
            if (TextUtils.equals(trigger.getSymbol(), symbol)) return true;
        }

        return false;
    }
}

/*
 * Persists the last trigger source and per-trigger cooldown timestamps in the private preferences
 * file restore-trigger. The trigger is stored as Gson JSON under a single key, so saveTrigger
 * replaces any earlier one and clearTrigger drops it. Cooldowns each get their own long entry,
 * keyed as cooldown- plus the trigger name. TriggerSource is an immutable value compared field by
 * field.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RestoreTriggerStore {
    private final Gson gson;
    private final SharedPreferences prefs;
    /**
     * One shared key builder serves every store instance, so all of them read and write the same
     * cooldown keys.
     */
    private static final CooldownKey cooldownKeys = new CooldownKey(null);

    public RestoreTriggerStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("restore-trigger", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)");
        this.prefs = sharedPreferences;
    }

    public final TriggerSource getTrigger() {
        String json = this.prefs.getString("trigger", null);
        if (json == null) {
            return null;
        }
        // Gson maps JSON fields to TriggerSource fields by name. Renaming a field therefore loses
        // that value when reading JSON saved earlier.
        return this.gson.fromJson(json, TriggerSource.class);
    }

    public final void clearTrigger() {
        this.prefs.edit().remove("trigger").apply();
    }

    public final void saveTrigger(TriggerSource trigger) {
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        this.prefs.edit().putString("trigger", this.gson.toJson(trigger)).apply();
    }

    public final long getCooldown(String trigger) {
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        // Returns 0 when nothing is stored for this trigger. For example, trigger "abc" reads the
        // key cooldown-abc.
        return this.prefs.getLong(cooldownKeys.keyFor(trigger), 0L);
    }

    public final void setCooldown(String trigger, long timestamp) {
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        // The timestamp is stored as given, so its unit is whatever the caller uses for reading it
        // back.
        this.prefs.edit().putLong(cooldownKeys.keyFor(trigger), timestamp).apply();
    }

    public static final class TriggerSource {
        private final long detectionLatency;
        private final int mode;
        private final long timestamp;
        private final String tone;

        public TriggerSource(int mode, String tone, long detectionLatency, long timestamp) {
            Intrinsics.checkNotNullParameter(tone, "tone");
            this.mode = mode;
            this.tone = tone;
            this.detectionLatency = detectionLatency;
            this.timestamp = timestamp;
        }

        public final int getMode() {
            return this.mode;
        }

        public final String getTone() {
            return this.tone;
        }

        public final long getDetectionLatency() {
            return this.detectionLatency;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TriggerSource)) {
                return false;
            }
            TriggerSource triggerSource = (TriggerSource) other;
            return this.mode == triggerSource.mode && Intrinsics.areEqual(this.tone, triggerSource.tone) && this.detectionLatency == triggerSource.detectionLatency && this.timestamp == triggerSource.timestamp;
        }

        public int hashCode() {
            // Combines the same four fields that equals compares with the factor 31, so equal
            // sources always hash alike.
            return (((((this.mode * 31) + this.tone.hashCode()) * 31) + Long.hashCode(this.detectionLatency)) * 31) + Long.hashCode(this.timestamp);
        }

        public String toString() {
            // The label printed is CUETriggerSource, not the class name, which matters when
            // searching logs.
            return "CUETriggerSource(mode=" + this.mode + ", tone=" + this.tone + ", detectionLatency=" + this.detectionLatency + ", timestamp=" + this.timestamp + ')';
        }
    }

    private static final class CooldownKey {
        private CooldownKey() {
        }

        public CooldownKey(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String keyFor(String trigger) {
            // For example, "tone1" becomes "cooldown-tone1". The trigger was already checked
            // non-null by both callers.
            return Intrinsics.stringPlus("cooldown-", trigger);
        }
    }
}

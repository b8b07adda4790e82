/*
 * Turns a JSON trigger description into an immutable value object. parse reads each key through
 * the private Builder, which maps the mode text to one of the MODE_ constants and converts the
 * JSON arrays to double arrays. Only generation 1 input has its raw-calib and raw-trigger arrays
 * read; other generations leave them null. The time spent parsing is added to the reported
 * latency. Getters hand out copies of the arrays and a fresh sorted map of the payload, so callers
 * cannot change the stored state.
 */
package com.selrodor.engine;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class CUETrigger {
    @Keep
    public static final int MODE_UNKNOWN = -1;
    @Keep
    public static final int MODE_TRIGGER = 0;
    @Keep
    public static final int MODE_MULTI_TRIGGER = 1;
    @Keep
    public static final int MODE_LIVE = 2;
    @Keep
    public static final int MODE_LL = 3;
    @Keep
    public static final int MODE_DATA = 4;

    @Retention(RetentionPolicy.SOURCE)
    @Keep
    @IntDef({MODE_UNKNOWN, MODE_TRIGGER, MODE_MULTI_TRIGGER, MODE_LIVE, MODE_LL, MODE_DATA})
    public @interface CUETriggerMode {
    }

    /**
     * Latency is the input latency_ms plus the measured parse time. For example, latency_ms 120
     * and a 3 ms parse give 123. The arrays and the payload object are taken from the builder
     * without copying; parse keeps no other reference to that builder.
     */
    private CUETrigger(Builder builder, String rawJson, long parseMillis) {
        generation = builder.generation;
        mode = builder.mode;
        rawIndices = builder.rawIndices;
        latency = builder.latency + parseMillis;
        noise = builder.noise;
        power = builder.power;
        rawCalibrations = builder.rawCalibrations;
        rawTrigger = builder.rawTrigger;
        winnerIndices = builder.winnerIndices;
        triggerAsNumber = builder.triggerAsNumber;
        message = builder.message;
        payload = builder.payload;
        this.rawJson = rawJson;
    }

    /**
     * Any JSONException becomes IllegalArgumentException. This covers unparsable text, a missing
     * mode key, a non-numeric entry in raw-calib and a non-array row in raw-trigger. Absent
     * optional keys get defaults: 0 for latency_ms and trigger-as-number, NaN for power and noise,
     * and an empty string for the text keys.
     */
    @Keep
    public static CUETrigger parse(String jsonString) {
        try {
            long startMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject(jsonString);
            Builder builder = new Builder();
            // With no generation key, the input is treated as generation 1, so its raw arrays are
            // parsed.
            int generation = json.optInt("generation", 1);
            builder.setGeneration(generation)
                    .setMode(json.getString("mode"))
                    .setRawIndices(json.optString("raw-indices"))
                    .setLatency(json.optLong("latency_ms"))
                    .setPower(json.optDouble("power"))
                    .setNoise(json.optDouble("noise"))
                    .setWinnerIndices(json.optString("winner-indices"))
                    .setTriggerAsNumber(json.optLong("trigger-as-number"))
                    .setMessage(json.optString("message"));

            if (generation == 1) {
                builder.setRawCalibrations(json.optJSONArray("raw-calib"))
                        .setRawTrigger(json.optJSONArray("raw-trigger"));
            } else {
                // Both setters return early on null, so this leaves the arrays null even if the
                // keys are present in a newer-generation input.
                builder.setRawCalibrations(null).setRawTrigger(null);
            }

            builder.setPayload(json.optJSONObject("payload"));
            long endMillis = System.currentTimeMillis();
            // The measured time covers JSONObject construction and filling the builder, but not
            // building the final object.
            return builder.build(jsonString, endMillis - startMillis);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Input JSON is not a trigger");
        }
    }

    @Keep
    public float getLatency() {
        return latency;
    }

    @Keep
    public String getMessage() {
        return message;
    }

    @SuppressLint("DefaultLocale")
    @Keep
    public String toShortString() {
        // A compact form for logs: no noise, power, raw arrays or payload, and message only when
        // it is not null.
        String r = "";
        r += "CUETrigger {";
        r += "\n  generation=" + generation;
        r += "\n  mode=\"" + getModeName() + "\" [" + mode + "]";
        r += "\n  rawIndices=\"" + rawIndices + "\"";
        if (message != null) {
            r += "\n  message=\"" + message + "\"";
        }
        r += "\n  latency=" + latency;
        r += "\n}";
        return r;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        String r = "";
        r += "CUETrigger {";
        r += "\n  generation=" + generation;
        r += "\n  mode=\"" + getModeName() + "\" [" + mode + "]";
        r += "\n  rawIndices=\"" + rawIndices + "\"";
        r += "\n  winnerIndices=\"" + winnerIndices + "\"";
        r += "\n  triggerAsNumber=" + triggerAsNumber;
        r += "\n  message=\"" + message + "\"";
        r += "\n  latency=" + latency;
        // Missing noise or power prints as NaN. The default locale is used, so the decimal
        // separator can be a comma.
        r += "\n  noise=" + String.format("%.2f", noise);
        r += "\n  power=" + String.format("%.2f", power);
        if (rawCalibrations != null) {
            r += "\n  rawCalibrations=" + Arrays.toString(rawCalibrations);
        }
        if (rawTrigger != null) {
            r += "\n  rawTrigger=" + Arrays.deepToString(rawTrigger);
        }
        if (payload != null) {
            r += "\n  payload=" + payload.toString();
        } else {
            r += "\n  payload=(null)";
        }
        r += "\n}";
        return r;
    }

    @Keep
    @CUETriggerMode
    public int getMode() {
        return mode;
    }

    /**
     * This reverses setMode, except that input "hr" comes back as "trigger". setMode stores only
     * the listed constants, so an object built by parse never reaches the throw.
     */
    @Keep
    public String getModeName() {
        switch (mode) {
            case MODE_UNKNOWN:
                return "unknown";
            case MODE_TRIGGER:
                return "trigger";
            case MODE_MULTI_TRIGGER:
                return "multi_trigger";
            case MODE_LIVE:
                return "live";
            case MODE_LL:
                return "ll";
            case MODE_DATA:
                return "data";
        }
        throw new IllegalStateException("Unknown mode " + mode);
    }

    @Keep
    public double getNoise() {
        return noise;
    }

    /**
     * Builds a new TreeMap on each call, so keys come back sorted. Values go through optString, so
     * nested objects or arrays appear as their JSON text. With no payload the map is empty rather
     * than null.
     */
    @Keep
    public Map<String, String> getPayload() {
        Map<String, String> r = new TreeMap<>();
        if (payload == null) {
            return r;
        }
        Iterator<String> i = payload.keys();
        while (i.hasNext()) {
            String key = i.next();
            r.put(key, payload.optString(key));
        }
        return r;
    }

    @Keep
    public double getPower() {
        return power;
    }

    @Keep
    public double[] getRawCalibrations() {
        // Returns a copy so callers cannot alter the stored calibrations, or null for
        // non-generation-1 input.
        return rawCalibrations != null ? Arrays.copyOf(rawCalibrations, rawCalibrations.length) : null;
    }

    @Keep
    public String getRawIndices() {
        return rawIndices;
    }

    @Keep
    public String getRawJson() {
        return rawJson;
    }

    /**
     * Deep-copies row by row. Rows keep their own lengths, since the input may be jagged.
     */
    @Keep
    public double[][] getRawTrigger() {
        if (this.rawTrigger == null) {
            return null;
        }
        int length = this.rawTrigger.length;
        double[][] result = new double[length][];
        for (int i = 0; i < length; i++) {
            result[i] = Arrays.copyOf(this.rawTrigger[i], this.rawTrigger[i].length);
        }
        return result;
    }

    @Keep
    public long getTriggerAsNumber() {
        return triggerAsNumber;
    }

    @Keep
    public String getWinnerIndices() {
        return winnerIndices;
    }

    /**
     * Collects the parsed values before construction. It is only created and used inside parse,
     * and each setter returns this so the calls can be chained.
     */
    private static class Builder {
        private int generation;
        @CUETriggerMode
        private int mode;
        private String rawIndices;
        private double[] rawCalibrations;
        private double[][] rawTrigger;
        private String winnerIndices;
        private long triggerAsNumber;
        private String message;
        private long latency;
        private double noise;
        private double power;
        private JSONObject payload;

        /**
         * These defaults hold when parse skips a setter. In practice parse sets both, so they
         * mainly guard direct use.
         */
        private Builder() {
            generation = 1;
            mode = MODE_UNKNOWN;
        }

        public CUETrigger build(String rawJson, long parseMillis) {
            return new CUETrigger(this, rawJson, parseMillis);
        }

        Builder setGeneration(int generation) {
            this.generation = generation;
            return this;
        }

        Builder setLatency(long latency) {
            this.latency = latency;
            return this;
        }

        Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Matching ignores case, and "hr" is an alias for trigger. An unknown name is logged, not
         * rejected: parsing continues with MODE_UNKNOWN.
         */
        Builder setMode(String modeName) {
            if (modeName.equalsIgnoreCase("trigger") || modeName.equalsIgnoreCase("hr")) {
                mode = MODE_TRIGGER;
            } else if (modeName.equalsIgnoreCase("multi_trigger")) {
                mode = MODE_MULTI_TRIGGER;
            } else if (modeName.equalsIgnoreCase("live")) {
                mode = MODE_LIVE;
            } else if (modeName.equalsIgnoreCase("ll")) {
                mode = MODE_LL;
            } else if (modeName.equalsIgnoreCase("data")) {
                mode = MODE_DATA;
            } else {
                mode = MODE_UNKNOWN;
                Log.e("CUEEngine", "\ud83d\udeab Trigger mode \"" + modeName + "\" of unrecognized type");
            }
            return this;
        }

        Builder setNoise(double noise) {
            this.noise = noise;
            return this;
        }

        Builder setPayload(JSONObject payload) {
            this.payload = payload;
            return this;
        }

        Builder setPower(double power) {
            this.power = power;
            return this;
        }

        /**
         * A null array leaves the field untouched. Otherwise every element must be numeric, or
         * getDouble throws and parse fails.
         */
        Builder setRawCalibrations(JSONArray rawCalibrations) throws JSONException {
            if (rawCalibrations == null) {
                return this;
            }
            int length = rawCalibrations.length();
            this.rawCalibrations = new double[length];
            for (int i = 0; i < length; i++) {
                this.rawCalibrations[i] = rawCalibrations.getDouble(i);
            }
            return this;
        }

        Builder setRawIndices(String rawIndices) {
            this.rawIndices = rawIndices;
            return this;
        }

        /**
         * Each element must itself be a JSON array. Rows may differ in length, giving a jagged
         * result; for example [[1,2],[3]] becomes rows of length 2 and 1.
         */
        Builder setRawTrigger(JSONArray rawTrigger2D) throws JSONException {
            if (rawTrigger2D == null) {
                return this;
            }
            int length = rawTrigger2D.length();
            rawTrigger = new double[length][];
            for (int i = 0; i < length; i++) {
                JSONArray rawTriggerRow = rawTrigger2D.getJSONArray(i);
                int rowLength = rawTriggerRow.length();
                rawTrigger[i] = new double[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    rawTrigger[i][j] = rawTriggerRow.getDouble(j);
                }
            }
            return this;
        }

        Builder setTriggerAsNumber(long triggerAsNumber) {
            this.triggerAsNumber = triggerAsNumber;
            return this;
        }

        Builder setWinnerIndices(String winnerIndices) {
            this.winnerIndices = winnerIndices;
            return this;
        }
    }

    /**
     * Every field is final and set once by the constructor. The mutable arrays and the payload
     * object are never returned directly, only as copies or a new map. rawJson keeps the exact
     * input text.
     */
    private final String rawJson;
    private final int generation;
    @CUETriggerMode
    private final int mode;
    private final String rawIndices;
    private final String winnerIndices;
    private final long triggerAsNumber;
    private final String message;
    private final long latency;
    private final double noise;
    private final double power;
    private final JSONObject payload;
    private final double[] rawCalibrations;
    private final double[][] rawTrigger;
}

/*
 * Holds an analytics event's name and string parameters, built through the nested Builder. Each
 * addParam call puts one entry into the builder's map. build then hands that same map to the event
 * by reference, so a builder reused after build also changes events it already produced.
 */
package com.selrodor.live.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Use this class to create analytics event with parameters
 */
public class AnalyticsEvent {
    private final String name;
    private final Map<String, String> params;

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    private AnalyticsEvent(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public static class Builder {
        private final String name;
        private final Map<String, String> params;

        public Builder(String name) {
            params = new HashMap<>();
            this.name = name;
        }

        /**
         * A repeated name overwrites the earlier value, since entries go into a HashMap. Returns
         * this so calls can be chained, e.g. new Builder("play").addParam("id", "7").build().
         */
        public Builder addParam(String name, String value) {
            params.put(name, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(name, params);
        }
    }
}

package com.selrodor.live.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.selrodor.live.model.lightshow.Flash;

import java.lang.reflect.Type;

/**
 * Gson type adapters for the event data.
 */
public final class Matchers {

    private Matchers() {
    }

    /**
     * Reads one light show flash. It binds the entry with a plain Gson that has no Flash adapter,
     * so it never calls itself again through the context.
     */
    public static final class FlashDeserializer implements JsonDeserializer<Flash> {
        private static final Gson PLAIN = new Gson();

        @Override
        public Flash deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            return PLAIN.fromJson(json, Flash.class);
        }
    }
}

// Stand-in for app.symbols.ble.codec.util.SymbolCodec, the BLE symbol codec that the cuetv
// broadcast library uses (not served). Written from its callers: it reads the engine's detection
// JSON into CUESymbols, turns raw indices into token bytes, and wraps token bytes as BLE service
// data: "CU", the token, one checksum byte (the sum of the token bytes).
// trigger.broadcast.ble.service.data.codec.TriggerDecoder reads it back.
package app.symbols.ble.codec.util;

import com.selrodor.model.CUESymbols;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class SymbolCodec {

    public static final SymbolCodec INSTANCE = new SymbolCodec();

    private static final byte[] MAGIC = {'C', 'U'};

    private SymbolCodec() {
    }

    /** The symbols of an engine detection ({"raw-indices": "...", ...}). */
    public CUESymbols parseSymbols(String json) {
        try {
            return new CUESymbols(new JSONObject(json).optString("raw-indices", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Input JSON is not a detection", e);
        }
    }

    /** The token bytes of raw indices such as "3.1.4": their UTF-8 text. */
    public byte[] indicesToBytes(String indices) {
        return indices.getBytes(StandardCharsets.UTF_8);
    }

    /** Wraps token bytes as service data. */
    public byte[] encode(byte[] bytes) {
        final int length = MAGIC.length + bytes.length + 1;
        final byte[] data = new byte[length];
        System.arraycopy(MAGIC, 0, data, 0, MAGIC.length);
        System.arraycopy(bytes, 0, data, MAGIC.length, bytes.length);
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xff;
        }
        data[length - 1] = (byte) sum;
        return data;
    }
}

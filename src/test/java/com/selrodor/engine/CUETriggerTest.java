/*
 * Checks how CUETrigger.parse reads the engine's JSON: each mode string, the raw indices, the
 * latency and the payload.
 */
package com.selrodor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CUETriggerTest {

    /**
     * Only the mode varies; generation 1, indices 1.2.1 and a latency of 40 ms stay fixed.
     */
    private static CUETrigger parse(String mode) {
        return CUETrigger.parse("{\"generation\":1,\"mode\":\"" + mode + "\",\"raw-indices\":\"1.2.1\",\"latency_ms\":40}");
    }

    @Test
    public void readsEachMode() {
        assertEquals(CUETrigger.MODE_TRIGGER, parse("trigger").getMode());
        // HR is read as the same mode as trigger, and an unknown string such as chirp gives
        // MODE_UNKNOWN instead of failing.
        assertEquals(CUETrigger.MODE_TRIGGER, parse("HR").getMode());
        assertEquals(CUETrigger.MODE_MULTI_TRIGGER, parse("multi_trigger").getMode());
        assertEquals(CUETrigger.MODE_LIVE, parse("live").getMode());
        assertEquals(CUETrigger.MODE_LL, parse("ll").getMode());
        assertEquals(CUETrigger.MODE_DATA, parse("data").getMode());
        assertEquals(CUETrigger.MODE_UNKNOWN, parse("chirp").getMode());
        CUETrigger trigger = parse("trigger");
        assertEquals("1.2.1", trigger.getRawIndices());
        // The latency is only checked to be at least the 40 ms in the payload.
        assertTrue(trigger.getLatency() >= 40);
    }

    @Test
    public void triggerWithoutPayloadHasAnEmptyPayload() {
        assertTrue(parse("trigger").getPayload().isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void payloadWithoutModeIsNoTrigger() {
        // A missing mode throws, unlike an unknown one.
        CUETrigger.parse("{\"generation\":1,\"raw-indices\":\"1.2.1\",\"latency_ms\":0}");
    }
}

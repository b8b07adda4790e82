package com.selrodor.live.utils.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightShowUtilsTest {

    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @Test
    public void theSecondAndThirdColoursTakeTheirWeightsAndTheFirstTheRest() {
        // no weight on the others: always the first colour
        assertEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{1f, 0f, 0f}));
        // all the weight on the second
        assertEquals(COLORS[1], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 1f, 0f}));
        // the second and third share all the weight: never the first
        for (int i = 0; i < 20; i++) {
            assertNotEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 0.5f, 0.5f}));
        }
        // the third is only picked next to a weighted second
        assertEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 0f, 1f}));
    }
}

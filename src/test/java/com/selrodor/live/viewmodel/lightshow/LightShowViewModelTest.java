/*
 * Checks how LightShowViewModel turns live triggers into show actions, with event data parsed from
 * inline JSON so only the fields under test are set.
 */
package com.selrodor.live.viewmodel.lightshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightShowViewModelTest {

    @Test
    public void aSyncFlashAfterAZeroPeriodStopsTheStrobe() {
        // Two live triggers of service 301: 5.3.1 with type 55 and intensity 0, 5.3.2 with type 52
        // and no intensity.
        final CUEData data = new Gson().fromJson("{\"services\":{\"liveManagers\":[{"
                + "\"service\":{\"serviceId\":301},\"liveManagerTriggers\":["
                + "{\"symbolString\":\"5.3.1\",\"liveJson\":{\"type\":55,\"intensity\":0}},"
                + "{\"symbolString\":\"5.3.2\",\"liveJson\":{\"type\":52}}]}]}}", CUEData.class);
        final LightShowViewModel model = new LightShowViewModel(RuntimeEnvironment.getApplication());
        final List<ShowEvent> actions = new ArrayList<>();
        model.getActions().observeForever(actions::add);

        assertTrue(model.playTone(data, CUETone.live("5.3.1"), null));
        assertTrue(model.playTone(data, CUETone.live("5.3.2"), null));
        // Both tones are accepted; the last action is then a PlaybackEvent with enabled FALSE. The
        // cast fails if the last action is any other ShowEvent.
        assertEquals(Boolean.FALSE, ((PlaybackEvent) actions.get(actions.size() - 1)).enabled);
    }
}

/*
 * Parses one Web View UPN with one trigger and no buttons using Gson, starts UpnController on it
 * with a tone built from that trigger, and checks through a recording listener that only the web
 * view is prepared.
 */
package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.model.upn.CUEUpnContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * UpnController with a UPN that has no buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnControllerTest {
    /**
     * One entry per listener call, in call order; parameters are recorded only where the test
     * checks them, the url and the button count.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each callback appends a short tag, so the assertions can tell which callbacks ran and in
     * what order.
     */
    private final UpnController.UpnListener listener = new UpnController.UpnListener() {
        @Override public void showNextImage() { calls.add("next"); }
        @Override public void prepareImages(List<String> images) { calls.add("images"); }
        @Override public void prepareWebview(String url) { calls.add("web " + url); }
        @Override public void prepareMap(double lat, double lng, String title, String description) { calls.add("map"); }
        @Override public void prepareButtons(List<? extends CUEUpnButton> buttons) { calls.add("buttons " + buttons.size()); }
        @Override public void startIntent(Intent intent) { calls.add("intent"); }
        @Override public void cancelUpn() { calls.add("cancel"); }
    };

    @Test
    public void aUpnWithoutButtonsShowsOnlyItsContent() {
        final CUEData data = new Gson().fromJson("{\"services\":{\"upns\":[{"
                + "\"service\":{\"serviceId\":9,\"triggers\":[{\"symbolString\":\"4.9.1\",\"timeOffset\":0}]},"
                + "\"upnJson\":{\"type\":\"Web View\",\"url\":\"http://127.0.0.1:8089/web/info.html\"}}]}}",
                CUEData.class);
        final CUEUpnContainer upn = data.getServices().getUpns().get(0);

        // The tone comes from the UPN's own symbol "4.9.1" with zero offsets; start must accept
        // it.
        assertTrue(new UpnController(listener).start(data, CUETone.fromTrigger(upn, "4.9.1", 0, 0)));
        // Exactly one call means prepareButtons was not invoked at all, not even with an empty
        // list.
        assertEquals(1, calls.size());
        assertEquals("web http://127.0.0.1:8089/web/info.html", calls.get(0));
    }
}

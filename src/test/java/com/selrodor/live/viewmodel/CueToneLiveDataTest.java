/*
 * Drives CUEToneViewModel through its trigger sources (the CUEEngine singleton,
 * ToneBroadcastReceiver, direct processTone calls and RestoreTriggerStore) and records each
 * CUETone its trigger LiveData emits in one shared list. setUp parses the sample event file with
 * CueDataParser into a LiveData the view models bind to, so ids and types come from that file.
 * Tones reach the observer through the main looper, so tests wait by idling it in a loop. tearDown
 * detaches the observer from every model made and turns the engine off, since the singleton
 * outlives each test.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.RestoreTriggerStore;
import com.selrodor.live.repository.datasource.CueDataParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Triggers reaching CUEToneViewModel, resolved against the sample event data of stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class CueToneLiveDataTest {
    private Application app;
    private MutableLiveData<CUEData> data;
    private final List<CUEToneViewModel> models = new ArrayList<>();
    private final List<CUETone> tones = new ArrayList<>();
    /**
     * One observer shared by every view model, so removeObserver in tearDown finds it and tones
     * from all models land in one list in arrival order.
     */
    private final Observer<CUETone> observer = tones::add;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8);
        // Parsed once per test; a second view model binds to the same LiveData, as the app would
        // after a restart with the same event.
        data = new MutableLiveData<>(new CueDataParser(app).parseData(json));
    }

    @After
    public void tearDown() {
        // observeForever has no lifecycle to end it, so the observer stays attached until removed
        // here.
        for (CUEToneViewModel model : models) model.getTrigger().removeObserver(observer);
        // The engine is one process-wide instance; switching transmitting off and releasing it
        // keeps engineHearsQueuedSymbols' setup from reaching later tests.
        CUEEngine.getInstance().setTransmittingEnabled(false);
        CUEEngine.getInstance().release();
    }

    /** A CUEToneViewModel as CUEViewModelFactory makes it, observed as CUEController does. */
    private CUEToneViewModel newViewModel() {
        CUEToneViewModel model = new CUEToneViewModel(app);
        model.bindCueData(data);
        model.getTrigger().observeForever(observer);
        models.add(model);
        return model;
    }

    private CUETone awaitTone(int count) throws InterruptedException {
        // Waits up to 5 s, each round idling the main looper to deliver posted emissions and
        // sleeping so background threads can post more; then asserts exactly count tones came, so
        // an extra emission also fails, and returns the latest.
        long end = System.currentTimeMillis() + 5000;
        while (tones.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, tones.size());
        return tones.get(count - 1);
    }

    @Test
    public void engineHearsQueuedSymbols() throws Exception {
        newViewModel();
        // Granted so the engine's listening is allowed under Robolectric's shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CUEEngine engine = CUEEngine.getInstance();
        // Setup must succeed before transmitting and listening are switched on.
        assertEquals(CUEEngine.SUCCESS, engine.setupWithAPIKey(app, "sample-key"));
        engine.setTransmittingEnabled(true);
        engine.startListening();

        // queueTrigger feeds a symbol as if heard; in the sample data 1.2.1 resolves to id 102 of
        // type 2.
        engine.queueTrigger("1.2.1");
        CUETone lightShow = awaitTone(1);
        assertEquals(102, lightShow.getId());
        assertEquals(2, lightShow.getType());
        assertEquals("1.2.1", lightShow.getTrigger());

        // the sample data's demo light show symbol
        engine.queueTrigger("1.1.1");
        CUETone demo = awaitTone(2);
        assertTrue(demo.isDemo());
        assertEquals(2, demo.getType());

        // A live symbol resolves to the shared LIVE_ID rather than an id from the data, keeping
        // its trigger.
        engine.queueLive("5.1.1");
        CUETone live = awaitTone(3);
        assertEquals(CUETone.LIVE_ID, live.getId());
        assertEquals("5.1.1", live.getTrigger());
    }

    @Test
    public void broadcastToneArrives() throws Exception {
        newViewModel();
        // sendTone returns true once the broadcast is sent; 2.2.1 maps to id 302 of type 3 in the
        // sample data.
        assertTrue(ToneBroadcastReceiver.sendTone(app, "2.2.1"));
        CUETone tone = awaitTone(1);
        assertEquals(302, tone.getId());
        assertEquals(3, tone.getType());
    }

    @Test
    public void upnCooldownDropsARepeat() throws Exception {
        CUEToneViewModel model = newViewModel();
        model.processTone("4.1.1");
        assertEquals(201, awaitTone(1).getId());
        // The repeat inside the cooldown still emits a tone, but as UNKNOWN_ID with its trigger
        // kept.
        model.processTone("4.1.1");
        CUETone repeat = awaitTone(2);
        assertEquals(CUETone.UNKNOWN_ID, repeat.getId());
        assertEquals("4.1.1", repeat.getTrigger());
    }

    @Test
    public void showTriggerIsRestoredAfterARestart() throws Exception {
        newViewModel().processTone("1.2.1");
        CUETone heard = awaitTone(1);

        // A second model made afterwards, as after a restart, emits the saved show trigger again
        // with the original timestamp.
        newViewModel();
        CUETone restored = awaitTone(2);
        assertEquals(102, restored.getId());
        assertEquals(heard.getTimestamp(), restored.getTimestamp());
    }

    @Test
    public void expiredSavedTriggerIsIgnoredAndCleared() throws Exception {
        RestoreTriggerStore store = new RestoreTriggerStore(app);
        // The last argument puts the trigger a minute in the past, which counts as expired: the
        // new model emits IGNORE_ID and clears the store.
        store.saveTrigger(new RestoreTriggerStore.TriggerSource(0, "1.2.1", 0L, System.currentTimeMillis() - 60000L));

        newViewModel();
        CUETone tone = awaitTone(1);
        assertEquals(CUETone.IGNORE_ID, tone.getId());
        assertNull(store.getTrigger());
    }
}

package com.selrodor.live.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEBleScannerReceiver;
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEStartTest;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.stubs.server.StubServer;
import com.selrodor.token.CueTokenFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.symbols.ble.codec.util.SymbolCodec;

/**
 * BLE triggers in the app started as SplashActivity starts it, on a device with Bluetooth LE and
 * the permissions held, on Robolectric's Bluetooth shadows; the process lifecycle follows the
 * activity. A first start: nothing is cached, and the stub server serves the sample event, where
 * UPN 201 ("Half-price drinks") is triggered by 4.1.1 and is BLE-enabled, and the relay may run.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBroadcastTest {
    private static final String UPN_TRIGGER = "4.1.1";

    private Application app;
    private ActivityController<CUEActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps the first Application it is given, with the receivers that
        // earlier tests registered, in a static; each test has an Application of its own
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        RecordingAdvertiser.advertised = null;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The app from its start with BLE on the device and every permission held, its scan on. */
    private void startApp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        controller = CUEStartTest.start(null);
        CUEStartTest.await("the app's scan", () -> shadowOf(scanner()).getActiveScans().size() == 1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Stops the activity: the process lifecycle stops after its delay. */
    private void stopApp() {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private PendingIntent appScan() {
        return shadowOf(scanner()).getActiveScans().get(0).pendingIntent();
    }

    /** A scan result advertising the trigger as service data under the CUE service UUID. */
    private static ScanResult scanResult(String trigger) {
        byte[] data = SymbolCodec.INSTANCE.encode(CueTokenFactory.from(trigger));
        byte[] advertisement = new byte[4 + data.length];
        advertisement[0] = (byte) (3 + data.length);
        advertisement[1] = 0x16; // service data, 16-bit UUID 0x0001
        advertisement[2] = 0x01;
        advertisement[3] = 0x00;
        System.arraycopy(data, 0, advertisement, 4, data.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L);
    }

    private static Intent scanResults(String trigger) {
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(scanResult(trigger));
        return new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /** The Oreo scanners' receivers registered in the app (the manifest receiver left out). */
    private int scannerReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof CUEBleScannerReceiver && !(receiver instanceof CUEBleBroadcastReceiver)) count++;
        }
        return count;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void assertUpnNotification() throws InterruptedException {
        CUEStartTest.await("the notification", () -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("Half-price drinks", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UPN_TRIGGER, tap.getStringExtra("arg:trigger"));
    }

    @Test
    public void theRunningAppTakesAScannedUpnRelaysItAndHandsOverToTheBackgroundJob() throws Exception {
        startApp();
        appScan().send(app, 0, scanResults(UPN_TRIGGER));
        CUEStartTest.await("the UPN", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
        // the relay advertises what was heard
        CUEStartTest.await("the advertisement", () -> RecordingAdvertiser.advertised != null);
        assertArrayEquals(SymbolCodec.INSTANCE.encode(CueTokenFactory.from(UPN_TRIGGER)),
                RecordingAdvertiser.advertised.getServiceData().get(ParcelUuid.fromString(CUEBleUtils.SERVICE_UUID)));
        // another trigger heard before the platform has started the first set is relayed as well
        byte[] second = SymbolCodec.INSTANCE.encode(CueTokenFactory.from("4.2.1"));
        appScan().send(app, 0, scanResults("4.2.1"));
        CUEStartTest.await("the second advertisement", () -> Arrays.equals(second,
                RecordingAdvertiser.advertised.getServiceData().get(ParcelUuid.fromString(CUEBleUtils.SERVICE_UUID))));
        // the app took it: the manifest receiver stood back and nothing was notified
        assertTrue(notifications().isEmpty());
        assertEquals(1, scannerReceivers());

        stopApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the app's scan stopped with it
        assertEquals(0, scannerReceivers());
        assertEquals(0, shadowOf(scanner()).getActiveScans().size());
        // the job's execution window starts 5 s after the stop: CUEBroadcastReceiverService runs a
        // session, the only scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, scannerReceivers());
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scannerReceivers());
        // the app's own scan is back, and the job's stop left it on
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        // cancelled: it doesn't come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, scannerReceivers());
    }

    @Test
    public void bluetoothTurnedOffAndOnLeavesOneScannerReceiver() throws Exception {
        startApp();
        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scannerReceivers());
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scannerReceivers());
    }

    @Test
    public void aUpnScannedInTheBackgroundIsNotified() throws Exception {
        startApp();
        stopApp();
        // the job's scan, 5 s after the stop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(scanner()).getActiveScans().get(0).pendingIntent().send(app, 0, scanResults(UPN_TRIGGER));
        assertUpnNotification();
    }

    @Test
    public void manifestReceiverHandlesScanResults() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = scanResults(UPN_TRIGGER)
                .setAction(CUEBleScannerReceiver.ACTION_BLE_SCAN).setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        assertUpnNotification();
        // the next scan results are relayed by the same relay service: the process lifecycle
        // holds no new one
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void aUpnAfterABleOffUpnOfTheSameTriggerIsNotified() throws Exception {
        // the cached event lists UPN 202, BLE off, first and on UPN 201's trigger too
        JsonObject event = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray upns = event.getAsJsonObject("services").getAsJsonArray("upns");
        upns.add(upns.remove(0));
        upns.get(0).getAsJsonObject().getAsJsonObject("service").getAsJsonArray("triggers").get(0)
                .getAsJsonObject().addProperty("symbolString", UPN_TRIGGER);
        new LocalDataSource(app).writeData(event.toString());
        app.sendBroadcast(scanResults(UPN_TRIGGER)
                .setAction(CUEBleScannerReceiver.ACTION_BLE_SCAN).setPackage(app.getPackageName()));
        assertUpnNotification();
    }
}

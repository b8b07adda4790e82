package com.selrodor.live.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEBleScannerReceiver;
import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.datasource.CueDataParser;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.live.viewmodel.CueToneLiveData;
import com.selrodor.token.CueTokenFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.symbols.ble.codec.util.SymbolCodec;
import trigger.broadcast.ble.service.data.codec.TriggerDecoder;

/**
 * BLE triggers on Robolectric's Bluetooth shadows, with the sample event data as the app's cache:
 * UPN 201 ("Half-price drinks") is triggered by 4.1.1 and is BLE-enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBroadcastTest {
    private static final String UPN_TRIGGER = "4.1.1";

    private Application app;
    private String json;
    private LifecycleRegistry process;
    private final List<Object> processObservers = new ArrayList<>();
    private CueToneLiveData appTones;
    private final List<CUETone> tones = new ArrayList<>();
    private final Observer<CUETone> toneObserver = tones::add;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps the first Application it is given, with the receivers that
        // earlier tests registered, in a static; each test has an Application of its own
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        json = new String(Files.readAllBytes(Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8);
        // the cached event data that BleTriggerProcessor reads
        new LocalDataSource(app).writeData(json);
        ApiKeyStore.instance.init(app);
        RecordingAdvertiser.advertised = null;
        // the host's process lifecycle, in the background to begin with
        process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @After
    public void tearDown() {
        for (Object observer : processObservers) process.removeObserver((androidx.lifecycle.LifecycleObserver) observer);
        if (appTones != null) appTones.removeObserver(toneObserver);
    }

    /** The app's tone stream as CUEToneViewModel gives it, observed. */
    private void observeAppTones() {
        appTones = new CueToneLiveData(app);
        appTones.attachSource(new MutableLiveData<>(new CueDataParser(app).parseData(json)));
        appTones.observeForever(toneObserver);
    }

    private CUEBroadcastLifecycle startBroadcastLifecycle() {
        CUEBroadcastLifecycle lifecycle = new CUEBroadcastLifecycle(app);
        lifecycle.start();
        processObservers.add(lifecycle);
        return lifecycle;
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

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void assertUpnNotification() throws InterruptedException {
        await("the notification", () -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("Half-price drinks", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UPN_TRIGGER, tap.getStringExtra("arg:trigger"));
    }

    @Test
    public void scannedUpnTriggerBecomesItsToneInTheApp() throws Exception {
        observeAppTones();
        startBroadcastLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());

        PendingIntent scan = shadowOf(scanner()).getActiveScans().get(0).pendingIntent();
        scan.send(app, 0, scanResults(UPN_TRIGGER));
        await("the tone", () -> !tones.isEmpty());
        assertEquals(201, tones.get(0).getId());
        assertEquals(1, tones.get(0).getType());
        // the manifest receiver stands back while the app's scanner receiver takes the results
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, tones.size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void scannedUpnTriggerIsNotifiedWhenTheAppDoesNotTakeIt() throws Exception {
        startBroadcastLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        shadowOf(scanner()).getActiveScans().get(0).pendingIntent().send(app, 0, scanResults(UPN_TRIGGER));
        assertUpnNotification();
    }

    @Test
    public void processStopSchedulesTheBackgroundJobAndStartCancelsIt() throws Exception {
        startBroadcastLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals(1, scannerReceivers());

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, scannerReceivers());
        // the job's execution window starts after 5 s: CUEBroadcastReceiverService runs a session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, scannerReceivers());

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scannerReceivers());
        // cancelled: it doesn't come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, scannerReceivers());
    }

    @Test
    public void manifestReceiverHandlesScanResults() throws Exception {
        Intent intent = scanResults(UPN_TRIGGER)
                .setAction(CUEBleScannerReceiver.ACTION_BLE_SCAN).setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        assertUpnNotification();
    }

    @Test
    public void heardTriggerIsRelayedWithTheEncodedBytes() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // as BroadcastServiceFactory makes it when cue_relay_ble is on
        CUEBroadcastService service = CUEBroadcastService.COMPANION.create(app, CUEBleUtils.SERVICE_UUID, ProcessLifecycleOwner.get());
        processObservers.add(service);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        new BleTriggerProcessor(app, service).onCueTriggerHeard(UPN_TRIGGER);
        await("the advertisement", () -> RecordingAdvertiser.advertised != null);
        byte[] advertised = RecordingAdvertiser.advertised.getServiceData().get(ParcelUuid.fromString(CUEBleUtils.SERVICE_UUID));
        assertNotNull(advertised);
        assertArrayEquals(SymbolCodec.INSTANCE.encode(CueTokenFactory.from(UPN_TRIGGER)), advertised);
        assertEquals(UPN_TRIGGER, TriggerDecoder.decode(advertised));
    }
}

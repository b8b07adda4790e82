/*
 * Builds the ScanSettings shared by LollipopScanner and OreoScanner: low-latency scanning with
 * each result reported at once, plus options only available from API 23 and API 26.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class ScanSettingsBuilder {

    public final ScanSettings buildSettings() {
        ScanSettings.Builder scanSettings = new ScanSettings.Builder();
        scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A delay of 0 reports each result immediately instead of batching them.
        scanSettings.setReportDelay(0);

        // These setters exist from API 23: report every match, match aggressively and allow the
        // most advertisements per filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            scanSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            scanSettings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Legacy mode only scans legacy advertisements, and PHY_LE_ALL_SUPPORTED applies only
            // when legacy is false; both setters exist from API 26.
            scanSettings.setLegacy(true);
            scanSettings.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }

        ScanSettings settings = scanSettings.build();
        Intrinsics.checkNotNullExpressionValue(settings, "scanSettings.build()");
        return settings;
    }

    private ScanSettingsBuilder() {
        // prevent instance creation
    }

    public static final ScanSettingsBuilder INSTANCE = new ScanSettingsBuilder();
}

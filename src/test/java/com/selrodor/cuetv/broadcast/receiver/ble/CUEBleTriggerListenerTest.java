/*
 * Feeds hand-built BLE scan records to CUEBleTriggerListener and checks which triggers reach its
 * callback: only decoded ones under its own service UUID, and not one equal to the trigger just
 * heard.
 */
package com.selrodor.cuetv.broadcast.receiver.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils;
import com.selrodor.token.CueTokenFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.symbols.ble.codec.util.SymbolCodec;

/**
 * The listener's repeat filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEBleTriggerListenerTest {

    /**
     * Builds one advertisement structure of type 0x16, 16-bit UUID service data. The length byte
     * counts the type byte, the two UUID bytes (low byte first) and the data, so 5 data bytes give
     * length 8 in a 9-byte array. The record is parsed through ScanRecord's hidden parseFromBytes.
     */
    private static ScanRecord record(int uuid16, byte[] data) {
        byte[] advertisement = new byte[4 + data.length];
        advertisement[0] = (byte) (3 + data.length);
        advertisement[1] = 0x16;
        advertisement[2] = (byte) uuid16;
        advertisement[3] = (byte) (uuid16 >> 8);
        System.arraycopy(data, 0, advertisement, 4, data.length);
        return ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
    }

    private static byte[] encoded(String trigger) {
        // Encodes a trigger the way the listener expects to receive it: its UTF-8 token passed
        // through SymbolCodec.
        return SymbolCodec.INSTANCE.encode(CueTokenFactory.from(trigger));
    }

    @Test
    public void repeatedTriggerIsDroppedAndOtherServicesIgnored() {
        List<String> heard = new ArrayList<>();
        CUEBleTriggerListener listener = new CUEBleTriggerListener(CUEBleUtils.SERVICE_UUID, heard::add);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        listener.onDeviceFound(device, -60, record(0x0001, encoded("4.1.1")));
        listener.onDeviceFound(device, -60, record(0x0001, encoded("4.1.1")));
        listener.onDeviceFound(device, -60, record(0x0002, encoded("1.2.1")));
        listener.onDeviceFound(device, -60, record(0x0001, "noise".getBytes()));
        listener.onDeviceFound(device, -60, null);
        listener.onDeviceFound(device, -60, record(0x0001, encoded("1.2.1")));
        listener.onDeviceFound(device, -60, record(0x0001, encoded("4.1.1")));

        // The second 4.1.1 is a repeat and is dropped; the 0x0002 record, the noise and the null
        // record give nothing; 4.1.1 after 1.2.1 is heard again.
        assertEquals(Arrays.asList("4.1.1", "1.2.1", "4.1.1"), heard);
    }
}

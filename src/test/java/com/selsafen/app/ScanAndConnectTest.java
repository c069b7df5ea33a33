/*
 * Checks scanning, device lookup and connecting through the plugin's channel. It also covers how
 * the scanner filters advertisements, resumes after Bluetooth goes off and on or a scan fails, and
 * forgets devices it no longer hears. advertise and switchBluetooth work on the Robolectric
 * Bluetooth shadows directly. advertise builds a raw advertisement and hands it to every scan
 * callback the scanner registered. switchBluetooth changes the adapter state, broadcasts the
 * change as Android does, then lets the host settle.
 */
package com.selsafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.dortatra.fi.selsafen_framework.SFFramework.SelsaFenBluetoothScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScanAndConnectTest extends AppTestBase {
    @Test
    public void scansAndFindsDevices() throws Exception {
        call("startScanning", null);
        // The idle gives the three devices the host sets up time to be heard.
        host.idle(1500);
        assertEquals("true", call("isScanning", null));
        JSONArray devices = new JSONArray(call("getBluetoothDevices", null));
        assertEquals(3, devices.length());
        JSONObject first = devices.getJSONObject(0);
        assertEquals("100001", first.getString("device_id"));
        assertEquals("01", first.getString("label"));
        assertEquals("ffff01000000100001000000", first.getString("advertising_string"));
        assertEquals(-60, first.getInt("rssi_val"));
        assertEquals("true", call("deviceExists", "100002"));
        assertEquals("false", call("deviceExists", "999999"));
        // A null id is an error, while an unknown id is simply false.
        assertTrue(call("deviceExists", null).startsWith("error"));
        assertEquals("{\"deviceType\":\"0a\",\"deviceStatus\":\"00\",\"deviceId\":\"200001\",\"pairedId\":\"000000\"}",
                call("getDeviceMfgData", "200001"));
        // An id that matches no device gives an object with all four fields empty rather than an
        // error.
        assertEquals("{\"deviceType\":\"\",\"deviceStatus\":\"\",\"deviceId\":\"\",\"pairedId\":\"\"}", call("getDeviceMfgData", "1"));
        call("stopScanning", null);
        assertEquals("false", call("isScanning", null));
    }

    @Test
    public void connectsAndShowsTheDeviceValues() throws Exception {
        connect("100002");
        assertEquals("true", call("isDeviceConnected", null));
        JSONObject stats = stats();
        assertEquals("connected", stats.getString("deviceState"));
        assertEquals("5f6d1000000040008000000000100002", stats.getString("deviceUuid"));
        assertEquals("100002", stats.getString("deviceTxUid"));
        // The second stand-in differs from the defaults: builds one higher, more power, less battery
        assertEquals(8, stats.getInt("deviceAppFirmwareBuild"));
        assertEquals("1.4", stats.getString("deviceRadioFirmwareVersion"));
        assertEquals(12.25, stats.getDouble("deviceVoltagePwr"), 0.001);
        assertEquals(3.2, stats.getDouble("deviceVoltageBat"), 0.001);
        assertEquals(9, stats.getInt("radioSpreadingFactor"));
        assertEquals(9600, stats.getInt("rs232BaudRate"));
        assertEquals(true, stats.getBoolean("resetPowerOn"));
        assertEquals(true, stats.getBoolean("deviceLoaded"));
        // The UUID returned here is the stats deviceUuid with the dashes added.
        assertEquals("\"5f6d1000-0000-4000-8000-000000100002\"", call("getHardwareTypeUuid", null));
        // An unknown id gets an empty-string answer and leaves the selected device unchanged.
        assertEquals("\"\"", call("connectToDevice", "abcdef"));
        assertEquals("5f6d1000000040008000000000100002", stats().getString("deviceUuid"));
    }

    @Test
    public void disconnectsAndSelectsTheFirstConnectedDevice() throws Exception {
        connect("100001");
        // After a second device is connected, refreshing puts the selection back on device 100001,
        // the first one connected.
        call("connectToDevice", "100002");
        call("refreshConnectedDevice", null);
        assertEquals("5f6d1000000040008000000000100001", stats().getString("deviceUuid"));
        call("disconnectAllDevices", true);
        // Disconnecting takes time, and the state reads disconnected after 3 s of app time. A
        // string in place of the boolean is refused with an error.
        host.idle(3000);
        assertEquals("disconnected", stats().getString("deviceState"));
        assertTrue(call("disconnectAllDevices", "yes").startsWith("error"));
    }

    private void advertise(String address, String name, byte[] manufacturerData) {
        // Builds a raw advertising payload of two AD structures. Each starts with a length byte
        // counting the type byte plus the data, then the type: 9 is the complete local name and
        // 0xFF is manufacturer-specific data, as the Bluetooth assigned numbers define.
        byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(9);
        record.writeBytes(nameBytes);
        record.write(manufacturerData.length + 1);
        record.write(0xFF);
        record.writeBytes(manufacturerData);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Uses RSSI -70 and timestamp 0. The result bypasses the scanner and goes straight to each
        // registered callback, just as a live scan would report it.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()), -70, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void keepsOnlyWellFormedAndExpectedAdvertisements() {
        // Each advertisement tests one rule. The first has a 9-byte manufacturer record, one byte
        // shorter than the full one. The second has a different name, and the third uses the
        // DfuTarg name. Only the fourth, with a full record and the expected name, makes device
        // 300001 known.
        call("startScanning", null);
        byte[] shortRecord = {(byte) 0xFF, (byte) 0xFF, 1, 0, 0, 0, 0x30, 0, 0x01};
        byte[] fullRecord = {1, 0, 0, 0, 0x30, 0, 0x01, 0, 0, 0};
        advertise("AA:00:00:00:00:01", "SURE-FI SHORT", shortRecord);
        advertise("AA:00:00:00:00:02", "OTHER", fullRecord);
        advertise("AA:00:00:00:00:03", "DfuTarg", fullRecord);
        assertEquals("false", call("deviceExists", "300001"));
        advertise("AA:00:00:00:00:04", "SURE-FI FULL", fullRecord);
        assertEquals("true", call("deviceExists", "300001"));
        // Apart from the host's devices, whose keys start with 5f6d, only the fourth address may
        // appear in the scan results, so the rejected advertisements were not stored either.
        assertEquals("[]", SelsaFenBluetoothScanner.Companion.getInstance(host.controller.get()).getScanResults()
                .keySet().stream().filter(key -> !key.startsWith("5f6d") && !key.equals("AA:00:00:00:00:04")).toList().toString());
    }

    private void switchBluetooth(int state) {
        // The shadow's state is set before the broadcast, so anything the app reads while handling
        // the broadcast agrees with it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        host.controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        host.settle();
    }

    @Test
    public void scansAgainAfterBluetoothComesBackOrAScanFails() {
        call("startScanning", null);
        // with the phone's "Bluetooth scanning" setting off, there is no LE scanner while the adapter is off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals("false", call("isScanning", null));
        // While Bluetooth is off, starting a scan answers null and starts nothing. Switching it
        // back on resumes scanning without another call.
        assertEquals("null", call("startScanning", null));
        assertEquals("false", call("isScanning", null));
        switchBluetooth(BluetoothAdapter.STATE_ON);
        assertEquals("true", call("isScanning", null));
        // Every registered callback reports an internal error, and the scanner must still report
        // scanning afterwards.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals("true", call("isScanning", null));
    }

    @Test
    public void dropsADeviceNotHeardForTwentySeconds() {
        // Device 200001 was last heard about 1.5 s in. It is still listed 15 s after it stops
        // advertising and is gone after 21 s, which brackets the twenty-second limit; 100001,
        // still advertising, stays listed.
        call("startScanning", null);
        host.idle(1500);
        device("200001").setAdvertising(false);
        host.idle(15000);
        assertEquals("true", call("deviceExists", "200001"));
        host.idle(6000);
        assertEquals("false", call("deviceExists", "200001"));
        assertEquals("true", call("deviceExists", "100001"));
    }
}

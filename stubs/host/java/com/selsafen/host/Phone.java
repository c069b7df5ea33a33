// Stand-in for the phone's Bluetooth LE adapter, built on Robolectric's Bluetooth shadows.
// It switches Bluetooth LE on and, every second of looper time, delivers the advertising of
// the registered device stand-ins to the scan callbacks the app has started.
package com.selsafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;

public final class Phone {
    private static final long ADVERTISING_PERIOD_MS = 1000;
    /**
     * Every result reports this same signal strength, where a real scan reports what was received.
     */
    private static final int RSSI = -60;

    private static final List<DeviceStandIn> devices = new ArrayList<>();
    private static final Runnable tick = Phone::advertise;
    private static Handler handler;

    private Phone() {
    }

    // Call before the app starts: the app finds Bluetooth LE present and on.
    public static void switchOn(Context context) {
        devices.clear();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // getBluetoothLeScanner() answers null unless the shadow's LE state is ON (adapter on)
        // or BLE_ON (adapter off, BLE scan always available); in airplane mode it is null.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, ADVERTISING_PERIOD_MS);
    }

    static void add(DeviceStandIn device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    private static void advertise() {
        handler.postDelayed(tick, ADVERTISING_PERIOD_MS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (DeviceStandIn device : new ArrayList<>(devices)) {
            if (!device.isAdvertising()) {
                continue;
            }
            ScanResult result = new ScanResult(
                    adapter.getRemoteDevice(device.advertisedAddress()),
                    ScanRecord.parseFromBytes(device.scanRecord()),
                    RSSI,
                    SystemClock.elapsedRealtimeNanos());
            // Every started scan gets every advertising device, whatever filters or settings it
            // was started with; Android delivers only results that match the scan's filters.
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}

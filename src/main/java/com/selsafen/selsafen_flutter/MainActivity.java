/*
 * Hosts the Flutter UI, passes activity lifecycle callbacks on to the SelsaFenBluetoothScanner,
 * and asks for the scanner's runtime permissions when it is created. configureFlutterEngine opens
 * an event channel backed by a single PermissionChannelHandler. onRequestPermissionsResult pushes
 * the outcome of request code 1 through that handler. If no Dart listener is attached yet, the
 * handler keeps the latest event and delivers it once listening starts.
 */
package com.selsafen.selsafen_flutter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;

import com.dortatra.fi.selsafen_framework.SFFramework.SelsaFenBluetoothScanner;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class MainActivity extends FlutterActivity implements LifecycleObserver {

    /**
     * This has to equal the channel name the Dart side listens on, or that stream gets no events.
     */
    private final String channelName = "selsafen.com/permissions";
    /**
     * The same instance serves as the channel's stream handler and receives permission results, so
     * a result sent before Dart listens is held here rather than lost.
     */
    private final PermissionChannelHandler permissionHandler = new PermissionChannelHandler();
    /**
     * What the Bluetooth scanner needs. They are asked for with request code 1, whose result
     * onRequestPermissionsResult reports.
     */
    private static final String[] SCANNER_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        EventChannel permissionEventChannel = new EventChannel(messenger, channelName);
        permissionEventChannel.setStreamHandler(permissionHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Like the other lifecycle methods, this fetches the scanner through getInstance(this)
        // each time instead of keeping it in a field.
        SelsaFenBluetoothScanner.Companion.getInstance(this).onCreate(savedInstanceState);
        // A single missing permission is enough to request all three together, and the break stops
        // a second request. Example: with only BLUETOOTH_SCAN granted, BLUETOOTH_CONNECT fails the
        // check and all three are asked for once under code 1.
        for (String permission : SCANNER_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(SCANNER_PERMISSIONS, 1);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelsaFenBluetoothScanner.Companion.getInstance(this).onDestroy();

    }


    @Override
    protected void onPause() {
        super.onPause();
        // An activity pause goes to the scanner's onPauseHandler, while the scanner's onPause is
        // called from onStop instead.
        SelsaFenBluetoothScanner.Companion.getInstance(this).onPauseHandler();

    }

    @Override
    public void onRequestPermissionsResult(int rawRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(rawRequestCode, permissions, grantResults);

        // Only code 1, the one onCreate uses, is handled here; any other code does nothing beyond
        // the call to super.
        switch (rawRequestCode) {
            case 1:
                // An empty grantResults array (an interrupted request) counts as denied. Only the
                // first permission is reported, as a map from its name to 1 (granted) or 0 (denied).
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission allowed by the user
                    permissionHandler.sendEvent(MapsKt.mapOf(TuplesKt.to(permissions[0], 1)));
                } else {
                    // Permission denied by the user; an interrupted request names no permission,
                    // so the first one asked for is reported
                    String permission = permissions.length == 0 ? SCANNER_PERMISSIONS[0] : permissions[0];
                    permissionHandler.sendEvent(MapsKt.mapOf(TuplesKt.to(permission, 0)));
                }
                return;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the activity has finished resuming before the scanner is
        // told.
        SelsaFenBluetoothScanner.Companion.getInstance(this).onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        SelsaFenBluetoothScanner.Companion.getInstance(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scanner's onPause is driven by the activity stopping, not by the activity's own
        // onPause.
        SelsaFenBluetoothScanner.Companion.getInstance(this).onPause();

    }



}

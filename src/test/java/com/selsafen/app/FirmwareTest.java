package com.selsafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dortatra.fi.selsafen_framework.SFFramework.NotificationActivity;
import com.selsafen.selsafen_flutter.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FirmwareTest extends AppTestBase {
    private final List<String> heard = new ArrayList<>();

    private String update(String type, int size) throws Exception {
        byte[] file = new byte[size];
        new Random(size).nextBytes(file);
        heard.clear();
        host.dart.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onMethodCall(String channel, String method, Object arguments) {
                heard.add(method + " " + host.call("getStats", null).contains("\"firmwareUpdateProgress\":100"));
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        call("startBridgeFirmwareUpdate", Map.of("firmwareType", type, "firmwareFile", file));
        return String.join(",", heard);
    }

    @Test
    public void updatesAppAndRadioFirmware() throws Exception {
        connect("100001");
        assertEquals("onBridgeFirmwareUpdateCompleteCallback true", update("app", 1000));
        assertEquals(1000, device("100001").getAppFirmware().length);
        // Flashing 25 blocks of 800 bytes takes longer than the first status request's delay
        assertEquals("onBridgeFirmwareUpdateCompleteCallback true", update("radio", 20000));
        byte[] sent = new byte[20000];
        new Random(20000).nextBytes(sent);
        assertArrayEquals(sent, device("100001").getRadioFirmware());
        assertTrue(stats().getJSONArray("firmwareUpdateMessages").toString().contains("Flashing radio firmware"));
    }

    @Test
    public void failsForARejectedFileOrAnUnknownType() throws Exception {
        connect("100001");
        assertEquals("onBridgeFirmwareUpdateFailureCallback false", update("app", 70 * 1024));
        assertEquals("onBridgeFirmwareUpdateFailureCallback false", update("modem", 10));
        assertTrue(call("startBridgeFirmwareUpdate", Map.of("firmwareType", "app")).startsWith("error"));
    }

    @Test
    public void bluetoothUpdateStartsTheDfuServiceForTheDeviceInDfuMode() throws Exception {
        connect("100002");
        update("bluetooth", 64);
        host.idle(3000);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.dortatra.fi.selsafen_framework.SFFramework.DfuService", service.getComponent().getClassName());
        assertEquals("C0:FF:EE:10:00:21", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith(".zip"));
    }

    @Test
    public void notificationActivityOpensTheAppAndFinishes() {
        ActivityController<NotificationActivity> notification = Robolectric.buildActivity(NotificationActivity.class).create();
        Intent opened = shadowOf(notification.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(notification.get().isFinishing());
    }
}

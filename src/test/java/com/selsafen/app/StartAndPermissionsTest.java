/*
 * Checks the app's first answers on the method channel, the events on the permissions stream, and
 * that stopping the activity stops the scanner. It also checks how PermissionChannelHandler holds
 * an event sent while nothing listens. The permission test relies on the order of answers, each
 * read from the printed output: the grant, then an interrupted request, then a denial.
 */
package com.selsafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatra.fi.selsafen_framework.SFFramework.SFDevice;
import com.dortatra.fi.selsafen_framework.SFFramework.SelsaFenBluetoothScanner;
import com.selsafen.selsafen_flutter.PermissionChannelHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import io.flutter.plugin.common.EventChannel;

public class StartAndPermissionsTest extends AppTestBase {
    @Test
    public void startsAndAnswersOnTheChannel() {
        assertEquals("\"Android 15\"", call("getPlatformVersion", null));
        assertEquals("not implemented", call("noSuchMethod", null));
        // A wrong argument type gives an error whose message starts with the method's name.
        assertTrue(call("setDemoModeTime", "x").startsWith("error ERROR: setDemoModeTime requires"));
    }

    @Test
    public void reportsThePermissionRequestAndItsResult() {
        assertTrue(output().contains("permissions <- {\"action\":\"okay\"}"));
        host.answerPermissions(true);
        // Granting reports BLUETOOTH_SCAN as 1; the denial at the end reports 0 and must be the
        // last line printed.
        assertTrue(output().contains("permissions <- {\"android.permission.BLUETOOTH_SCAN\":1}"));
        // an interrupted request comes back with both arrays empty and counts as denied
        host.controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(output().contains("permissions <- {\"android.permission.BLUETOOTH_SCAN\":0}"));
        host.answerPermissions(false);
        assertTrue(output().trim().endsWith("permissions <- {\"android.permission.BLUETOOTH_SCAN\":0}"));
    }

    @Test
    public void lifecycleReachesTheScanner() {
        connect("100001");
        SelsaFenBluetoothScanner scanner = SelsaFenBluetoothScanner.Companion.getInstance(host.controller.get());
        // The connected device is the one in state 2, the same test the host applies before
        // counting queued commands.
        SFDevice device = scanner.getConnectedDevices().values().stream().filter(d -> d.connectionState() == 2).findFirst().get();
        assertEquals(List.of(device.getDeviceUuid()), scanner.getConnectedAddresses());
        host.stop();
        assertFalse(scanner.getScanning());
        // Even after the activity is gone, a refresh still leaves module commands queued on the
        // device.
        device.refresh();
        host.idle(1000);
        assertTrue(device.getModuleCommandStackCount() > 0);
    }

    @Test
    public void replaysTheLatestEventHeldWhileNoOneListens() {
        PermissionChannelHandler handler = new PermissionChannelHandler();
        handler.sendEvent(Map.of("a", 1));
        handler.sendEvent(Map.of("b", 0));
        List<Object> events = new ArrayList<>();
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) { }
            public void endOfStream() { }
        };
        // Only the latest waiting event was kept, and it is delivered once: the second onListen
        // adds nothing.
        handler.onListen(null, sink);
        handler.onListen(null, sink);
        assertEquals(List.of(Map.of("b", 0)), events);
        // once Dart cancels, an event waits for the next listener
        handler.onCancel(null);
        handler.sendEvent(Map.of("c", 1));
        assertEquals(List.of(Map.of("b", 0)), events);
        handler.onListen(null, sink);
        assertEquals(List.of(Map.of("b", 0), Map.of("c", 1)), events);
    }
}

/*
 * Checks, against a connected device, that each settings setter, read and action on the plugin's
 * channel changes the device values that getStats reports, and that a bad argument or a refused
 * answer leaves them unchanged. Most tests connect a device, send calls and then read stats.
 * recordStatsAtCallbacks replaces the Dart-side handler so that each callback Dart receives stores
 * a stats snapshot taken at that moment. This proves the values were already updated when the
 * callback ran. That handler replaces the one that prints "<- method" lines, so any check on
 * output() must come before it is installed.
 */
package com.selsafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DeviceSettingsTest extends AppTestBase {
    /**
     * Maps each callback method name to the stats JSON read while that callback ran; a later
     * callback of the same name overwrites the earlier snapshot.
     */
    private final Map<String, JSONObject> statsAtCallback = new HashMap<>();

    /**
     * Calls back into the native side from inside the callback, so the snapshot shows exactly what
     * Dart would see at that point. Any failure, a JSON parse error included, is rethrown as an
     * AssertionError so that it fails the test instead of vanishing inside the callback. Events
     * are ignored, so permission events stop being printed too.
     */
    private void recordStatsAtCallbacks() {
        host.dart.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onMethodCall(String channel, String method, Object arguments) {
                try {
                    statsAtCallback.put(method, new JSONObject(host.call("getStats", null)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
    }

    @Test
    public void settingsAreInTheStatsWhenTheirCallbackRuns() throws Exception {
        connect("100001");
        recordStatsAtCallbacks();
        // The values sent differ from the defaults where those are known (heartbeat 60, QoS LEDs
        // 1, as aMistypedArgumentSendsNothing shows), so a stale value would fail the assertions.
        call("setHeartbeatTime", 120);
        call("setLedsEnabled", Map.of("qosLedsEnabled", 0, "powerLedsEnabled", 0));
        call("setWiegandLedMode", 2);
        call("updateRadioSettings", Map.of("radioMode", 2, "powerAmp", 3, "spreadingFactor", 11, "bandwidth", 2,
                "retryCount", 5, "acksCount", 2, "hoppingTable", 1));
        Map<String, Object> failSafe = new HashMap<>(Map.of("delay", 45));
        // Relay i gets i % 2, so odd relays are 1 and even relays 0; that is why relay1 and relay8
        // below expect 1 and 0.
        for (int i = 1; i <= 8; i++) {
            failSafe.put("relay" + i, i % 2);
        }
        call("setFailSafeOption", failSafe);
        Map<String, Object> serial = new HashMap<>();
        for (String port : new String[] {"Rs232", "Rs485"}) {
            // Every serial field of both ports is set to 1 and only the baud rates differ (115200
            // for RS-232, 57600 for RS-485), so a mix-up between the ports would show.
            for (String key : new String[] {"Enabled", "Parity", "StopBits", "BlobTimeout", "BlobMaxSize", "OutputByteSpacing",
                    "AutoDetectBaudRate", "EchoLocal", "WaitForBlobTermChar", "BlobTermChar", "IgnoreEcho"}) {
                serial.put("new" + port + key, 1);
            }
            serial.put("new" + port + "BaudRate", port.equals("Rs232") ? 115200 : 57600);
        }
        call("setSerialConfigs", serial);
        assertEquals(120, statsAtCallback.get("onSetHeartbeatTime").getInt("radioHeartbeatValue"));
        assertEquals(0, statsAtCallback.get("onSetLedsEnabled").getInt("deviceQosLedsEnabled"));
        assertEquals(0, statsAtCallback.get("onSetLedsEnabled").getInt("devicePowerLedsEnabled"));
        assertEquals(2, statsAtCallback.get("onSetWiegandLedMode").getInt("deviceWiegandLedMode"));
        JSONObject radio = statsAtCallback.get("onUpdateRadioSettings");
        // The seven radio values are joined in the order they were sent, so one assertion reports
        // them all at once.
        assertEquals("2 3 11 2 5 2 1", radio.getInt("radioMode") + " " + radio.getInt("radioPowerAmp") + " "
                + radio.getInt("radioSpreadingFactor") + " " + radio.getInt("radioBandwidth") + " " + radio.getInt("radioRetryCount")
                + " " + radio.getInt("radioAcksCount") + " " + radio.getInt("radioHoppingTable"));
        JSONObject fail = statsAtCallback.get("onSetFailSafeOption");
        assertEquals(45, fail.getInt("failsafeDelayTime"));
        assertEquals(1, fail.getInt("failsafeRelay1Status"));
        assertEquals(0, fail.getInt("failsafeRelay8Status"));
        JSONObject ports = statsAtCallback.get("onSetSerialConfigs");
        assertEquals(115200, ports.getInt("rs232BaudRate"));
        assertEquals(57600, ports.getInt("rs485BaudRate"));
        assertEquals(1, ports.getInt("rs485IgnoreEcho"));
    }

    @Test
    public void readsAndActionsReachTheDevice() throws Exception {
        connect("100001");
        call("setDemoModeTime", 15);
        call("setManualRelays", 5);
        call("setDebugMode", 1);
        // Debug mode is set to 1 and then toggled, so 0 is expected below.
        call("toggleDebugMode", null);
        call("setDeviceManualMode", 1);
        call("setDeviceWiegandEnabled", 0);
        call("pair", "100002");
        call("getPairResult", null);
        call("getDemoLength", null);
        JSONObject stats = stats();
        assertEquals(15, stats.getInt("deviceDemoModeTime"));
        // 5 is 0101 in binary, and the expected "1 0 1 0" reads its bits from the lowest up,
        // central relays first.
        assertEquals("1 0 1 0", stats.getInt("operatingCentralR1") + " " + stats.getInt("operatingCentralR2") + " "
                + stats.getInt("operatingRemoteR1") + " " + stats.getInt("operatingRemoteR2"));
        assertEquals(0, stats.getInt("deviceDebugMode"));
        assertEquals(1, stats.getInt("deviceManualMode"));
        assertEquals(0, stats.getInt("deviceWiegandEnabled"));
        assertEquals("100002", stats.getString("deviceRxUid"));
        assertEquals("100002", stats.getString("mfgPairedId"));
        // These lines are printed by the default Dart-side handler, so they are checked before
        // recordStatsAtCallbacks replaces it.
        assertTrue(output().contains("<- onGetPairResult\n"));
        assertTrue(output().contains("<- onGetDemoLength\n"));
        recordStatsAtCallbacks();
        // Five seconds of app time pass before the last packet is requested, so its reported time
        // must have reached at least 5.
        host.idle(5000);
        call("getLastPacket", null);
        assertTrue(statsAtCallback.get("onGetLastPacket").getInt("deviceLastPacketTime") >= 5);
        call("unpair", null);
        call("getUnpairResult", null);
        // Unpairing resets the receiver id to all zeros.
        assertEquals("000000", statsAtCallback.get("onGetUnpairResult").getString("deviceRxUid"));
        call("resetAppBoard", null);
        // The idle gives the board time to come back from the reset; the later stats show the
        // session still connected.
        host.idle(3000);
        call("getResetCauses", null);
        assertTrue(statsAtCallback.get("onGetResetCauses").getBoolean("resetSoftwareReset"));
        stats = stats();
        assertEquals("connected", stats.getString("deviceState"));
        call("clearResetCauses", null);
        call("resetRuntime", null);
        stats = stats();
        // Both reset-cause flags are cleared, and the runtime counter starts again from 0.
        assertFalse(stats.getBoolean("resetSoftwareReset") || stats.getBoolean("resetPowerOn"));
        assertEquals(0, stats.getInt("deviceRuntime"));
        call("doFactoryReset", null);
        host.idle(2000);
        stats = stats();
        // The factory reset undoes the values set earlier: demo time 15, Wiegand off and manual
        // mode on.
        assertEquals(0, stats.getInt("deviceDemoModeTime"));
        assertEquals(1, stats.getInt("deviceWiegandEnabled"));
        assertEquals(0, stats.getInt("deviceManualMode"));
    }

    @Test
    public void aRefusedAnswerLeavesTheValuesAndRunsTheCallback() throws Exception {
        // Device 200001 is the tester, and it refuses the heartbeat setting. The stats hold no
        // heartbeat value, yet the callback still reaches Dart and the refusal is logged under the
        // SFDevice tag.
        connect("200001");
        recordStatsAtCallbacks();
        call("setHeartbeatTime", 15);
        assertTrue(statsAtCallback.get("onSetHeartbeatTime").isNull("radioHeartbeatValue"));
        assertTrue(ShadowLog.getLogsForTag("SFDevice").stream().anyMatch(log -> log.msg.contains("SetQosConfig refused")));
    }

    @Test
    public void aTesterTakesItsOwnResetCommands() throws Exception {
        connect("200001");
        // Once registered, the tester accepts the same reset commands as the bridge. Its factory
        // reset also clears the registration, both in the stats and on the device.
        call("registerWiegandTester", Map.of("registrarName", "Ann", "registrarCompany", "Acme", "registrarEmail", "a@b.c",
                "registrarPhone", "555", "serialNumber", "SN-42"));
        call("clearResetCauses", null);
        assertFalse(stats().getBoolean("resetPowerOn"));
        recordStatsAtCallbacks();
        call("resetAppBoard", null);
        host.idle(3000);
        call("getResetCauses", null);
        assertTrue(statsAtCallback.get("onGetResetCauses").getBoolean("resetSoftwareReset"));
        call("doFactoryReset", null);
        host.idle(2000);
        assertEquals(0, stats().getInt("testerRegistrationStatus"));
        assertFalse(device("200001").isRegistered());
    }

    @Test
    public void aMistypedArgumentSendsNothing() throws Exception {
        connect("100001");
        // Three wrong arguments are sent: a missing powerLedsEnabled key, a string heartbeat and a
        // numeric pair id. Each gets an error answer, and the stats keep the defaults 1 and 60.
        assertTrue(call("setLedsEnabled", Map.of("qosLedsEnabled", 0)).startsWith("error"));
        assertTrue(call("setHeartbeatTime", "10").startsWith("error"));
        assertTrue(call("pair", 100002).startsWith("error"));
        JSONObject stats = stats();
        assertEquals(1, stats.getInt("deviceQosLedsEnabled"));
        assertEquals(60, stats.getInt("radioHeartbeatValue"));
        // The default handler is still installed here, so any callback that reached Dart would
        // have printed a "<- on" line.
        assertFalse(output().contains("<- on"));
    }
}

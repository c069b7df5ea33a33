/*
 * Drives startBridgeFirmwareUpdate for app, radio and Bluetooth images. It checks which callback
 * Dart receives, whether progress had already reached 100 when it arrived, and that the device
 * ends up holding exactly the bytes sent. update installs a Dart-side handler that records each
 * callback with that progress flag and returns the record as a comma-joined string. For Bluetooth
 * the update runs in a service, so awaitDfu then keeps the app running until a callback arrives.
 */
package com.selsafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.dortatra.fi.selsafen_framework.SFFramework.NotificationActivity;
import com.selsafen.selsafen_flutter.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class FirmwareTest extends AppTestBase {
    /**
     * Each entry is a callback method name followed by true or false, for whether stats showed
     * progress 100 at that moment; it is cleared at each update.
     */
    private final List<String> heard = new ArrayList<>();

    private String update(String type, int size) throws Exception {
        byte[] file = new byte[size];
        // Seeding the generator with the size makes the bytes reproducible, so a test can rebuild
        // the same image and compare it with what the device stored.
        new Random(size).nextBytes(file);
        return update(type, file);
    }

    private String update(String type, byte[] file) throws Exception {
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
        // A 70 KiB app image is rejected: the failure callback arrives while progress is not at
        // 100. An unknown type fails the same way through the callback, while a missing file gets
        // an error answer to the call itself.
        assertEquals("onBridgeFirmwareUpdateFailureCallback false", update("app", 70 * 1024));
        assertEquals("onBridgeFirmwareUpdateFailureCallback false", update("modem", 10));
        assertTrue(call("startBridgeFirmwareUpdate", Map.of("firmwareType", "app")).startsWith("error"));
    }

    /** A DFU zip: the manifest, the application image and its init packet, which gives the image size. */
    private static byte[] dfuZip(byte[] image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(image);
            zip.putNextEntry(new ZipEntry("app.dat"));
            // The init packet holds the image length as a 4-byte little-endian int.
            zip.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length).array());
        }
        // The bytes are read only after try-with-resources has closed the zip, because closing
        // writes the central directory and the archive cannot be read without it.
        return bytes.toByteArray();
    }

    /** The DFU service runs on its own thread while the app runs on; the progress seen meanwhile. */
    private List<Integer> awaitDfu() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // Polls at most 200 times at 100 ms each, about 20 seconds of app time, and stops as soon
        // as any callback is heard; each step records the progress shown in stats.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            host.idle(100);
            progress.add(new JSONObject(host.call("getStats", null)).getInt("firmwareUpdateProgress"));
        }
        return progress;
    }

    @Test
    public void updatesTheBluetoothChipThroughItsBootloader() throws Exception {
        connect("100002");
        byte[] image = new byte[400];
        new Random(400).nextBytes(image);
        update("bluetooth", dfuZip(image));
        List<Integer> progress = awaitDfu();
        assertEquals("onBridgeFirmwareUpdateCompleteCallback true", String.join(",", heard));
        // At least one intermediate progress value must have been seen, showing that progress is
        // reported while the service runs.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
        assertTrue(output().contains("service <- com.dortatra.fi.selsafen_framework.SFFramework.DfuService {"));
        assertArrayEquals(image, device("100002").getBluetoothFirmware());
        host.idle(3000);
        call("getDeviceData", null);
        assertEquals(14, stats().getInt("deviceBTFirmwareBuild"));
        host.line("open-notification");
        // Tapping the notification opens NotificationActivity, which then starts MainActivity;
        // endsWith requires them as the last two lines, in that order.
        assertTrue(output().endsWith("activity <- " + NotificationActivity.class.getName() + "\nactivity <- " + MainActivity.class.getName() + "\n"));

        // Four bytes that are not a zip make the Bluetooth update fail through the failure
        // callback.
        update("bluetooth", new byte[] {1, 2, 3, 4});
        awaitDfu();
        assertEquals("onBridgeFirmwareUpdateFailureCallback false", String.join(",", heard));
    }
}

/*
 * Base for app tests. Each test starts an AppHost whose printed output is captured into a buffer,
 * and stops it afterwards unless the test has already destroyed it. The helpers wrap calls from
 * Dart, read getStats as JSON, find a device by id, and connect by scanning, idling and then
 * connecting. Subclasses therefore drive the app through the same method names the Dart side uses.
 */
package com.selsafen.app;

import com.selsafen.host.AppHost;
import com.selsafen.host.DeviceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Starts the app under Robolectric with the device stand-ins, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final AppHost host = new AppHost();
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startApp() throws Exception {
        host.out = new PrintStream(printed, true);
        host.start();
    }

    @After
    public void stopApp() {
        if (!host.controller.get().isDestroyed()) {
            host.stop();
        }
    }

    /** A call from Dart, after which the app runs until the devices have answered. */
    protected String call(String method, Object arguments) {
        String answer = host.call(method, arguments);
        host.settle();
        return answer;
    }

    protected JSONObject stats() throws Exception {
        return new JSONObject(call("getStats", null));
    }

    protected DeviceStandIn device(String id) {
        // get throws if no device has this id, which fails the test at once.
        return host.devices.stream().filter(d -> d.getId().equals(id)).findFirst().get();
    }

    protected void connect(String id) {
        call("startScanning", null);
        // Lets the scan run before connectToDevice, so the device has already been seen.
        host.idle(1500);
        call("connectToDevice", id);
    }

    protected String output() {
        return printed.toString();
    }
}

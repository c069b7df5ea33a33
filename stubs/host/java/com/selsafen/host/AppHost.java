// Host stand-in: starts the app under Robolectric the way Android does (MainActivity through
// onCreate, onStart and onResume) with the phone's Bluetooth LE on and the device stand-ins
// advertising, then plays the Dart side, which is not in this repository: it reads one call per line
// from standard input, `method` or `method <JSON argument>`, sends it on the plugin's channel and
// prints the answer; it prints what the native side sends to Dart. Lines `wait <ms>`, `grant`,
// `deny`, `stop-advertising <id>`, `stop-session-server` and `open-notification` are the host's
// own. As Android does, it runs each service the app starts on the service's own thread, keeping the
// app running in real time meanwhile, and starts each activity the app starts. End of input closes
// the activity once no service runs.
package com.selsafen.host;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.dortatra.fi.selsafen_framework.SFFramework.LazyValue;
import com.dortatra.fi.selsafen_framework.SFFramework.RequestManager;
import com.dortatra.fi.selsafen_framework.SFFramework.SFDevice;
import com.dortatra.fi.selsafen_framework.SFFramework.SelsaFenBluetoothScanner;
import com.selsafen.selsafen_flutter.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static final String CHANNEL = "selsafen_framework";
    public static final String PERMISSIONS = "selsafen.com/permissions";
    private static final long STEP_MS = 100;
    private static final long SERVICE_STEP_MS = 10;
    private static final long QUIET_MS = 3500;
    private static final long MAX_SETTLE_MS = 120_000;

    public ActivityController<MainActivity> controller;
    public DartExecutor dart;
    public SessionServer sessionServer;
    public final List<DeviceStandIn> devices = new ArrayList<>();
    public PrintStream out = System.out;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * Starts the session server, the phone, the devices and the app, and listens as Dart does.
     * Like a new process, the app starts without the scanner and request queue of an earlier run.
     */
    public void start() throws Exception {
        Field value = LazyValue.class.getDeclaredField("value");
        Field creator = LazyValue.class.getDeclaredField("creator");
        value.setAccessible(true);
        creator.setAccessible(true);
        value.set(SelsaFenBluetoothScanner.Companion, null);
        creator.set(SelsaFenBluetoothScanner.Companion, (Function1<Context, SelsaFenBluetoothScanner>) SelsaFenBluetoothScanner::new);
        RequestManager.setInstance(null);
        sessionServer = new SessionServer(out);
        System.setProperty("selsafen.sessionApi.baseUrl", sessionServer.baseUrl());
        Application application = RuntimeEnvironment.getApplication();
        Phone.switchOn(application);
        devices.add(new DeviceStandIn(false, "100001", "C0:FF:EE:10:00:10", "5f6d1000-0000-4000-8000-000000100001", 0));
        devices.add(new DeviceStandIn(false, "100002", "C0:FF:EE:10:00:20", "5f6d1000-0000-4000-8000-000000100002", 1));
        devices.add(new DeviceStandIn(true, "200001", "C0:FF:EE:20:00:10", "5f6d1000-0000-4000-8000-000000200001", 0));
        for (DeviceStandIn device : devices) {
            out.println("device " + device.getId() + (device.isTester() ? " tester " : " bridge ") + device.getAddress());
        }
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onMethodCall(String channel, String method, Object arguments) {
                out.println("<- " + method);
            }

            @Override
            public void onEvent(String channel, Object event) {
                out.println("permissions <- " + toJson(event));
            }
        });
        dart.listen(PERMISSIONS, null);
        settle();
    }

    /** Sends one call as Dart does and gives what the native side answered, as printed. */
    public String call(String method, Object arguments) {
        // Only a reply given before callNative returns is captured; a later reply leaves "no
        // answer". A Dart caller of a real Flutter MethodChannel instead gets a Future that
        // completes whenever the native side replies.
        String[] answer = {"no answer"};
        dart.callNative(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = toJson(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        return answer[0];
    }

    /** Carries out one input line. */
    public void line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (word) {
            case "wait":
                idle(Long.parseLong(rest));
                break;
            case "grant":
            case "deny":
                answerPermissions(word.equals("grant"));
                break;
            case "stop-session-server":
                sessionServer.stop();
                break;
            case "open-notification":
                openNotification();
                break;
            case "stop-advertising":
                for (DeviceStandIn device : devices) {
                    if (device.getId().equals(rest)) {
                        device.setAdvertising(false);
                    }
                }
                break;
            default:
                out.println(word + " -> " + call(word, rest.isEmpty() ? null : fromJson(new JSONTokener(rest).nextValue())));
        }
        settle();
    }

    /** Taps the last notification the app posted: sends its content intent as Android does. */
    public void openNotification() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification last = null;
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (last == null || posted.getPostTime() >= last.getPostTime()) {
                last = posted;
            }
        }
        if (last == null) {
            out.println("no notification");
            return;
        }
        last.getNotification().contentIntent.send();
        startActivities();
    }

    /** Answers the last permission request as a user would. */
    public void answerPermissions(boolean grant) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            out.println("no permission request");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void stop() {
        controller.pause().stop().destroy();
        idle(STEP_MS);
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        sessionServer.stop();
    }

    /**
     * Runs the main looper on for ms of the app's time; while a service runs on its own thread, the
     * app's time keeps pace with real time.
     */
    public void idle(long ms) {
        // With no service running, each 100 ms of looper time costs about 3 ms of real time, so
        // the app's clock runs far ahead of real time. On a phone the main looper only ever
        // advances in real time.
        for (long done = 0; done < ms; ) {
            long step = services.isEmpty() ? STEP_MS : SERVICE_STEP_MS;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(services.isEmpty() ? 3 : step); // lets the HTTP threads answer in real time
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            done += step;
            runServices();
            startActivities();
        }
    }

    /** Runs the looper until no connected device has a command waiting for a while. */
    public void settle() {
        long quiet = 0;
        for (long done = 0; done < MAX_SETTLE_MS && quiet < QUIET_MS; done += STEP_MS) {
            idle(STEP_MS);
            quiet = busy() ? 0 : quiet + STEP_MS;
        }
    }

    private boolean busy() {
        for (SFDevice device : SelsaFenBluetoothScanner.Companion.getInstance(controller.get()).getConnectedDevices().values()) {
            if (device.connectionState() == 2
                    && device.getBtCommandStackCount() + device.getModuleCommandStackCount() + device.getTesterCommandStackCount() > 0) {
                return true;
            }
        }
        return sessionServer.busy();
    }

    /** Starts each service the app started, with its intent, and ends those that stopped themselves. */
    private void runServices() {
        services.removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
            }
            return stopped;
        });
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Map<String, Object> extras = new LinkedHashMap<>();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, bundle.get(key));
                }
            }
            out.println("service <- " + intent.getComponent().getClassName() + " " + toJson(extras));
            services.add(Robolectric.buildService(classOf(intent, Service.class), intent).create().startCommand(0, services.size() + 1));
        }
    }

    /**
     * Starts each of its own activities the app started; the running MainActivity is only brought to
     * the front. The system's (the permission request) are played by `grant` and `deny`.
     */
    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            out.println("activity <- " + intent.getComponent().getClassName());
            Class<? extends Activity> type = classOf(intent, Activity.class);
            if (!type.isInstance(controller.get())) {
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).create();
                if (opened.get().isFinishing()) {
                    opened.destroy();
                } else {
                    opened.start().resume();
                }
            }
        }
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = nextLine(reader)) != null) {
            line(line);
        }
        stop();
    }

    /** The next input line; while a service runs, the app runs on until the line comes. */
    private String nextLine(BufferedReader reader) throws Exception {
        while (!services.isEmpty() && !reader.ready()) {
            idle(SERVICE_STEP_MS);
        }
        return reader.readLine();
    }

    /** JSON as Dart sends it: ints that fit in 32 bits as Integer, others as Long, int arrays as bytes. */
    public static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            // Flutter's standard codec gives byte[] only for a Dart Uint8List and an ArrayList for
            // a List<int>. Here any non-empty array of 32-bit ints becomes byte[], with each value
            // cut to its low 8 bits (300 becomes 44). An empty array stays a List.
            boolean bytes = array.length() > 0;
            for (int i = 0; i < array.length(); i++) {
                Object item = fromJson(array.get(i));
                bytes &= item instanceof Integer;
                list.add(item);
            }
            if (!bytes) {
                return list;
            }
            byte[] data = new byte[list.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (int) (Integer) list.get(i);
            }
            return data;
        }
        if (value instanceof Number && !(value instanceof Double)) {
            long number = ((Number) value).longValue();
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Map) {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                builder.append(builder.length() > 1 ? "," : "").append(JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(':').append(toJson(entry.getValue()));
            }
            return builder.append('}').toString();
        }
        if (value instanceof Iterable) {
            List<String> items = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                items.add(toJson(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                items.add(item instanceof Byte ? String.valueOf((Byte) item & 0xFF) : toJson(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        return String.valueOf(value);
    }
}

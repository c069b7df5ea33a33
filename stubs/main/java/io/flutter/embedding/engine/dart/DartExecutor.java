// Stand-in for Flutter's embedding (not served by any registry here): the messenger between the
// native side and the Dart side, in one process. Channels register their handlers here; the Dart
// side (played by the host) calls them and hears what the native side sends.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartSide dartSide;

    /** What the Dart side hears from the native side. */
    public interface DartSide {
        void onMethodCall(String channel, String method, Object arguments);

        void onEvent(String channel, Object event);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void sendMethodCall(String channel, String method, Object arguments) {
        if (dartSide != null) {
            dartSide.onMethodCall(channel, method, arguments);
        }
    }

    @Override
    public void sendEvent(String channel, Object event) {
        if (dartSide != null) {
            dartSide.onEvent(channel, event);
        }
    }

    /**
     * A call from Dart; with no handler on the channel it is answered as not implemented, and a
     * handler that throws is answered with an error, as Flutter's method channel does.
     */
    public void callNative(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Uncaught exception in " + call.method, e);
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart starts listening on an event channel. */
    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            // A handler that throws here is not caught, unlike Flutter's event channel, which
            // answers the listen with an error.
            handler.onListen(arguments, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    sendEvent(channel, event);
                }

                @Override
                public void endOfStream() {
                    // The end arrives as an ordinary event with this text, not the separate
                    // end-of-stream message Flutter sends.
                    sendEvent(channel, "end of stream");
                }
            });
        }
    }
}

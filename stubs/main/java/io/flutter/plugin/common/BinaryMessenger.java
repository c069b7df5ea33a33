// Stand-in for Flutter's embedding (not served by any registry here): the messenger that channels
// use, carrying calls and events as Java values (as the standard codec delivers them).
package io.flutter.plugin.common;

/**
 * Flutter's has send and setMessageHandler for ByteBuffers instead.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void sendMethodCall(String channel, String method, Object arguments);

    void sendEvent(String channel, Object event);
}

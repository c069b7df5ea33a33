package com.selsafen.selsafen_flutter;

import io.flutter.plugin.common.EventChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

/**
 * Stream handler for the permission channel. It keeps at most one event while no Dart listener is
 * attached.
 */
public final class PermissionChannelHandler implements EventChannel.StreamHandler {

    /**
     * {"action": "okay"} is replayed to the first listener unless a sendEvent call without a sink
     * has replaced it.
     */
    private static final Map<String, String> initialEvent;
    // Holds an event produced while no listener is attached; it is replayed in onListen.
    private Map<?, ?> pendingEvent = initialEvent;
    private EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // The sink is set before the replay so that sendEvent delivers the event instead of
        // buffering it again.
        eventSink = sink;
        if (pendingEvent != null) {
            sendEvent(pendingEvent);
            // Cleared so a later onListen does not replay the same event.
            pendingEvent = null;
        }

    }

    @Override
    public void onCancel(Object arguments) {
        System.out.println("onCancel: args: " + arguments);
        // eventSink is cleared here, so later sendEvent calls are buffered for the next listener.
        EventChannel.EventSink sink = eventSink;
        if (sink != null) {
            sink.endOfStream();
        }
        eventSink = null;

    }

    /**
     * With no sink, a new event overwrites any buffered one, so only the latest survives.
     */
    public final void sendEvent(Map<?, ?> event) {
        EventChannel.EventSink sink = eventSink;
        if (sink != null) {
            sink.success(event);
        } else {
            pendingEvent = event;
        }

    }

    static {
        initialEvent = MapsKt.mapOf(TuplesKt.to("action", "okay"));
    }
}

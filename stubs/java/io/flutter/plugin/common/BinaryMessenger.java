// Stand-in for the Flutter engine's BinaryMessenger (not served here). No bytes reach Dart: it keeps
// each channel's handler, lets a caller in Dart's place send it a MethodCall and read the reply,
// and keeps what native code sends to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    // What native code sent to Dart with invokeMethod, by channel, in order.
    public final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    // Calls the channel's handler as Dart would. Returns the reply, or null when none was given.
    public Reply send(String channel, MethodCall call) {
        Reply reply = new Reply();
        // A channel with no handler throws NullPointerException here, where Flutter answers the
        // caller with an empty reply.
        handlers.get(channel).onMethodCall(call, reply);
        return reply.kind == null ? null : reply;
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }

    public static class Reply implements MethodChannel.Result {
        // "success", "error" or "notImplemented"
        public String kind;
        // the result of success, or the code of error
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }
}

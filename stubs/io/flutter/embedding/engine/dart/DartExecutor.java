// Stand-in for Flutter's DartExecutor, the BinaryMessenger that stands for the Dart side. It keeps
// the platform handlers that MethodChannel installs and the Dart-side handlers, one a channel, and
// hands each call to the other side's handler, answering notImplemented where that side has none.
// Calls pass as MethodCall objects: no codec runs here.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setHandler(platformHandlers, channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        deliver(dartHandlers.get(channel), call, reply);
    }

    /** The Dart side: handles the platform's calls on the channel. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setHandler(dartHandlers, channel, handler);
    }

    /** The Dart side: calls the platform's handler on the channel. */
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        deliver(platformHandlers.get(channel), call, reply);
    }

    private static void setHandler(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                                   MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Runs the handler at once on the caller's thread; in Flutter the call crosses to the other
     * side asynchronously, and the reply comes later.
     */
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}

/*
 * Plays the Dart end of the channels for the tests. listen records every platform call on
 * "toFlutterChannelName" and answers it with success. Reply captures how the platform answered a
 * call made from Dart.
 */
package com.melmemex.xst_jz_2;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** The tests' Dart side: what it receives on "toFlutterChannelName", and its replies from the platform. */
final class DartSide {
    private DartSide() {
    }

    static List<MethodCall> listen(DartExecutor dart) {
        List<MethodCall> received = new ArrayList<>();
        // The returned list is live: calls are added to it as the platform sends them, after
        // listen has returned.
        dart.setDartMethodCallHandler("toFlutterChannelName", (call, result) -> {
            received.add(call);
            result.success(null);
        });
        return received;
    }

    static final class Reply implements MethodChannel.Result {
        Object value;
        boolean replied;

        @Override
        public void success(Object result) {
            value = result;
            replied = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // error and notImplemented set only the flag, so value stays null just as after
            // success(null); check replied to tell an unanswered call from these.
            replied = true;
        }

        @Override
        public void notImplemented() {
            replied = true;
        }
    }
}

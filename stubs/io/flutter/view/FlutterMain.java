// Stand-in for Flutter's FlutterMain: there is no engine library or Dart snapshot to load here, so
// initialisation has nothing to do.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
    }
}

/*
 * Checks the start-up path in one run. The manifest's application starts MyService2 and then
 * CallService, and it holds a wake lock. After that, MainActivity answers Dart on
 * "xst_jz_2/operainit" and forwards a map to Dart on "toFlutterChannelName". The services and the
 * lock are asserted before any activity is built, so application creation alone must produce them.
 */
package com.melmemex.xst_jz_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 1: the application from the manifest starts, then MainActivity launches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsServicesHoldsWakeLockAndActivityBindsChannels() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // Started services come back in start order, so the first poll must be MyService2 and the
        // second CallService.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(MyService2.class.getName(), first.getComponent().getClassName());
        assertEquals(CallService.class.getName(), second.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        DartSide.Reply reply = new DartSide.Reply();
        // Calls the platform handler as Dart would; a reply of 0 shows MainActivity installed its
        // handler during setup.
        dart.invokeFromDart("xst_jz_2/operainit", new MethodCall("romveAppToken", null), reply);
        assertEquals(0, reply.value);
        // The Dart-side handler must be in place before the map is sent, or the call gets
        // notImplemented and nothing is recorded.
        List<MethodCall> received = DartSide.listen(dart);
        Map<String, Object> map = new HashMap<>();
        map.put("targetId", "u1");
        map.put("appdata", "hi");
        controller.get().invokeFlutterMethod_toAllFlutter(map);
        // The two map values reach Dart joined by a comma, targetId first.
        assertEquals("u1,hi", received.get(0).arguments);
        controller.destroy();
    }
}

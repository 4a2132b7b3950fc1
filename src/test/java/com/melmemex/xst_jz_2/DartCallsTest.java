/*
 * Drives MainActivity's handler on "xst_jz_2/operainit" as Dart would and checks each method's
 * effect. appToken stores the token, romveAppToken removes it, beforeInitRongy restarts
 * CallService, openNo starts MyService2, and an unknown name gets no reply at all. It also checks
 * MyService2's foreground notification and its timer. Each test builds a fresh activity after
 * emptying the application's started and stopped service queues, so the polls in a test see only
 * that test's services.
 */
package com.melmemex.xst_jz_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 3: Dart's calls on "xst_jz_2/operainit", and the keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class DartCallsTest {
    /**
     * JUnit makes a new instance per test, so these fields read the application of the test being
     * run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ActivityController<MainActivity> activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        shadowApp.clearStartedServices();
        // Drains the stop queued during application start, so the later stopped-service poll
        // returns CallService's stop.
        shadowApp.getNextStoppedService(); // MyService2, stopped at app start
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        activity.destroy();
    }

    /**
     * The executor runs the handler before returning, so the Reply already holds the answer when
     * this returns.
     */
    private DartSide.Reply call(String method, Object arguments) {
        DartSide.Reply reply = new DartSide.Reply();
        dart.invokeFromDart("xst_jz_2/operainit", new MethodCall(method, arguments), reply);
        return reply;
    }

    @Test
    public void appTokenStoresTokenAndRepliesZero() {
        assertEquals(0, call("appToken", Collections.singletonList("tok-1")).value);
        assertEquals("tok-1", SPUtils.getBykey(app, "token"));
        // A second appToken overwrites the stored value instead of keeping the first.
        call("appToken", Collections.singletonList("tok-2"));
        assertEquals("tok-2", SPUtils.getBykey(app, "token"));
    }

    @Test
    public void otherCallsRemoveTokenRestartCallServiceStartMyService2OrGetNoReply() {
        call("appToken", Collections.singletonList("tok-1"));
        assertEquals(0, call("romveAppToken", null).value);
        assertNull(SPUtils.getBykey(app, "token"));

        call("appToken", Collections.singletonList("tok-3"));
        List<Message> received = new ArrayList<>();
        // The listener is set before beforeInitRongy; the cast below checks that the delivered
        // bytes became a TestMessage holding the JSON unchanged.
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                return received.add(message);
            }
        });
        assertEquals(0, call("beforeInitRongy", null).value);
        RongIMClient.deliver(Conversation.ConversationType.PRIVATE, "u1", "XST:TestMsg",
                "{\"type\":\"audio\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"type\":\"audio\"}", ((TestMessage) received.get(0).getContent()).getContent());
        // The restart shows as a stop of CallService followed by a start, both taken from the
        // shadow application's queues.
        assertEquals(CallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(CallService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Creating the service connects with the token stored at that moment, tok-3, not the
        // removed tok-1.
        Robolectric.buildService(CallService.class).create();
        assertEquals("tok-3", RongIMClient.getConnectedToken());

        assertEquals(0, call("openNo", null).value);
        assertEquals(MyService2.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // An unknown method is left unanswered: no success, error or notImplemented reaches the
        // Reply.
        assertFalse(call("unknown", null).replied);
    }

    @Test
    public void myService2RunsInForegroundUntilDestroyed() throws Exception {
        ServiceController<MyService2> controller = Robolectric.buildService(MyService2.class).create();
        MyService2 service = controller.get();
        // The service must be in the foreground with id 10 and a notification carrying the fixed
        // title and running text.
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("xst", n.getChannelId());
        assertEquals("校神童", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在运行...", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // timer is private, so it is read by reflection; it must be set after create and null
        // again after destroy.
        Field timer = MyService2.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertTrue(timer.get(service) != null);
        controller.destroy();
        assertNull(timer.get(service));
    }

    @Test
    public void myService2OnApi26StillUsesItsChannel() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 26, the first level with notification channels; the finally restores
        // the real level so later tests see the true value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            ServiceController<MyService2> controller = Robolectric.buildService(MyService2.class).create();
            assertEquals("xst", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
            controller.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

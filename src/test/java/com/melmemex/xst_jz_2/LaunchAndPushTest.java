/*
 * Checks what MainActivity sends to Dart on "toFlutterChannelName" after a launch or a push click,
 * and how long after. Launch extras arrive after 2000 ms, a rong link marked from push after 1000
 * ms, content extras after 3000 ms and push clicks after 2000 ms. The sends wait on the main
 * looper, so tests move the clock with idle. Each checks that nothing has arrived just before the
 * deadline and that the call arrives at it. setUp resets the shared player and stored call, and
 * every launch replaces the activity and the listener list.
 */
package com.melmemex.xst_jz_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;

import io.flutter.plugin.common.MethodCall;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7 and 8: MainActivity's launch data and push clicks reach Dart on "toFlutterChannelName". */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private List<MethodCall> dart;
    /**
     * Clock reading taken just before setup, the base that idleSinceLaunch measures from.
     */
    private long launchedAt;

    @Before
    public void setUp() {
        Singleton.getInstance().mMediaPlayer = null;
        IsIngCallService.getInstance().romveIsIngCallService();
    }

    @After
    public void tearDown() {
        activity.destroy();
    }

    private void launch(Intent intent) {
        launchedAt = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The listener goes in after setup; the delayed sends have not fired yet, since they only
        // run when the looper is idled.
        dart = DartSide.listen(activity.get().getFlutterEngine().getDartExecutor());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Showing the activity draws frames, which moves the clock on: delays count from onCreate. */
    private void idleSinceLaunch(long millis) {
        // Example: if setup moved the clock 40 ms, idleSinceLaunch(1999) idles 1959 ms and ends
        // 1999 ms after launch.
        idle(launchedAt + millis - SystemClock.uptimeMillis());
    }

    private void clickPush(PushType type, String pushData) {
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_CLICKED)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, type.name())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new PushNotificationMessage("u1", pushData)));
        // Runs the queued broadcast so the receiver handles the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchExtrasReachDartAfterTwoSeconds() {
        launch(new Intent(app, MainActivity.class).putExtra("targetId", "u1").putExtra("appData", "hi"));
        idleSinceLaunch(1999);
        assertTrue(dart.isEmpty());
        // Advances only the last millisecond, reaching exactly 2000 ms after launch.
        idleSinceLaunch(2000);
        assertEquals("fluMethod", dart.get(0).method);
        assertEquals("u1,hi", dart.get(0).arguments);
    }

    @Test
    public void launchWithoutExtrasSendsStoredCallOrNothingAndStopsRingtone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.melmemex.xst_jz_2/2131558400"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The ringtone is started before launch; a launch without extras must stop it.
        Singleton.getInstance().setRam(app, R.raw.alarm);
        Singleton.getInstance().start();
        launch(new Intent(app, MainActivity.class));
        idle(2000);
        // With no stored call nothing goes to Dart, even at the deadline.
        assertTrue(dart.isEmpty());
        assertFalse(Singleton.getInstance().mMediaPlayer.isPlaying());
        activity.destroy();

        IsIngCallService.getInstance().setisIngCallService("[语音通话]", "Li", "audio", "", "7", "u1");
        launch(new Intent(app, MainActivity.class));
        idle(2000);
        // A stored call is sent as targetId followed by the stored fields, comma-joined, with the
        // empty field last.
        assertEquals("u1,[语音通话],Li,audio,7,", dart.get(0).arguments);
    }

    @Test
    public void rongLinkFromPushSendsOptionsAfterOneSecond() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.melmemex.xst_jz_2/conversation?isFromPush=true"))
                .putExtra("options", "opt"));
        idleSinceLaunch(999);
        assertTrue(dart.isEmpty());
        idleSinceLaunch(1000);
        assertEquals("androidPush", dart.get(0).method);
        // The arguments are a map whose options entry is the intent's options extra, unchanged.
        assertEquals("opt", ((Map<?, ?>) dart.get(0).arguments).get("options"));
    }

    @Test
    public void contentExtrasOrLinkNotFromPush() {
        launch(new Intent(app, MainActivity.class).putExtra("content", "c").putExtra("rc", "r").putExtra("appData", "a"));
        idleSinceLaunch(2999);
        assertTrue(dart.isEmpty());
        idleSinceLaunch(3000);
        String options = (String) ((Map<?, ?>) dart.get(0).arguments).get("options");
        // options is a JSON string built from the extras; rc and appData must survive the round
        // trip.
        Map<?, ?> parsed = new Gson().fromJson(options, Map.class);
        assertEquals("r", parsed.get("rc"));
        assertEquals("a", parsed.get("appData"));
        activity.destroy();

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.melmemex.xst_jz_2/conversation?isFromPush=false"))
                .putExtra("options", "opt"));
        // With isFromPush=false nothing is sent, even after 5000 ms.
        idle(5000);
        assertTrue(dart.isEmpty());
    }

    @Test
    public void pushClicksByVendor() {
        launch(new Intent(app, MainActivity.class));
        // Drops the activity start from launch, so the next poll returns only what the push click
        // starts.
        shadowOf(app).clearNextStartedActivities();

        clickPush(PushType.XIAOMI, "data");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags so only these two are compared; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        idle(1999);
        assertTrue(dart.isEmpty());
        // One more millisecond reaches 2000 ms after the click.
        idle(1);
        Map<?, ?> sent = (Map<?, ?>) dart.get(0).arguments;
        assertEquals("androidPush", dart.get(0).method);
        assertEquals("u1", sent.get("targetId"));
        assertEquals("data", sent.get("appData"));

        // A VIVO click with null data sends a map without an appData key and starts no activity.
        clickPush(PushType.VIVO, null);
        idle(2000);
        assertFalse(((Map<?, ?>) dart.get(1).arguments).containsKey("appData"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // An OPPO click handled directly returns false and sends nothing to Dart, even after 2000
        // ms.
        assertFalse(new CustomPushMessageReceiver().onNotificationMessageClicked(app, PushType.OPPO,
                new PushNotificationMessage("u1", "data")));
        idle(2000);
        assertEquals(2, dart.size());
    }
}

/*
 * Checks how CallService handles incoming IM messages. It connects with the stored token, and each
 * delivered message becomes one of four things: a notification, a stored call with ringing, a
 * cleared call, or, with MainActivity in the foreground, a sticky EventBus map that also goes to
 * Dart as "lochostNo". RongIMClient.deliver passes an object name and a JSON body to the listener
 * that CallService installed. The player in Singleton and the call map in IsIngCallService live
 * for the whole process, so setUp resets both and tearDown clears sticky events.
 */
package com.melmemex.xst_jz_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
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

/** Jobs 4, 5 and 6: CallService connects, then handles what the IM stand-in delivers. */
@RunWith(RobolectricTestRunner.class)
public class ImMessagesTest {
    /**
     * The quotes are escaped twice, once for Java and once for the outer body. As the content of
     * an RC:TxtMsg, the text then decodes to call JSON with type audio, name Li and room 7.
     */
    private static final String CALL = "{\\\"type\\\":\\\"audio\\\",\\\"name\\\":\\\"Li\\\",\\\"roomId\\\":7,"
            + "\\\"flag\\\":\\\"video_roomId###\\\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The shadow player plays only sources it has media info for; this one lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.melmemex.xst_jz_2/2131558400"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both singletons keep their state between tests in one run, so each test starts with no
        // player and no stored call.
        Singleton.getInstance().mMediaPlayer = null;
        IsIngCallService.getInstance().romveIsIngCallService();
    }

    @After
    public void tearDown() {
        // Sticky events stay on the default bus, and a leftover map would be found by the next
        // test's getStickyEvent.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void deliver(String targetId, String objectName, String json) {
        // A refused delivery fails here rather than later as a missing notification.
        assertTrue(RongIMClient.deliver(Conversation.ConversationType.PRIVATE, targetId, objectName,
                json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Makes the app's only process report service importance, below foreground, before CallService
     * is created; the tests that use it expect notifications rather than calls to Dart.
     */
    private void startInBackground() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        Robolectric.buildService(CallService.class).create();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification onlyNotification() {
        // Also asserts that exactly one notification was posted.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Notification ids are random, so the manager's order is not the order of posting. */
    private Notification withText(String text) {
        for (Notification n : notifications()) {
            if (text.equals(text(n))) {
                return n;
            }
        }
        throw new AssertionError("no notification with text " + text);
    }

    @Test
    public void connectsWithStoredToken() {
        SPUtils.setBykey("token", "tok-1", app);
        Robolectric.buildService(CallService.class).create();
        assertEquals("tok-1", RongIMClient.getConnectedToken());
    }

    @Test
    public void withoutTokenNoConnectButListenerAndTestMessageInstalled() {
        startInBackground();
        assertNull(RongIMClient.getConnectedToken());
        // With no token there is no connection, yet a TestMessage still notifies with its name as
        // title and a video label, and its roomId 8 is kept as the string "8".
        deliver("u2", "XST:TestMsg", "{\"type\":\"video\",\"name\":\"Wang\",\"roomId\":8}");
        Notification n = onlyNotification();
        assertEquals("Wang", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[视频通话]", text(n));
        assertEquals("8", IsIngCallService.getInstance().getisIngCallService().get("roomId"));
    }

    @Test
    public void callInBackgroundNotifiesStoresCallAndRings() {
        startInBackground();
        // Call JSON inside a text message is notified on a high-importance channel and stored with
        // the sender u1 and type audio, and the ringtone starts.
        deliver("u1", "RC:TxtMsg", "{\"content\":\"" + CALL + "\"}");

        Notification n = onlyNotification();
        assertEquals("Li", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[语音通话]", text(n));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(n.getChannelId()).getImportance());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u1", open.getStringExtra("targetId"));
        // appData joins the call fields with commas: label, name, type, room 7, then an empty last
        // field.
        assertEquals("[语音通话],Li,audio,7,", open.getStringExtra("appData"));
        Map<String, String> call = IsIngCallService.getInstance().getisIngCallService();
        assertEquals("u1", call.get("targetId"));
        assertEquals("audio", call.get("type"));
        assertTrue(Singleton.getInstance().mMediaPlayer.isPlaying());
    }

    @Test
    public void plainTextClearsCallAndStopsRingtone() {
        startInBackground();
        deliver("u1", "RC:TxtMsg", "{\"content\":\"" + CALL + "\"}");
        // The second message is plain text, so it clears the call the first stored and stops its
        // ringtone; two notifications exist now, so withText finds the right one.
        deliver("u1", "RC:TxtMsg", "{\"content\":\"hello\",\"extra\":\"x\"}");

        Notification n = withText("hello");
        // Plain text gets the fixed app title instead of a sender name.
        assertEquals("校神童", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", text(n));
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("roomId"));
        assertFalse(Singleton.getInstance().mMediaPlayer.isPlaying());
    }

    @Test
    public void textWithQuoteEqualsSignAndNoExtraIsShownAsSent() {
        startInBackground();
        deliver("u1", "RC:TxtMsg", "{\"content\":\"it's a=b, {TextMessage}\"}");

        Notification n = onlyNotification();
        assertEquals("it's a=b, {TextMessage}", text(n));
        // Text with a quote, '=' and braces is kept as sent; appData then holds the text, an empty
        // field, type text and two more empty fields.
        assertEquals("it's a=b, {TextMessage},,text,,", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("appData"));
    }

    @Test
    public void imageVoiceNoteAndOtherKindsNotifyWithoutRingingAndMutedConversationShowsNothing() {
        startInBackground();
        deliver("u1", "RC:ImgMsg", "{\"imageUri\":\"a.jpg\"}");
        deliver("u1", "RC:HQVCMsg", "{\"duration\":3}");
        // u3 is muted, so its text posts nothing: four deliveries give three notifications.
        RongIMClient.setConversationNotificationStatus(Conversation.ConversationType.PRIVATE, "u3",
                Conversation.ConversationNotificationStatus.DO_NOT_DISTURB);
        deliver("u3", "RC:TxtMsg", "{\"content\":\"hello\"}");
        deliver("u1", "RC:VcMsg", "{\"duration\":2}");

        assertEquals(3, notifications().size());
        withText("[ 图片信息 ]");
        withText("[ 语音留言 ]");
        // RC:VcMsg notifies with empty text under the app title.
        assertEquals("校神童", withText("").extras.getString(Notification.EXTRA_TITLE));
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("roomId"));
        // None of these kinds rings, so the player is never created.
        assertNull(Singleton.getInstance().mMediaPlayer);
    }

    @Test
    public void messageInForegroundGoesToDartAsLochostNo() {
        // No process importance is set here, unlike startInBackground; with the activity resumed,
        // the message goes to Dart instead of a notification.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        List<MethodCall> dart = DartSide.listen(activity.get().getFlutterEngine().getDartExecutor());
        // A call is stored first so the test can see that a foreground message also clears it.
        IsIngCallService.getInstance().setisIngCallService("c", "n", "audio", "", "7", "u1");
        Robolectric.buildService(CallService.class).create();

        deliver("u1", "RC:TxtMsg", "{\"content\":\"hello\"}");

        assertTrue(notifications().isEmpty());
        // The map is posted sticky, so it can still be read here; Dart must receive the same map
        // as the arguments of lochostNo.
        Map<?, ?> posted = EventBus.getDefault().getStickyEvent(HashMap.class);
        assertTrue(((String) posted.get("message")).contains("hello"));
        assertEquals(0, posted.get("left"));
        assertEquals(false, posted.get("hasPackage"));
        assertEquals(false, posted.get("offline"));
        assertEquals("lochostNo", dart.get(0).method);
        assertEquals(posted, dart.get(0).arguments);
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("roomId"));
        activity.destroy();
    }
}

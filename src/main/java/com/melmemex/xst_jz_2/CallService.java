/*
 * Runs as a background Android service that connects the Rong IM client with a token kept in
 * shared preferences and listens for incoming messages. For each message in a conversation set to
 * notify, the listener works out a short label, a caller name, a kind (audio, video or text), a
 * room id and an extra string, parsing call payloads with the Map-returning Gson from getMapGson.
 * If the app process is not in the foreground and MainActivity is not the base of a running task,
 * it stores the call details in the IsIngCallService singleton and shows a high-priority
 * notification. Otherwise it clears that record and posts the serialized message to in-app code as
 * a sticky EventBus event.
 */
package com.melmemex.xst_jz_2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.rong.flutter.imlib.MessageFactory;
import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class CallService extends Service {
    NotificationManager mNotificationManager;
    Notification mNotification;
    EventBus eventBus = new EventBus();

    public CallService(){

    }
    class MyBinder extends Binder {
        public void toDo() {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("onReceive======d", "456");
        // With a null token the connect step is skipped, and only the message type registration
        // and the listener setup below run.
        String token=(String) SPUtils.getBykey(getApplicationContext(), "token");
        if(token!=null){
            Log.d("onReceive======d", token);
            // The connect callbacks only log; a rejected token or any other failure leaves the
            // service running without a retry.
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.d("onReceive======d",s);
                }

                @Override
                public void onError(RongIMClient.ConnectionErrorCode connectionErrorCode) {
                    if (connectionErrorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {
                        Log.d("onReceive======d", connectionErrorCode.toString());
                    } else {
                        Log.d("onReceive======d", connectionErrorCode.toString());
                    }
                }

                @Override
                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                }
            });
        }

        // Registering TestMessage lets the IM client decode that custom content type, which the
        // listener later casts message content to; a missing message annotation is only printed.
        List<Class<? extends MessageContent>> messageContents = new ArrayList<>();
        messageContents.add(TestMessage.class);
        try {
            RongIMClient.registerMessageType(messageContents);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }
        RongIMClient.getInstance();
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(final Message message, final int left, final boolean hasPackage, final boolean offline) {

                Log.d("onReceive======d",message.toString());
                // Messages with null content are dropped here, before any notification check.
                if(message.getContent()!=null){
                    // The notification setting is fetched asynchronously, so everything below runs
                    // in this callback after onReceived has returned; an error result is silently
                    // ignored.
                    RongIMClient.getInstance().getConversationNotificationStatus(message.getConversationType(), message.getTargetId(),new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        @Override
                        public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {

                            // Any status other than NOTIFY produces neither a notification nor an
                            // EventBus event.
                            if(conversationNotificationStatus== Conversation.ConversationNotificationStatus.NOTIFY){
                                // These five strings start empty and are filled per message kind;
                                // all of them flow into IsIngCallService and showNotification.
                                String type="";
                                String name="";
                                String back="";
                               String roomId="";
                                String extra="";
                                // toString() only picks the branch below. A text message is
                                // parsed from its own fields, serialized as JSON.
                                String content=message.getContent().toString();//网络返回对象
                                String objectName=message.getObjectName();
                                // Branches are tried in order: text object name first, then
                                // images, then high-quality voice notes, then any TestMessage
                                // content, then everything else.
                                if(content!=null&&(objectName.contains("RC:TxtMsg"))){
                                    // A toString containing TextMessage marks a stock text
                                    // message; other content under the text object name goes to
                                    // the else branch, which casts it to TestMessage.
                                    if (content.contains("TextMessage")){
                                        Gson gson = new Gson();
                                        String contentJson=  gson.toJson(message.getContent());
                                        // Plain Gson decodes into ordinary Java values, so
                                        // map.get("content") gives the raw text body as a string.
                                        Map<String, Object> map = gson.fromJson(contentJson, Map.class);
                                        if(map!=null){
                                            Log.d("onReceive======d",map.get("content").toString());
                                            // Call invitations are text bodies that hold a JSON
                                            // object carrying the marker pair
                                            // "flag":"video_roomId###"; any other body counts as
                                            // ordinary chat text.
                                            if(map.get("content").toString()!=null&&map.get("content").toString().contains("\"flag\":\"video_roomId###\"")){
                                                // getMapGson keeps values as JsonElements whose
                                                // toString keeps JSON quoting, which is why the
                                                // quotes are stripped below: a type of "video"
                                                // prints as "\"video\"" and becomes video.
                                                Map  callMap = getMapGson().fromJson(map.get("content").toString(),Map.class);
                                                if(callMap!=null){
                                                    Log.d("onReceive======d",callMap.toString());
                                                    if(callMap.get("type").toString().replace("\"","").equals("audio")){
                                                        back="[语音通话]";
                                                    }else if(callMap.get("type").toString().replace("\"","").equals("video")){
                                                        back="[视频通话]";
                                                    }
                                                    name=callMap.get("name").toString().replace("\"","");
                                                    type=callMap.get("type").toString().replace("\"","");
                                                    // roomId is not stripped: a string room id r7 stays
                                                    // as "\"r7\"" with its quotes, while a numeric 7
                                                    // becomes 7.
                                                    roomId=String.valueOf(callMap.get("roomId"));
                                                }
                                            }else{
                                            //普通的消息还原
                                                back=map.get("content").toString();
                                                // The extra field is copied only when the key is
                                                // present; type text below makes the later steps
                                                // clear the call record and stop the alarm.
                                                if(map.get("extra")!=null){
                                                    extra=map.get("extra").toString();
                                                }
                                                type="text";
                                            }
                                        }
                                    }else{
                                        // Content under the text object name that is not a stock
                                        // TextMessage is cast to TestMessage and its string parsed
                                        // as call JSON.
                                        TestMessage testMessage = (TestMessage) message.getContent();
                                        Log.d("onReceive======d", testMessage.getContent());
                                        String contentJson = testMessage.getContent();
                                        // Every occurrence of TextMessage is removed before
                                        // parsing, so what remains must be a single JSON object.
                                        Map<String, Object> map = getMapGson().fromJson(contentJson.replace("TextMessage", ""), Map.class);
                                        if (map != null) {
                                            Log.d("onReceive======d", map.toString());
                                            if (map.get("type").toString().replace("\"", "").equals("audio")) {
                                                back = "[语音通话]";
                                            } else if (map.get("type").toString().replace("\"", "").equals("video")) {
                                                back = "[视频通话]";
                                            }
                                            name = map.get("name").toString().replace("\"", "");
                                            type = map.get("type").toString().replace("\"", "");
                                            roomId = String.valueOf(map.get("roomId"));
                                        }
                                    }
                                }else  if(content!=null&& objectName.contains("RC:ImgMsg")){

                                    // Images and voice notes get a fixed label and are treated as
                                    // text, so they never store a call.
                                    back="[ 图片信息 ]";
                                    type="text";
                                }
                                else   if(content!=null&& objectName.contains("RC:HQVCMsg")){

                                    back="[ 语音留言 ]";
                                    type="text";
                                } else if (message.getContent() instanceof TestMessage) {
                                    // Same call parsing as the text-object branch, reached for
                                    // TestMessage content under any other object name.
                                    TestMessage testMessage = (TestMessage) message.getContent();
                                    Log.d("onReceive======d", testMessage.getContent());
                                    String contentJson = testMessage.getContent();
                                    Map<String, Object> map = getMapGson().fromJson(contentJson.replace("TextMessage", ""), Map.class);
                                    if (map != null) {
                                        Log.d("onReceive======d", map.toString());
                                        if (map.get("type").toString().replace("\"", "").equals("audio")) {
                                            back = "[语音通话]";
                                        } else if (map.get("type").toString().replace("\"", "").equals("video")) {
                                            back = "[视频通话]";
                                        }
                                        name = map.get("name").toString().replace("\"", "");
                                        type = map.get("type").toString().replace("\"", "");
                                        roomId = String.valueOf(map.get("roomId"));
                                    }
                                } else {
                                    // Other kinds (voice, file, location...) notify like a text.
                                    type="text";
                                }
                                Log.d("onReceive======d",isExistMainActivity(MainActivity.class)+"4444");
                                // The system notification is used only when the app is not
                                // foreground and MainActivity is not a task base; otherwise the
                                // message goes to in-app code.
                                if(!isForeground(getApplicationContext())&&!isExistMainActivity(MainActivity.class)){
                                    if(type.equals("text")){
                                        // A text-type message clears any stored call, while audio
                                        // and video store all six fields so code started from the
                                        // notification can read the pending call.
                                        IsIngCallService.getInstance().romveIsIngCallService();
                                    }else{
                                        IsIngCallService.getInstance().setisIngCallService(back,name,type,extra,roomId,message.getTargetId());
                                    }
                                    showNotification(message.getTargetId(),back,name,type,roomId,extra);
                                }else{
                                    IsIngCallService.getInstance().romveIsIngCallService();
                                    // MessageFactory turns the message into a string, which is
                                    // posted together with the listener's left, hasPackage and
                                    // offline arguments in one map.
                                    MessageFactory messageFactory= MessageFactory.getInstance();
                                    String str = messageFactory.message2String(message);
                                    Map<String,Object> info=new HashMap<>();
                                    info.put("message",str);
                                    info.put("left",left);
                                    info.put("hasPackage",hasPackage);
                                    info.put("offline",offline);
                                    // Posted to the process-wide default bus. Because the event is
                                    // sticky, a subscriber that registers later still receives the
                                    // latest map.
                                    EventBus.getDefault().postSticky(info);
                                }
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }

                    });

                }

                // Returns false right away, before the notification-status callback above has run.
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed, and onCreate then
        // reconnects and re-registers the listener.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns true only when the process named exactly as the package has IMPORTANCE_FOREGROUND; a
     * null context or no matching process gives false, and processes with suffixed names are not
     * checked.
     */
    private boolean isForeground(Context context) {
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Builds a notification on the high-importance call channel that opens MainActivity with the
     * call details; audio and video calls also start the alarm through Singleton, and text stops
     * it.
     */
    private void showNotification(String targetId,String content,String name,String type,String roomId,String extra){


        long[] vibrates = {0, 100, 200, 300};

        // The channel allows vibration, lights, a badge and bypassing Do Not Disturb; the pattern
        // means wait 0, vibrate 100, pause 200, vibrate 300 milliseconds.
        NotificationChannel notificationChannel = new NotificationChannel("call", "Call", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setBypassDnd(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.setVibrationPattern(vibrates);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);






        // Tapping the notification opens MainActivity; CLEAR_TOP brings an existing instance
        // forward and removes the activities above it.
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);





        //准备intent
        Bundle bundle = new Bundle();  //用于封装传递的数据
        bundle.putString("id", "123456");
        bundle.putString("targetId",targetId);
        // appData joins five fields with commas: label [视频通话], name N, type video, roomId 7 and an
        // empty extra give "[视频通话],N,video,7,".
        bundle.putString("appData",content+","+name+","+type+","+roomId+","+extra); //传递一个参数

        resultIntent.putExtras(bundle);    //将bundle(key-value封装的数据传递)

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 用时间戳作请求码
        int requestCode = (int) System.currentTimeMillis();

        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier notification's PendingIntent; the millisecond count is cut down to
        // an int.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The title falls back to the fixed app title when the caller name is empty; the sound is
        // the bundled alarm resource.
        mNotification = new NotificationCompat.Builder(this, "call")
                .setAutoCancel(true)
                .setContentTitle(name.equals("")?"校神童":name)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.alarm))
                .setVibrate(vibrates)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .build();
        // Singleton is given the alarm resource and started for audio and video, and stopped for
        // text.
        if(!type.equals("text")) {
            Singleton.getInstance().setRam(getApplicationContext(), R.raw.alarm);
            Singleton.getInstance().start();
        }else{
            Singleton.getInstance().stop();
        }
        // A random id keeps each message as its own notification instead of replacing the previous
        // one, unless two ids happen to match.
        mNotificationManager.notify(new Random().nextInt(), mNotification);

    }

    private void upService() {
        // 通道id和通道名称
        String CHANNEL_ID = "xst";
        String CHANNEL_NAME = "xst";

        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID
                , CHANNEL_NAME, importance);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent activityIntent = new Intent();
        activityIntent.setComponent(new ComponentName("com.melmemex.xst_jz_2", "com.melmemex.xst_jz_2.MainActivity"));
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, 0);

        mNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("校神童")
                .setContentText("正在运行...")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(mPendingIntent)
                .build();

        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        System.out.println("前台进程3");
        startForeground(10, mNotification);
    }
    private MyBinder mBinder = new MyBinder();


    /**
     * Returns a new Gson whose Map deserializer copies each top-level entry of a JSON object
     * without converting it, so every value is a JsonElement; a top-level array or primitive makes
     * getAsJsonObject throw.
     */
    public static Gson getMapGson(){
        return new GsonBuilder().registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
            @Override
            public Map deserialize(JsonElement json, Type arg1, JsonDeserializationContext context)
                    throws JsonParseException {
                Map<String, Object> map = new HashMap<>();
                JsonObject jsonObject = json.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    map.put(entry.getKey(), entry.getValue());
                }
                return map;
            }
        }).create();
    }
    /**
     * True only when the activity resolves in this app and is the base activity of one of the
     * running tasks returned by getRunningTasks, which on recent Android versions reports only the
     * caller's own tasks.
     */
    private boolean isExistMainActivity(Class<?> activity)
        {
                Intent intent = new Intent(this, activity);
                ComponentName cmpName = intent.resolveActivity(getPackageManager());
                boolean flag = false;
                if (cmpName != null)
                { // 说明系统中存在这个activity
                    ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                    // Only the ten most recent tasks are inspected.
                    List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
                    for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList)
                    {
                    if (taskInfo.baseActivity.equals(cmpName))
                    {
                    flag = true;
                    break; // 说明activity已启动
                    }
                    }
                }
                return flag;
            }
}

/*
 * Bridges native Android events into the Flutter UI over two method channels. On creation it
 * registers with EventBus, stops any ringtone held by Singleton, builds the outgoing
 * "toFlutterChannelName" channel, and schedules delayed sends to Dart: either the launching
 * intent's targetId and appData, or the details of an in-progress call. Push-tap data is forwarded
 * separately by getIntentData. configureFlutterEngine installs the incoming "xst_jz_2/operainit"
 * handler, which Dart uses to register the custom message type, restart CallService, start the
 * foreground service, and save or clear the token. Any Map posted on EventBus reaches
 * invokeFlutterMethod_flutter until onDestroy unregisters.
 */
package com.melmemex.xst_jz_2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.crazecoder.openfile.utils.JsonUtil;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FlutterActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    MethodChannel methodChannel;
    /**
     * Static, so it is shared by all instances of the activity. Every outgoing send method checks
     * it for null, so a send made before onCreate assigns it is silently dropped.
     */
    static MethodChannel methodChannel_toFlutter;

    /**
     * Assigned only in the beforeInitRongy handler, where it serves just to supply the CallService
     * class for the intent.
     */
    private CallService mYourService;
    Intent mServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle bundle = getIntent().getExtras();

        // Registering here lets Map posts reach invokeFlutterMethod_flutter for as long as the
        // activity lives; onDestroy must unregister to match.
        EventBus.getDefault().register(this);
        Singleton mySingleton = Singleton.getInstance();
        // Silences any ringtone held by the shared Singleton. stop is null-safe, so this does
        // nothing when no player was ever loaded.
        mySingleton.stop();

        // Rebuilt on each onCreate and bound to this activity's engine, replacing the static
        // reference left by any earlier instance.
        methodChannel_toFlutter = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "toFlutterChannelName");

        if (bundle != null) {
            final String targetId = bundle.getString("targetId");
            final String appData = bundle.getString("appData");
            Log.d("onReceive======d", "mainActivitycreate");

            if (targetId != null) {

                Log.d("onReceive======d", targetId);

                // The Handler is created on the main thread in onCreate, so the runnable runs
                // there 2000 ms later, after the engine has had that long to start.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put("targetId", targetId);
                        // Stored under lowercase "appdata", the key
                        // invokeFlutterMethod_toAllFlutter reads, even though the bundle key is
                        // "appData".
                        objectMap.put("appdata", appData);
                        invokeFlutterMethod_toAllFlutter(objectMap);
                    }
                }, 2000);// 延迟2秒发
            }
            if (appData != null) {
                Log.d("onReceive======d", appData);
            }

        }else {
            // 没有 extras 时，若有进行中的通话，把通话信息发给 flutter
            Map callInfo  = IsIngCallService.getInstance().getisIngCallService();
            // A non-null "roomId" entry is what counts as an active call here; without one,
            // nothing is sent.
            if(callInfo.get("roomId")!=null){

                Log.d("onReceive======d", callInfo.toString());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put("targetId", callInfo.get("targetId"));
                        // Joins five call fields into one comma-separated string. For example,
                        // content "a", name "b", type "1", roomId "r9" and a missing extra give
                        // "a,b,1,r9,null". A comma inside any field would shift the positions of
                        // the fields that follow it.
                        objectMap.put("appdata", callInfo.get("content")+","+callInfo.get("name")+","+callInfo.get("type")+","+callInfo.get("roomId")+","+callInfo.get("extra"));
                        invokeFlutterMethod_toAllFlutter(objectMap);
                    }
                }, 2000);// 延迟2秒发
            }
        }

        // Runs after both branches, so a single launch can queue both a fluMethod and an
        // androidPush message.
        getIntentData();
    }


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Incoming channel for calls from Dart; the name must match the Dart side exactly.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), "xst_jz_2/operainit");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("beforeInitRongy")) {
                    // Replies 0 before doing the work, so Dart's call completes even if
                    // message-type registration then fails; that exception is only printed.
                    result.success(0);

                    // 注册透传消息类型
                    try {
                        List<Class<? extends MessageContent>> contentTypes = new ArrayList<>();
                        contentTypes.add(TestMessage.class);
                        RongIMClient.registerMessageType(contentTypes);
                    } catch (AnnotationNotFoundException e) {
                        e.printStackTrace();
                    }

                    // 重启通话服务
                    mYourService = new CallService();
                    mServiceIntent = new Intent(getApplicationContext(), mYourService.getClass());
                    // Issues a stop and then a start, so a CallService that is already running
                    // receives a stop request before the new start.
                    stopService(mServiceIntent);
                    startService(mServiceIntent);

                }else if(call.method.equals("openNo")){

                    setno();
                    result.success(0);

                }else if(call.method.equals("appToken")){
                    // Expects a list whose first element is the token. An empty list or a non-list
                    // argument throws here, before result.success is reached.
                    List list = (List) call.arguments;
                    android.util.Log.d("onReceive======d", list.get(0).toString());
                    SPUtils.setBykey("token", list.get(0).toString(), getApplicationContext());
                    result.success(0);

                }else if(call.method.equals("romveAppToken")){
                    // Dart must call this exact method name, "romveAppToken", to clear the stored
                    // token.
                    SPUtils.remove(getApplicationContext(), "token");
                    result.success(0);
                }
            }
        });
    }

    /**
     * Sends "fluMethod" a single "targetId,appdata" string rather than the map itself; for
     * example, targetId "u1" with no appdata becomes "u1,null". Every result callback ignores its
     * outcome.
     */
    public void invokeFlutterMethod_toAllFlutter(final Map map) {
        if (methodChannel_toFlutter != null) {
            methodChannel_toFlutter.invokeMethod("fluMethod", map.get("targetId")+","+map.get("appdata"), new MethodChannel.Result() {
                @Override
                public void success(Object o) {

                }

                @Override
                public void error(String s, String s1, Object o) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }
    }

    /**
     * EventBus delivers any posted Map here on the main thread, where Flutter method channel calls
     * have to be made. The map is forwarded whole as "lochostNo".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void invokeFlutterMethod_flutter(final Map map) {
        Log.i("onReceive======d", "invokeFlutterMethod_flutter");
        if (methodChannel_toFlutter != null ) {
            methodChannel_toFlutter.invokeMethod("lochostNo", map, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    Log.i("onReceive======d", "invokeFlutterMethod_flutter成功" );
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.i("onReceive======d", "invokeFlutterMethod_flutter失败" );
                }

                @Override
                public void notImplemented() {
                    Log.i("onReceive======d", "invokeFlutterMethod_flutter" );
                }
            });
        }
    }

    /**
     * Used by getIntentData's delayed runnables. Forwards a map holding one "options" entry as
     * "androidPush" and logs the result.
     */
    public void invokeFlutterMethod_pushFlutter(final Map map) {
        if (methodChannel_toFlutter != null) {
            methodChannel_toFlutter.invokeMethod("androidPush", map, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    Log.i("点击push", "push点击成功" );
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.i("点击push", "push点击失败"+s+"===="+s1);
                }

                @Override
                public void notImplemented() {
                    Log.i("点击push", "点击push没执行" );
                }
            });
        }
    }

    /**
     * A second start of a running MyService2 creates no new instance; it only delivers another
     * onStartCommand.
     */
    private void setno(){
        Intent startIntent = new Intent(this,MyService2.class);
        System.out.println("前台进程1");
        startService(startIntent);
        System.out.println("前台进程1-1");
    }

    // 处理从融云推送或通知点击进入时带来的数据
    private void getIntentData() {
        Intent intent = this.getIntent();
        // The URI check and the extras check below are independent, so one intent can trigger
        // both.
        if (null != intent.getData() && intent.getData().getScheme().equals("rong")) {
            if (intent.getData().getQueryParameter("isFromPush") != null && intent.getData().getQueryParameter("isFromPush").equals("true")) {
                // Taken as it stands; a missing extra is forwarded as a null "options" value.
                String options = getIntent().getStringExtra("options");
                final Map<String, Object> map = new HashMap<>();
                map.put("options", options);
                // This path waits 1000 ms and the extras path 3000 ms, so for an intent matching
                // both, this message is sent first.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invokeFlutterMethod_pushFlutter(map);
                    }
                }, 1000);// 延迟1秒发

            }
        }

        if(intent.getExtras()!=null ){

            Bundle bundle = intent.getExtras();
            // Only extras that carry a "content" string count as notification data, yet content
            // itself is not forwarded; only rc and appData are.
            if ( bundle.getString("content") != null ) { // 有数据才走

                String rc = bundle.getString("rc");

                String appData = bundle.getString("appData");

                Map<String, Object> options = new HashMap<>();//不管什么值都组装成json;
                options.put("rc", rc);
                options.put("appData", appData);
                final Map<String, Object> map = new HashMap<>();
                // Serialised to a JSON string, so Dart receives "options" as a String, the same
                // type the URI path reads from the intent extra.
                map.put("options", JsonUtil.toJson(options));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invokeFlutterMethod_pushFlutter(map);
                    }
                }, 3000);// 延迟3秒发
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no EventBus delivery reaches a destroyed
        // activity; this pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Matches the fully qualified class name against each running service the system reports and
     * stops at the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service status", "Running");
                return true;
            }
        }
        Log.i ("Service status", "Not running");
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}

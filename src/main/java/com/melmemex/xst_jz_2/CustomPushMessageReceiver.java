/*
 * Handles taps on notifications from the Rong push service by sending the conversation target id
 * and any push data to Flutter over MainActivity's static method channel. A Xiaomi tap also
 * launches MainActivity. For both Xiaomi and vivo, the Flutter method androidPush is called two
 * seconds later. Taps from any other push type are not handled here.
 */
package com.melmemex.xst_jz_2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.HashMap;
import java.util.Map;

public class CustomPushMessageReceiver extends PushMessageReceiver {


    /**
     * 推送服务推送的通知在用户点击后所触发的方法。
     */
    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // appData is added only when the push carries data, so Flutter may receive targetId alone.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("targetId",pushNotificationMessage.getTargetId());
        Log.d("onReceive======id",pushNotificationMessage.getTargetId());
        if(pushNotificationMessage.getPushData()!=null){
            map.put("appData",pushNotificationMessage.getPushData());
        }
        if(pushType == PushType.XIAOMI){

            // The two-second delay gives the launched activity time to set up its method channel;
            // a Handler with no arguments posts to the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //execute the task
                    invokeFlutterMethod_pushFlutter(map);
                }
            }, 2000);
            // NEW_TASK is needed because the start comes from a receiver context rather than an
            // activity.
            Intent intent = new Intent(context,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }else if(pushType == PushType.VIVO){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //execute the task
                    invokeFlutterMethod_pushFlutter(map);
                }
            }, 2000);
            return true;
        }

        // Returning false for other push types reports the click as not handled here.
        return false;
    }
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        return false;
    }
    /**
     * 调用flutter方法，当flutter启动后调用
     */
    public void invokeFlutterMethod_pushFlutter(final Map map) {
        // If the channel has not been set yet, the map is silently dropped and Flutter never hears
        // about the tap.
        if (MainActivity.methodChannel_toFlutter != null) {
            MainActivity.methodChannel_toFlutter.invokeMethod("androidPush", map, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object o) {
                    io.flutter.Log.i("点击push", "push点击成功");
                }
                @Override
                public void error(String s, @Nullable String s1, @Nullable Object o) {
                    io.flutter.Log.i("点击push", "push点击失败" + s+"===="+s1);
                }
                @Override
                public void notImplemented() {
                    io.flutter.Log.i("点击push", "点击push没执行");
                }
            });
        }
    }
}

/*
 * Keeps the app running as a foreground service that the system recreates after killing it.
 * onCreate starts a one-second timer and posts an ongoing notification: on the "xst" channel for
 * API 26 and above, or a blank one below that. onStartCommand requests sticky restarts, onDestroy
 * cancels the timer, and bound clients receive a MyBinder.
 */
package com.melmemex.xst_jz_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import io.flutter.Log;

import java.util.Timer;
import java.util.TimerTask;

// 前台服务
public class MyService2 extends Service {
    public int counter=0;
    private Timer timer;
    private TimerTask timerTask;

    Notification mNotification;
    NotificationManager mNotificationManager;


    private MyBinder mBinder = new MyBinder();
    public MyService2() {

    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Timer runs its task on its own background thread, first after one second and then
        // every second; stoptimertask in onDestroy must cancel it.
        startTimer();

        Log.i("Broadcast Listened", "Service tried to stop");

        // API 26 and above use the channel notification. Older versions take the blank
        // notification with id 1.
        if (Build.VERSION.SDK_INT >= 26) {
         frontService();
        }else {
            startForeground(1, new Notification());
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        stoptimertask();
    }

    public void startTimer(){

        timer=new Timer();
        timerTask =new TimerTask(){
            public void run() {
            }
        } ;
        timer.schedule(timerTask,1000,1000);
    }

    public void stoptimertask(){
        Log.i ("释放", "==释放=  ");
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }


    private void frontService()
    {
        // Creating a channel whose id already exists only updates it, so repeated onCreate calls
        // are harmless.
        NotificationChannel   notificationChannel = new NotificationChannel("xst", "xst", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
         intent.setComponent(new ComponentName("com.melmemex.xst_jz_2", "com.melmemex.xst_jz_2.MainActivity"));
        // Tapping the notification opens MainActivity through its explicit component name.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        mNotification = new NotificationCompat.Builder(this,"xst")
                .setContentTitle("校神童") //标题
                .setContentText("正在运行...") //内容
                .setWhen(System.currentTimeMillis()) //设置通知时间
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).build();
        // This assignment replaces the flags set by the builder rather than adding to them.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT; //处于FLAG_ONGOING_EVENT模式的通知不允许清除，只会在源应用主动取消的时候才会被移除。
        System.out.println("前台进程3");
        // Uses notification id 10 on this path and id 1 on the older one; posting again with the
        // same id replaces the notification.
        startForeground(10, mNotification);
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it and call this method
        // again with a null intent, which is harmless because the intent is not read here.
        return START_STICKY;
    }


    class MyBinder extends Binder {
        public void toDo() {
        }
    }
}

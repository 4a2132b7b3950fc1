/*
 * Sets up process-wide state when the app process starts: Flutter loading, crash reporting and,
 * only in the main process, push configuration and the IM client. It then stops MyService2 and, if
 * the running-service check reports it absent, starts it together with CallService. Finally it
 * takes a partial wake lock with no timeout. isAppMainProcess depends on the static instance, so
 * onCreate must assign it before init runs.
 */
package com.melmemex.xst_jz_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.Log;
import io.flutter.app.FlutterApplication;
import io.flutter.view.FlutterMain;
import io.rong.imlib.RongIMClient;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

public class MainApplication extends FlutterApplication {

    private CallService callService;

    /**
     * Assigned in onCreate before init. If isAppMainProcess ran earlier, getAppNameByPID would
     * receive null and throw inside the try, and the exception would be treated as the main
     * process.
     */
    private static MainApplication myApplication;
    /**
     * Compared case-insensitively with the current process name; only a process named exactly
     * after the package matches.
     */
    private static final String PROCESS_NAME = "com.melmemex.xst_jz_2";
    private PowerManager.WakeLock   wakeLock;
    private Activity mCurrentActivity = null;
    private MyService2 mYourService;
    Intent mServiceIntent;

    Intent callServiceIntent;
    public static MainApplication getApplication() {
        return myApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        myApplication = this;

        /**
         * 融云相关
         */
        init();

        mYourService = new MyService2();
        mServiceIntent = new Intent(this, mYourService.getClass());

        // The running check runs immediately after this stop request, so whether the start block
        // runs depends on what the system reports at that moment.
        stopService(mServiceIntent);
        if (!isMyServiceRunning(mYourService.getClass())) {
            startService(mServiceIntent);

            Log.d("onReceive======d", "IM服务启动了");

            this.callService = new CallService();
            this.callServiceIntent = new Intent(this, callService.getClass());
            // CallService is started only inside this branch, so it depends on the result of
            // MyService2's running check.
            startService(callServiceIntent);
        }


        // Acquired without a timeout, so the lock stays held until releaseWakeLock runs or the
        // process ends.
        acquireWakeLock();
    }

    // 查询服务是否在运行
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


    /**
     * 融云相关
     */
    public void init() {


        FlutterMain.startInitialization(this);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);


        // Push and IM setup run only when isAppMainProcess returns true. Flutter loading and crash
        // reporting above run in every process.
        if (isAppMainProcess()) {

            // 融云相关的初始化
            PushConfig config = new PushConfig.Builder()
                    .enableHWPush(true)
                    .enableVivoPush(true)
                    .enableMiPush("YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
                    .enableOppoPush("YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")

                    .build();
            RongPushClient.setPushConfig(config);

            RongIMClient.init(getApplicationContext(), "YOUR_RONG_APP_KEY");
        }
    }

    private void acquireWakeLock()
    {
        if (null == wakeLock)
        {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // The partial lock keeps the CPU running while the screen may turn off. The null check
            // guards against the manager returning no lock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "xst:PostLocationService ");
            if (null != wakeLock)
            {
                wakeLock.acquire();
            }
        }
    }

    // 释放设备电源锁
    private void releaseWakeLock()
    {
        if (null != wakeLock)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }


    @Override
    public Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    @Override
    public void setCurrentActivity(Activity mCurrentActivity)
    {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Returns true for an empty name and for any exception, so it returns false only when a
     * non-empty process name differs from PROCESS_NAME.
     */
    public static boolean isAppMainProcess()
    {
        try {
            int pid = android.os.Process.myPid();
            String process = getAppNameByPID(getApplication(), pid);
            if (TextUtils.isEmpty(process))
            {
                return true;
            }
            else if (PROCESS_NAME.equalsIgnoreCase(process))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Walks the running app processes and returns the name of the one whose pid matches, or ""
     * when none does, which isAppMainProcess treats as the main process.
     */
    public static String getAppNameByPID(Context context, int pid)
    {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses())
        {
            if (processInfo.pid == pid)
            {
                return processInfo.processName;
            }
        }
        return "";
    }
}

/*
 * JobIntentService that, once given a service class name, checks on a Timer thread whether that
 * service is running. When the name is missing from the running services, it calls
 * startJWebSocketService. Checking stops for good once the device is no longer flagged as an MQTT
 * device.
 */
package com.dalradex.im.im80;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dalradex.im.BackFogetUtil;
import com.dalradex.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时检测指定服务是否存活，被杀掉后重新启动
 */
public class LiveJobService extends JobIntentService {

    private String liveService;
    /**
     * Counts the checks since the last restart; it is reset to 0 when a restart starts and is only
     * used in log output.
     */
    private long count;
    private Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            count++;
            // An empty or missing name returns without cancelling, so the timer keeps firing every
            // 3 seconds.
            if (TextUtils.isEmpty(liveService)){
                Log.e("LiveJobService", liveService + " isEmpty, and return");
                return;
            }

            PreferenceUtils appCache = new PreferenceUtils(getApplicationContext());
            if (!appCache.isMqttDevice()){
                Log.e("LiveJobService", "---------is not mqtt device---------");
                // cancel ends the timer, so this task never runs again.
                timer.cancel();
                return;
            }

            if (!BackFogetUtil.isServiceWork(getApplicationContext(), liveService)){
                Log.e("LiveJobService", "服务" + liveService + "被干掉了，现在重启");
                count = 0;
                BackFogetUtil.startJWebSocketService(getApplicationContext());
            }else{
                Log.e("LiveJobService", "JWebSocketClientService" + "服务正在运行" + count);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("LiveJobService", "进程被杀掉了");
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        /* GET ALIVE SERVICE NAME */
        liveService = intent.getStringExtra("serviceName");
        if (timer != null && timerTask != null) {//1秒后开始，每3秒检测一次
            // Timer.schedule uses fixed-delay timing, so a late run pushes the later runs back
            // instead of bunching them up.
            timer.schedule(timerTask, 1000, 3000);
        }
    }
}

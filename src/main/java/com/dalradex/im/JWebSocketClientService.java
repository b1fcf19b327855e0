/*
 * Android service that keeps the app's MQTT connection going. On creation it starts or reconnects
 * the MQTT client if preferences flag the device as an MQTT device. It also registers for screen
 * on/off broadcasts, schedules a watchdog job that restarts it if it disappears, and takes a
 * partial wake lock. Every start command promotes it to a foreground service with a low-importance
 * notification and asks the system to recreate it if it is killed. onDestroy undoes the MQTT
 * connection, the job, the receiver and the wake lock, in that order.
 */
package com.dalradex.im;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dalradex.alipush.AliLMQTMessageReceiver;
import com.dalradex.fork.R;
import com.dalradex.im.im50.AliveJobService;
import com.dalradex.im.im50.JobSchedulerManager;
import com.dalradex.im.im80.LiveJobService;
import com.dalradex.utils.PreferenceUtils;

import org.eclipse.paho.android.service.MqttService;

/**  保活处理:
 * A:监听屏幕开关广播
 * B:前台通知(8.0及以上需要额外配置通道id)
 * C:系统JobService(JobScheduler(5.0至7.0以下) JobIntentService(7.0及以上))
 */
public class JWebSocketClientService extends Service  implements ScreenStateListener {

    public static final String TAG = "JWebSocketClientService";
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    private PowerManager.WakeLock wakeLock = null;
    private final static int KEEPSERVICE_ID = 1001;

    /* 监听屏幕广播接口*/
    private ScreenBroadcastReceiver screenBroadcastReceiver;

    /**
     * onBind returns this binder, so a component bound in the same process can cast the IBinder
     * and reach this instance directly.
     */
    public class JWebSocketClientBinder extends Binder {
        public JWebSocketClientService getService() {
            return JWebSocketClientService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * 启动保活任务
     */
    public void startJobService(){
        // On API 24 and up the watchdog is LiveJobService, enqueued with job id 1008 and this
        // class's name as the "serviceName" extra that it polls for. On API 21 to 23 the
        // JobScheduler path is used, and below 21 nothing is scheduled. The running-service check
        // avoids enqueuing a second watchdog.
        if(android.os.Build.VERSION.SDK_INT >= 24) {
            boolean isService = BackFogetUtil.isServiceWork(this, LiveJobService.class.getName());
            if (!isService){
                Intent liveService = new Intent();
                liveService.putExtra("serviceName", JWebSocketClientService.class.getName());
                LiveJobService.enqueueWork(this, LiveJobService.class, 1008, liveService);
            }
        }else if (android.os.Build.VERSION.SDK_INT >= 21) {
            boolean isService = BackFogetUtil.isServiceWork(this, AliveJobService.class.getName());
            if (!isService){
                JobSchedulerManager.getJobSchedulerInstance(this).startJobScheduler();
            }
        }
    }


    public void stopJobService(){
        // Only the JobScheduler path is cancelled, and only on API 21 to 25; on API 26 and up this
        // method stops nothing.
        if(android.os.Build.VERSION.SDK_INT >= 21 && android.os.Build.VERSION.SDK_INT < 26) {
            JobSchedulerManager.getJobSchedulerInstance(this).stopJobScheduler();
            Log.e(TAG, "LOLLIPOP stopJobService");
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        initMQTTClient();//连接mqtt服务
        doScreenStateReceiver();//注册屏幕状态广播

        startJobService();//定时检测服务是否存活

        acquireWakeLock();
    }


    /**
     * On API 26 and up the notification names channel "xxchannel", which onStartCommand creates
     * before calling this method, so the two ids must stay equal.
     */
    private Notification getNotification()
    {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Tapping the notification opens the system details page for the package
        // "com.dalradex.fork".
        appSettingsIntent.setData(Uri.fromParts("package", "com.dalradex.fork", null));

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.fork)//设置小图标
                .setContentIntent(PendingIntent.getActivity(this, 0, appSettingsIntent, PendingIntent.FLAG_IMMUTABLE))//点击响应事件
                .setContentTitle(getResources().getString(R.string.app_name))//设置标题
                .setContentText(getResources().getString(R.string.ads));//描述

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "xxchannel";//设定唯一的通道id
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(TAG, "onStartCommand - " + android.os.Build.VERSION.SDK_INT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start command.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "xxchannel";
            String CHANNEL_ONE_NAME = "xxkeep";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        //以前台通知方式运行服务
        startForeground(KEEPSERVICE_ID, getNotification());

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }


    @Override
    public void onDestroy()
    {
        Log.e(TAG, "onDestroy");
        super.onDestroy();

        closeMQTT();
        stopJobService();
        // This pairs with doScreenStateReceiver from onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unScreenStateReceiver();
        releaseWakeLock();
    }


    /* 初始化MQTT客户端 */
    private void initMQTTClient() {

        PreferenceUtils appCache = new PreferenceUtils(this);
        // A device without the MQTT flag skips the connection entirely, and both watchdog jobs
        // check the same flag.
        if (!appCache.isMqttDevice()){
            return;
        }

        // If a MqttService is already running, no second one is started; the client only
        // reconnects when IsCollect returns false.
        if (!BackFogetUtil.isServiceWork(getApplicationContext(), MqttService.class.getName())) {
            AliLMQTMessageReceiver.Go(getApplicationContext());//Paho服务的start
        }else{
            Log.e(TAG, "the MqttService had a example is running !!!");
            if (!AliLMQTMessageReceiver.IsCollect()) {
                AliLMQTMessageReceiver.Reconnect(getApplicationContext());
                Log.e(TAG, "Reconnect Mqtt!");
            }
        }
    }


    private void closeMQTT(){
        AliLMQTMessageReceiver.Drop();//Paho服务的stop
    }


    /* 注册开屏广播 */
    private void doScreenStateReceiver() {
        // The receiver is handed this service, which implements ScreenStateListener.
        screenBroadcastReceiver = new ScreenBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The receiver is registered in code because screen on/off broadcasts are not delivered to
        // receivers declared in the manifest.
        registerReceiver(screenBroadcastReceiver, filter);//动态注册广播
    }


    /* 取消注册开屏广播 */
    private void unScreenStateReceiver(){
        unregisterReceiver(screenBroadcastReceiver);
    }

    /**
     * 监听开屏广播处理事务
     */
    @Override
    public void onScreenOn() {
        Log.e(TAG, "onScreenOn");
    }

    /**
     * 监听锁屏广播处理事务
     */
    @Override
    public void onScreenOff() {
        Log.e(TAG, "onScreenOff");
    }

    /**
     * 熄屏后用户解锁
     */
    @Override
    public void onUserPresent() {
    }




    // 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock()
    {
        // The null check stops repeated calls from acquiring a second lock, and releaseWakeLock
        // resets the field to null so a later call can acquire again.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, and acquire with
            // no timeout holds it until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    // 释放电源锁
    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}

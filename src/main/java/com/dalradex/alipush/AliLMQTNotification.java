/*
 * Turns an incoming message into a system notification. It always wakes the screen first, but it
 * posts only while the app is in the background. On Android O and later it creates the
 * high-importance channel "xxchannel" before each post, and the builder points at that same id.
 * Tapping the notification opens ImXdDialog with the xx value as an extra.
 */
package com.dalradex.alipush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import com.dalradex.fork.ImXdDialog;
import com.dalradex.fork.R;
import com.dalradex.utils.SystemUtils;

public class AliLMQTNotification {
    public static final String TAG = "AliLMQTNotification";

    public static void ShowNotification(Context context, String mTitle, String mContent, String xx)
    {
        // The screen is woken even when the app is in the foreground, because this runs before the
        // background check.
        wakeUpAndUnlock(context);

        boolean isBackground = SystemUtils.isBackground(context);
        // In the foreground nothing is posted.
        if(isBackground){
            sendNotification(context,mTitle,mContent,xx);
        }
    }


    /**
     *  亮屏
     */
    private static void wakeUpAndUnlock(Context context){
        PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn=pm.isScreenOn();
        if(!screenOn){
            //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
            PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG );
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring. The lock is
            // released right away, and the 10000 ms timeout only caps the hold if release were
            // skipped.
            wl.acquire(10000); //点亮屏幕
            wl.release(); //任务结束后释放
        }
    }

    private static void sendNotification(Context context, String mTitle, String mContent, String xx)
    {

        // Empty content is dropped, but null content passes because "".equals(null) is false.
        if(!"".equals(mContent))
        {
            //创建NotificationManager对象来管理通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //判断是否是8.0Android.O   
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = getChannel();
                // Creating a channel whose id already exists does not add a second channel, so
                // this runs on every post.
                notificationManager.createNotificationChannel(channel);
            }
            // The millisecond clock is cast to int, which keeps its low 32 bits. It serves as both
            // the notification id and the PendingIntent request code, so posts in different
            // milliseconds do not replace each other.
            int i = (int) System.currentTimeMillis();
            notificationManager.notify(i, getNotification(context, i, mTitle, mContent, xx));
        }
    }

    private static NotificationChannel getChannel() {

        // This id must match the setChannelId call in getNotification, or the notification has no
        // channel on O and later.
        final String id = "xxchannel";
        final String name = "xxfork";
        final String description = "小调羹点餐";

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // Behaviour such as DND bypass, lights and vibration must be set before the channel is
        // created, since later edits to these settings do not apply.
        channel.setBypassDnd(true);
        //是否显示角标
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        //通知灯颜色
        channel.setLightColor(Color.RED);
        //是否显示通知亮灯
        channel.shouldShowLights();
        channel.enableLights(true);
        channel.setName(name);
        channel.setDescription(description);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

        channel.getAudioAttributes();
        // The first value is the delay before vibrating, and the values then alternate on and off
        // in milliseconds: wait 200, buzz 200, pause 1000, buzz 200, pause 1000, buzz 200.
        long[] pattern={200,200,1000,200,1000,200};
        channel.setVibrationPattern(pattern);  //震动模式
        channel.enableVibration(true);  //可以震动
        return channel;
    }

    //创建Notification对象
    private static Notification getNotification(Context context,int i, String mTitle, String mContent, String xx) {

        Intent intent = new Intent(context, ImXdDialog.class);
        // ImXdDialog receives the caller's payload under the key "xx".
        intent.putExtra("xx", xx);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // FLAG_ONE_SHOT lets the intent fire once. FLAG_IMMUTABLE stops other apps from changing
        // it and is required on Android 12 and later.
        PendingIntent contentIntent =  PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.fork)
                .setContentIntent(contentIntent)
                .setContentTitle(mTitle)
                .setContentText(mContent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC) //锁屏页面显示全部消息内容
                .setGroupSummary(false)
                .setGroup("group");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O there are no channels, so the id is set only from O onward.
            builder.setChannelId("xxchannel");
        }
        Notification notification = builder.build();

        return notification;
    }
}

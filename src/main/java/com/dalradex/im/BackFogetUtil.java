/*
 * Static helpers built on Android system services that the watchdog job services and
 * JWebSocketClientService share. One reads the screen state from PowerManager. One scans the
 * running services for a fully qualified class name. One starts JWebSocketClientService with the
 * start call that suits the SDK level. The watchdogs call the last two together: they check
 * whether the service is running and restart it if it is not.
 */
package com.dalradex.im;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class BackFogetUtil {

    /**
     * 检查当前屏幕是否亮着;
     * @param context 上下文对象
     * @return true:屏幕亮,false:屏幕暗.
     */
    public static boolean isScreenon(Context context)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();//如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
        return isScreenOn;
    }


    /**
     * 判断服务Service是否存活.
     * @param serviceName Service类的全名字符串，例如：com.dalradex.XXService;
     * @return true：存活，false：不存活.
     */
    public static boolean isServiceWork(Context context, String serviceName)
    {
        if (TextUtils.isEmpty(serviceName)) return false;
        ActivityManager myManager = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 1000 entries, and the cast assumes the returned List is an ArrayList.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            // This is an exact string match on the fully qualified name, such as
            // com.dalradex.im.JWebSocketClientService, so a simple class name never matches.
            if (runningService .get(i).service.getClassName().toString().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 8.0及以上使用这个api开启服务
     */
    private static void startServiceForAbove_26_O(Context context, Class<Service> cls)
    {
        Intent intent = new Intent(context, cls);
        // A service started this way must call startForeground soon after starting, and
        // JWebSocketClientService does that in onStartCommand.
        context.startForegroundService(intent);
    }


    /**
     * 启动JWebSocketClientService服务
     */
    public static void startJWebSocketService(Context context)
    {
        String clsName = JWebSocketClientService.class.getName();
        try {
            Class cls = Class.forName(clsName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//如果当前sdk版本大于等于8.0
                BackFogetUtil.startServiceForAbove_26_O(context, cls);
            }else{
                context.startService(new Intent(context, cls));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}

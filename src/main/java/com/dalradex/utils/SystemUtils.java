/*
 * Answers process-state questions from the ActivityManager's list of running app processes. Each
 * method matches entries by exact process name. isBackground uses the context's own package name
 * and decides from the first matching entry's importance. isAPPALive only checks whether any entry
 * carries the given name.
 */
package com.dalradex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class SystemUtils {

    /**
     * APP是在前台还是后台：通过本进程的importance判断，
     * importance不等于IMPORTANCE_FOREGROUND(100)时视为处于后台
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if(appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());

                // Only exactly foreground importance counts as foreground, so a
                // visible-but-not-focused process (importance 200) is reported as background.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { //importance 该进程的重要程度  分为几个等级，数值越低就越重要。
                    Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        // With no process matching the package name, the app is reported as not in the background.
        return false;
    }

    //指定进程名的APP进程是否正在运行
    public static boolean isAPPALive(Context context,String packageName){
        boolean isAPPRunning  =  false;
        // 获取activityManager
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的进程
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : procList){
            // The match is exact, so a secondary process named like "pkg:remote" does not count
            // for "pkg".
            if(packageName.equals(appProcess.processName))
            {
                isAPPRunning = true;
                break;
            }
        }
        return isAPPRunning;
    }
}

/*
 * Checks whether the app is exempt from battery optimization, asks the system to exempt it, and
 * opens vendor auto-start or power-management screens chosen by device brand. checkPhoneFirm maps
 * Build.BRAND to one of the IS_ tags. gotoWhiteListSetting switches on that tag and passes package
 * and activity names to showActivity. Where one vendor has several possible packages, nested
 * try/catch blocks move on to the next name when starting one throws.
 */
package com.dalradex.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.Locale;

public class IgnoreBatteryUtil {

    /**
     * Tags returned by checkPhoneFirm and compared only with equals in gotoWhiteListSetting, so
     * each value only has to be distinct from the others.
     */
    static final String IS_HUAWEI = "isHuawei";
    static final String IS_XIAOMI = "isXiaomi";
    static final String IS_OPPO = "isOppo";
    static final String IS_VIVO = "isVivo";
    static final String IS_MEIZU = "isMeizu";
    static final String IS_SAMSUNG = "isSamsung";
    static final String IS_LETV = "isLetv";
    static final String IS_SMARTISAN = "isSmartisan";

    // 是否忽略电池优化
    public  static boolean isIgnoringBatteryOptimizations(Context context) {
        // A null context or a missing PowerManager gives false, which callers see the same as "not
        // exempt".
        boolean isIgnoring = false;
        if(context == null) return isIgnoring;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    }

    // 申请加入忽略电池优化的白名单
    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        if(activity == null) return;
        try {
            // The system dialog needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in the
            // manifest. The user's answer arrives in onActivityResult with requestCode. Any
            // exception is only printed, so the caller gets no signal of failure.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        if(context == null) return;
        try {
            // Same request with no result callback; starting from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK throws, and that exception is caught and printed here.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String checkPhoneFirm(){
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device language.
        // The first branch maps two different brand strings to one tag.
        String brand = Build.BRAND.toLowerCase(Locale.ROOT);
        if (brand.equals("huawei") || brand.equals("honor")) {
            return IS_HUAWEI;
        }
        else if (brand.equals("xiaomi") && Build.BRAND != null) {
            return IS_XIAOMI;
        }
        else if (brand.equals("oppo") && Build.BRAND != null) {
            return IS_OPPO;
        }
        else if (brand.equals("vivo") && Build.BRAND != null) {
            return IS_VIVO;
        }
        else if (brand.equals("meizu") && Build.BRAND != null) {
            return IS_MEIZU;
        }
        else if (brand.equals("samsung") && Build.BRAND != null) {
            return IS_SAMSUNG;
        }
        else if (brand.equals("letv") && Build.BRAND != null) {
            return IS_LETV;
        }
        else if (brand.equals("smartisan") && Build.BRAND != null) {
            return IS_SMARTISAN;
        }
        // An unrecognised brand gives an empty string, which matches no branch in
        // gotoWhiteListSetting, so that method then does nothing.
        return "";
    }

    /**
     * 跳转到对应的白名单设置页面
     *
     * @param context context
     */
    public static void gotoWhiteListSetting(Context   context) {
        String firm = checkPhoneFirm();
        if(firm.equals(IS_HUAWEI)){
            try {
                // If starting the first component throws, the catch tries a second component in
                // the same package; an exception from the second one reaches the caller.
                showActivity("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",context);
            }
            catch (Exception e){
                showActivity("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.bootstart.BootStartActivity",context);
            }
        }
        else if (firm.equals(IS_XIAOMI)) {
            showActivity("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",context);
        }
        else if (firm.equals(IS_OPPO)) {
            try {
                // Four package names are tried in turn, each catch moving to the next one; if the
                // last one fails, its exception reaches the caller.
                showActivity("com.coloros.phonemanager",context);
            }
            catch (Exception e){
                try {
                    showActivity("com.oppo.safe",context);
                }
                catch (Exception ee)
                {
                    try{
                        showActivity("com.coloros.oppoguardelf",context);
                    }
                    catch (Exception eee){
                        showActivity("com.coloros.safecenter",context);
                    }
                }
            }
        }
        else if (firm.equals(IS_VIVO)) {
            // Branches with a single target have no fallback, so a failure to start it reaches the
            // caller.
            showActivity("com.iqoo.secure",context);
        }
        else if (firm.equals(IS_MEIZU)) {
            showActivity("com.meizu.safe",context);
        }
        else if (firm.equals(IS_SAMSUNG)) {
            try
            {
                showActivity("com.samsung.android.sm_cn",context);
            }
            catch (Exception e){
                showActivity("com.samsung.android.sm",context);
            }
        }
        else if (firm.equals(IS_LETV)) {
            showActivity("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity",   context);
        }
        else if (firm.equals(IS_SMARTISAN)) {
            showActivity("com.smartisanos.security",context);
        }
    }


    /**
     * 跳转到指定应用的首页
     */
    public static void showActivity(@NonNull String packageName, Context  context) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry. The intent is passed on unchecked, and the fallbacks in
        // gotoWhiteListSetting depend on a failure here surfacing as an exception.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
    }

    /**
     * 跳转到指定应用的指定页面
     */
    public static void showActivity(@NonNull String packageName, @NonNull String activityDir, Context   context) {

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityDir));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. A missing or
        // unexported component makes startActivity throw, and the callers' catch blocks then try
        // the next component.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}

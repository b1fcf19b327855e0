/*
 * Checks runtime permissions for storage, camera, phone calls and Bluetooth connect. When a
 * permission is missing, the storage, camera and call checks also start a request and return false
 * at once, so the caller learns the outcome later through the activity's permission-result
 * callback or by checking again. Those request paths cast the context to Activity, so callers must
 * pass an Activity. Every request uses request code 0.
 */
package com.dalradex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalradex.fork.GlobalVar;

public class DevicePermissionUtil {

    public static boolean checkHadStoragePermission(Context context) {
        // From Android 11 (R) on, all-files access is a special grant made on a settings screen,
        // not through a runtime dialog, so the app's own package is opened there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + GlobalVar.applicationContext.getPackageName()));
                // The intent carries no FLAG_ACTIVITY_NEW_TASK, so the context passed in should be
                // an Activity.
                context.startActivity(intent);
                return false;
            }
        } else {
            // Below R, storage access is the ordinary WRITE_EXTERNAL_STORAGE runtime permission,
            // requested through the usual dialog.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // 申请权限,特征码(requestCode)
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x000);
                return false;
            }
        }
    }

    public static boolean checkHadCameraPermission(Context context) {

        // 检查权限状态
        int check = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        // 判断权限是否已经授予
        if (check == PackageManager.PERMISSION_GRANTED) {
            // 已经授予
            return true;
        } else {
            // 申请权限,特征码(requestCode)
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 0x000);
            return false;
        }
    }

    public static boolean checkHadCallPermission(Context context) {
        int check = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);

        // 判断权限是否已经授予
        if (check == PackageManager.PERMISSION_GRANTED) {
            // 已经授予
            return true;
        } else {
            // 申请权限,特征码(requestCode)
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 0x000);
            return false;
        }
    }

    public static boolean checkHadBluetoothPermission(Context context) {
        // API 31 is where BLUETOOTH_CONNECT became a runtime permission; on earlier versions the
        // method reports true. Unlike the other checks, this one never starts a request, so a
        // false result must be handled by the caller.
        if(Build.VERSION.SDK_INT >= 31){
            // 检查权限状态
            int check = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

            // 判断权限是否已经授予
            if (check == PackageManager.PERMISSION_GRANTED) {
                // 已经授予
                return true;
            } else {
                return false;
            }

        }
        else{
            return true;
        }
    }
}

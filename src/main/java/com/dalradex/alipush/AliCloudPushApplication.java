/*
 * Sets up process-wide crash handling and an orderly shutdown for the app. On creation it
 * publishes itself as the global context, sends uncaught exceptions into brokenThisProgram, and
 * then initialises CrashHandler. A main device first reports a logout to the server on a
 * background task and then closes. Any other device closes directly. Closing stops the WebSocket
 * service if it is running, shows a wait dialog and kills the process after a delay.
 */
package com.dalradex.alipush;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.WaitQuitDialog;
import com.dalradex.im.BackFogetUtil;
import com.dalradex.im.JWebSocketClientService;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.PreferenceUtils;

public class AliCloudPushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        GlobalVar.applicationContext = this;
        // Threads with no handler of their own report uncaught exceptions here, and the exception
        // then starts the shutdown path instead of being rethrown.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
               brokenThisProgram();
            }
        });

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.initCrashHandler(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void clearLoginAccount() {
        // Clears the stored phone, password and account phone to empty strings and drops the
        // main-device flag, so no saved login is left.
        PreferenceUtils preferences = new PreferenceUtils(this);
        preferences.saveLastLogoPhone("");
        preferences.saveLastLogoPhonePassword("");
        preferences.saveIsMainDevice(false);
        preferences.setAccountPhone("");
    }

    public void clearServices() {
        PreferenceUtils preferences = new PreferenceUtils(this);
        // The MQTT-device flag is cleared before the service is stopped.
        preferences.setMqttDevice(false);
        Intent intent = new Intent(getApplicationContext(), JWebSocketClientService.class);
        stopService(intent);
    }

    private void closeAppProcess() {
        String serverClass = JWebSocketClientService.class.getName();
        // Looks up whether the service is running by its class name.
        boolean isStart = BackFogetUtil.isServiceWork(getApplicationContext(), serverClass);
        if (isStart) {
            clearServices();

            Intent intent = new Intent(getApplicationContext(), WaitQuitDialog.class);
            // NEW_TASK is needed because this starts an activity from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Handler handler = new Handler(Looper.getMainLooper());
            // The kill is posted to the main looper and runs 5050 ms later, so the wait dialog can
            // appear before the process ends.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutdownAppProcess();
                }
            }, 5050);
        }
        else {
            shutdownAppProcess();
        }
    }

    public void brokenThisProgram() {
        // Only a main device tells the server it has logged out before closing.
        boolean flag = GlobalVar._is_maindevice;
        if (flag) {
            WaitOutTask task = new WaitOutTask();
            task.execute();
        }
        else {
            closeAppProcess();
        }
    }

    public void shutdownAppProcess() {
        // Finishes the collected activities first, and then killProcess ends this process.
        ActivityCollector.removeAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        System.gc();
    }

    /**
     * The logout request runs in doInBackground. onPostExecute then runs on the UI thread and
     * closes the process, and it ignores the returned string.
     */
    private class WaitOutTask extends AsyncTask<String,Void,String> {
        @Override
        protected void onPostExecute(String result) {
            closeAppProcess();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = WebPostAndroidWorker.weburl_connectpermission;
            // For example, a current phone of 123 gives the body code=loginout&phone=123.
            String body = "code=loginout&phone=" + GlobalVar.current_phone;
            WebPostAndroidWorker.doInBackground(url, body);
            return "okay";
        }
    }
}

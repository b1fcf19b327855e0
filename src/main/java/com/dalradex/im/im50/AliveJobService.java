/*
 * JobService run by JobScheduler that restarts JWebSocketClientService when the device is flagged
 * as an MQTT device and the service is not among the running ones. onStartJob records the live
 * instance in a static field and passes the job parameters to a Handler. The handler runs the
 * check and then calls jobFinished, while onStopJob drops a message that is still pending.
 */
package com.dalradex.im.im50;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalradex.im.BackFogetUtil;
import com.dalradex.im.JWebSocketClientService;
import com.dalradex.utils.PreferenceUtils;

/**
 * 保活api方案:系统JobService(JobScheduler(5.0至7.0以下) JobIntentService(7.0及以上))
 */
public class AliveJobService extends JobService {

    private static final String TAG = "KeepAliveService";
    private static final int MESSAGE_ID_TASK = 1;
    /**
     * This is set in onStartJob and cleared in onDestroy. isJobServiceAlive is true while a
     * started service instance exists.
     */
    private static volatile Service mKeepAliveService = null;

    public static boolean isJobServiceAlive(){
        return mKeepAliveService != null;
    }

    /**
     * A Handler created without a Looper uses the looper of the thread that builds this service,
     * so the check runs there after onStartJob has returned.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PreferenceUtils appCache = new PreferenceUtils(getApplicationContext());
            if (appCache.isMqttDevice()){
                startJWebSClientService();
            }else{
                Log.e("AliveJobService", "---------is not mqtt device---------");
            }
            // Passing false tells JobScheduler not to reschedule this run by backoff.
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    private void startJWebSClientService() {
        String serviceName = JWebSocketClientService.class.getName();
        boolean isWork = BackFogetUtil.isServiceWork(getApplicationContext(), serviceName);
        if (!isWork) {
            Log.e("AliveJobService", "服务" + serviceName + "被干掉了，现在重启");
            BackFogetUtil.startJWebSocketService(getApplicationContext());
        }else{
            Log.e("AliveJobService", "JWebSocketClientService 服务正在运行...");
        }
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "KeepAliveService----->onStartJob...");
        mKeepAliveService = this;
        Message m = Message.obtain(mHandler, MESSAGE_ID_TASK, params);
        mHandler.sendMessage(m);
        // Returning true keeps the job running until the handler calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        mHandler.removeMessages(MESSAGE_ID_TASK);
        Log.d(TAG, "KeepAliveService----->onStopJob");
        // Returning false means a job stopped before its message ran is not rescheduled.
        return false;
    }

    @Override
    public void onDestroy() {
        // The static field is cleared only if it still refers to this instance, so a newer
        // instance's reference is kept.
        if (mKeepAliveService == this) {
            mKeepAliveService = null;
        }
        super.onDestroy();
    }


}

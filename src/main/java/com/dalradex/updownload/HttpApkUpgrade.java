/*
 * An AsyncTask that fetches the apk named by the first execute argument and streams it to
 * savePath. While it runs it reports percent progress to a dialog on the UI thread. Whatever the
 * outcome, it posts a single message with the result text and the path. The dialog shows in
 * onPreExecute and is dismissed in onPostExecute, before the handler is told.
 */
package com.dalradex.updownload;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.SpeedProgressDlg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new apk that the server names to the given path, showing the progress, then
 * sends message 107 (MESSAGE_DOWNLOAD_COMPLETE) with "content" ("success" or what failed) and
 * "apkpath".
 */
public class HttpApkUpgrade extends AsyncTask<String, Integer, String> {

    private final Handler handler;
    private final String savePath;
    private final SpeedProgressDlg progressDlg;

    public HttpApkUpgrade(Activity activity, Handler handler, String savePath) {
        this.handler = handler;
        this.savePath = savePath;
        // Built in the constructor, so the task must be created on the UI thread with a live
        // activity.
        progressDlg = new SpeedProgressDlg(activity, "正在下载新版本...");
    }

    @Override
    protected void onPreExecute() {
        progressDlg.showProgress();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            // params[0] must be the download URL; a call with no argument throws outside the
            // IOException catch.
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(WebPostAndroidWorker.REQUEST_TIMEOUT);
            conn.setReadTimeout(WebPostAndroidWorker.REQUEST_TIMEOUT);
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // A non-200 status comes back as its text instead of "success", so the handler can
                // show it; the file is not created.
                return "服务器返回 " + conn.getResponseCode();
            }
            // -1 when the server sends no length, which skips progress updates but still saves the
            // whole file.
            int total = conn.getContentLength();
            InputStream is = conn.getInputStream();
            try {
                OutputStream os = new FileOutputStream(savePath);
                try {
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        done += len;
                        if (total > 0) {
                            // The 100L makes the product a long, so large files do not overflow
                            // int: with done = 30,000,000 bytes, done*100 would exceed 2^31, while
                            // as a long it divides to the right percent.
                            publishProgress((int) (done * 100L / total));
                        }
                    }
                } finally {
                    // The nested finally blocks close the file, then the socket stream, even when
                    // a read or write fails midway.
                    os.close();
                }
            } finally {
                is.close();
            }
            return "success";
        } catch (IOException e) {
            // An IOException, including a malformed URL or a failed file open, becomes its text as
            // the result; a partly written file may remain at savePath.
            return e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the percent from doInBackground, from 0 to 100.
        progressDlg.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDlg.dismiss();
        // The "content" field lets the receiver tell success, which is exactly "success", from any
        // failure text.
        Message msg = handler.obtainMessage(WebPostAndroidWorker.MESSAGE_DOWNLOAD_COMPLETE);
        Bundle data = new Bundle();
        data.putString("content", result);
        data.putString("apkpath", savePath);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}

/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads folder
 * and, once it finishes, opens the package installer on it. The constructor creates a completion
 * receiver, then downloadAPK queues the request and registers that receiver. Each completion
 * broadcast calls checkStatus, which looks up the stored download id. On success it makes the file
 * readable and launches the installer; on failure it shows a toast. In both of those cases it
 * unregisters the receiver.
 */
package com.dalradex.updownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {
    private DownloadManager downloadManager;
    private long downloadId;
    private BroadcastReceiver receiver;
    private Context mContext;
    private String pathstr, name;

    public DownloadUtils(Context mContext, String downloadurl, String name) {
        // The receiver must exist before downloadAPK runs, because downloadAPK registers it. It
        // fires for every finished download in the system, which is why checkStatus filters by
        // downloadId.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkStatus();
            }
        };
        this.mContext = mContext;
        this.downloadAPK(downloadurl, name);
        this.name = name;
    }

    private void downloadAPK(String versionUrl, String name) {
        //创建下载任务
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionUrl));
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //设置通知栏的标题
        request.setTitle("小调羹升级");
        request.setDescription("新版" + name + "下载中...");
        request.setVisibleInDownloadsUi(true);
        //设置下载的路径
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        request.setDestinationUri(Uri.fromFile(file));
        // The absolute path is kept so installAPK can find the file later.
        pathstr = file.getAbsolutePath();

        //获取DownloadManager
        if (null == downloadManager) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // If the service is unavailable nothing is queued, and downloadId keeps its default 0.
        if (downloadManager != null) {
            //进入队列，开始下载
            downloadId = downloadManager.enqueue(request);// 添加一个下载任务
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // ACTION_DOWNLOAD_COMPLETE is sent for both successful and failed downloads, so a single
        // receiver covers both outcomes.
        mContext.registerReceiver(receiver, filter);
    }

    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // If no row matches the id, nothing happens and the receiver stays registered.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Paused, pending and running states leave the receiver registered so a later
            // broadcast can be handled.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL://下载完成
                    // The receiver is unregistered only on the success or failure states, after
                    // the installer has been started.
                    installAPK();
                    mContext.unregisterReceiver(receiver);
                    break;
                case DownloadManager.STATUS_FAILED://下载失败
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    mContext.unregisterReceiver(receiver);
                    break;
            }
        }
        cursor.close();
    }

    private void installAPK() {
        // chmod 644 gives group and others read access, so the installer can read the file through
        // the plain file URI used below Android N.
        setPermission(pathstr);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(pathstr);
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.dalradex.fork.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(pathstr)),
                    "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    private void setPermission(String absolutePath) {
        String[] command = {"chmod", "644", absolutePath};
        Runtime runtime = Runtime.getRuntime();
        try {
            // The chmod process is started but not waited for; an IOException is only printed.
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

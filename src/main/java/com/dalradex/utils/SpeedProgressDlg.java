/*
 * Shows a non-cancelable wait dialog whose custom layout holds a progress bar and a tip line. The
 * constructor builds the dialog, inflates the layout and sets the tip, but does not show it.
 * Callers then use showProgress, setProgress as work advances, and dismiss at the end. dismiss
 * drops the dialog reference, so a later showProgress on the same instance does nothing and a new
 * instance is needed.
 */
package com.dalradex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalradex.fork.R;

/**
 * 带进度条的等待对话框
 */
public class SpeedProgressDlg {

    private AlertDialog mAlertDialog;//Dialog
    private ProgressBar progressBar;//进度条

    /**
     * 初始化控件
     *
     */
    public SpeedProgressDlg(Context context, String tip){

        CharSequence msg = tip;
        // A null or empty tip falls back to "wait...".
        if(TextUtils.isEmpty(tip)) msg = "wait...";

        if(mAlertDialog == null){
            mAlertDialog = new AlertDialog.Builder(context, R.style.CustomProgressDialog).create();//创建dialog
        }
        View mCustomView = LayoutInflater.from(context).inflate(R.layout.custom_speed_dialog_view, null);//初始化布局对象
        mAlertDialog.setView(mCustomView, 0, 0, 0, 0);//自定义布局
        // Outside touches and the back key are both disabled, so only dismiss() can close the
        // dialog.
        mAlertDialog.setCanceledOnTouchOutside(false);//设置点击外部不取消dialog
        mAlertDialog.setCancelable(false);

        progressBar = mCustomView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        TextView tvTip = mCustomView.findViewById(R.id.tvTip);
        tvTip.setText(msg);
    }

    /**
     * 显示dialog
     */
    public void showProgress(){
        if(mAlertDialog!=null && !mAlertDialog.isShowing()){
            mAlertDialog.show();
        }
    }

    /**
     * 设置progressBar当前进度
     */
    public void setProgress(int i){
        if(progressBar!=null){
            progressBar.setProgress(i);
        }
    }

    /**
     * 结束dialog
     */
    public void dismiss(){
        if(mAlertDialog!=null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();
        // Clearing the reference here is what makes showProgress a no-op after dismissal.
        mAlertDialog = null;
    }
}

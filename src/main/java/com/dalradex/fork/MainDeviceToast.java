/*
 * Tells the user that the main device has changed, naming the new device from the "maindevicename"
 * extra. If this device was the main one, it clears that flag and the services, closes itself
 * after 4 seconds, and calls brokenThisProgram when destroyed. Otherwise it shows a yellow notice
 * and waits for OK. Touching outside and pressing back do not close it.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;

public class MainDeviceToast extends SwyActivity {
    /**
     * The value of this result code is the layout's resource id.
     */
    public final static int RESULTCODE_BROKEN_DIALOG_OKAY = R.layout.brokenwarning;
    private boolean beforeismaidevice=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕长亮
        this.setContentView(R.layout.brokenwarning);
        this.setFinishOnTouchOutside(false);
        Intent intent = this.getIntent();
        String newmdevice= intent.getStringExtra("maindevicename");

        TextView tv_devicecontent = (TextView) this.findViewById(R.id.tv_newmaindevicename);
            // The old state is saved in beforeismaidevice because the global flag is cleared on
            // the next lines, and onDestroy still needs to know it.
            if (GlobalVar._is_maindevice) {
                beforeismaidevice = true;
                GlobalVar._is_maindevice = false;
                GlobalVar.applicationContext.clearServices();
                tv_devicecontent.setText("本机被迫退出主机；请重新登录！\n新主机设备：" + newmdevice);
                // 4秒后自动关闭
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        MainDeviceToast.this.finish();
                    }
                };
                // The 4000 ms delay closes the dialog even if OK is never pressed.
                handler.postDelayed(runnable, 4000);
            } else {
                tv_devicecontent.setTextColor(Color.YELLOW);
                tv_devicecontent.setText("主机已变更，新设备：" + newmdevice);
            }
        View okaybutton = this.findViewById(R.id.bt_devicedlg_okay);
        okaybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainDeviceToast.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs for every way the dialog can close (the OK button or the timer), but only when
        // this device had been the main device.
        if(beforeismaidevice)
            GlobalVar.applicationContext.brokenThisProgram();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consuming the back key stops it from closing the dialog; all other keys go on to
                // the default handling.
                return  true;//禁用返回键
        }
        return super.onKeyDown(keyCode, event);
    }
}

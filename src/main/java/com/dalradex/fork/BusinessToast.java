/*
 * Announces a change of ordering mode, turning the "businessname" extra into a label, and closes
 * itself after four seconds or when the okay button is pressed. Touching outside the dialog and
 * pressing the back key are both ignored, so the timer and the button are the only ways out.
 * Either one leads through onDestroy to GlobalVar.applicationContext.brokenThisProgram().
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

public class BusinessToast extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.brokenwarning);
		
		setFinishOnTouchOutside(false); //在对话框外触摸,不关闭窗口
		Intent intent = getIntent();
		String businessname = intent.getStringExtra("businessname");
		
		TextView tv_asktitle = (TextView)findViewById(R.id.tv_askdlgtitle);
		tv_asktitle.setText("点餐模式");
		
		TextView tv_newmaindevicename = (TextView)findViewById(R.id.tv_newmaindevicename);
		tv_newmaindevicename.setTextColor(Color.YELLOW);
		// "kc" shows the fast-food label, "seat" shows the table label, and any other value shows
		// the unconfirmed label.
		String businessString = businessname.equals("kc") ? "快餐模式" : businessname.equals("seat") ? "桌位模式" : "未确认";
		tv_newmaindevicename.setText("点餐模式变更，新模式："+ businessString);
		
		//延时关闭窗口
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 4*1000);
		
		findViewById(R.id.bt_devicedlg_okay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalVar.applicationContext.brokenThisProgram();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽回退按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the dialog cannot be dismissed before the
			// timer or the button closes it.
			return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
}

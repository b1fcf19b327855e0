/*
 * Shows a small dialog-style screen whose text comes from the "content" extra. Depending on the
 * "onlyshow" extra, it either just displays a notice or asks the caller to choose between two
 * outcomes. In notice mode only a close button is shown, and it finishes without setting a result.
 * In question mode the okay and cancel buttons report RESULTCODE_ASKING_DIALOG_TOBACKGROUND or
 * RESULTCODE_ASKING_DIALOG_EXITPROGRAM to the starting activity.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;

public class AskingDialog extends SwyActivity {
	/**
	 * The result codes borrow two layout resource ids as their values; distinct resources get
	 * distinct ids, so the caller can tell the two answers apart.
	 */
	public static final int RESULTCODE_ASKING_DIALOG_TOBACKGROUND = R.layout.askdlg;
	public static final int RESULTCODE_ASKING_DIALOG_EXITPROGRAM  = R.layout.askseat;
	private TextView tv_asktitle = null;
	private TextView  tv_askcontents = null;
	private Button  bt_askcancelButton = null;
	private Button  bt_askokayButton   = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.askdlg);
		
		setFinishOnTouchOutside(true); //在对话框外触摸，也会关闭窗口
		Intent intent = getIntent();
		// Defaults to true, so an intent without this extra opens in notice mode.
		final boolean onlyshow = intent.getBooleanExtra("onlyshow", true);
		final String contents = intent.getStringExtra("content");
		
		tv_asktitle = (TextView)findViewById(R.id.tv_askdlgtitle);
		tv_askcontents = (TextView)findViewById(R.id.tv_askdlgcontent);
		tv_askcontents.setText(contents);
		bt_askokayButton   = (Button)findViewById(R.id.bt_askdlg_okay);
		bt_askcancelButton = (Button)findViewById(R.id.bt_askdlg_cancel);
		
		if(onlyshow){//仅仅是用于显示问题
			tv_asktitle.setText("提示");
			tv_askcontents.setTextColor(Color.YELLOW);
			
			bt_askokayButton.setVisibility(View.GONE);
			bt_askcancelButton.setText("关闭");
		}
		
		bt_askokayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULTCODE_ASKING_DIALOG_TOBACKGROUND, intent);
				finish();
			}
		});
		
		bt_askcancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onlyshow){
					finish();
				} else {
					Intent intent = new Intent();
					setResult(RESULTCODE_ASKING_DIALOG_EXITPROGRAM, intent);
					finish();
				}
			}
		});
	}
}

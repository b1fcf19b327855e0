package com.dalradex.fork;

import android.os.Bundle;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;

/** Shown while the app stops its services before the process ends; it can't be closed. */
public class WaitQuitDialog extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		TextView tv_wait = new TextView(this);
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		tv_wait.setPadding(padding, padding, padding, padding);
		tv_wait.setText("正在退出，请稍候...");
		setContentView(tv_wait);
	}

	@Override
	public void onBackPressed() {
	}
}

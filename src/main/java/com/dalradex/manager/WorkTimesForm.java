package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

/*
 * 小程序扫码点餐的营业时段：修改开始和结束时间("HH:mm")，保存到服务器后返回 8230
 */
public class WorkTimesForm extends SwyActivity {
	private TimePicker tp_begintime = null;
	private TimePicker tp_endtime = null;
	private String _begintime = "";
	private String _endtime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.worktimes);
		setTitle("营业时段");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		tp_begintime = (TimePicker) findViewById(R.id.tp_begintime);
		tp_endtime = (TimePicker) findViewById(R.id.tp_endtime);
		showTime(tp_begintime, getIntent().getStringExtra("begintime"));
		showTime(tp_endtime, getIntent().getStringExtra("endtime"));
	}

	// 时间格式为 HH:mm
	private void showTime(TimePicker tp, String time) {
		tp.setIs24HourView(true);
		String[] hm = time.split(":");
		tp.setHour(Integer.parseInt(hm[0]));
		tp.setMinute(Integer.parseInt(hm[1]));
	}

	private String readTime(TimePicker tp) {
		return String.format("%02d:%02d", tp.getHour(), tp.getMinute());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancel_item:
			finish();
			break;
		case R.id.save_item:
			_begintime = readTime(tp_begintime);
			_endtime = readTime(tp_endtime);
			new PutWorkTimesToServerTask().execute("code=put-opendoor-time&phone=" + GlobalVar.current_phone
					+ "&begintime=" + _begintime + "&endtime=" + _endtime);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PutWorkTimesToServerTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(WorkTimesForm.this, "正在保存数据...");
		}

		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (null != result && result.compareTo("success") == 0) {
				Intent data = new Intent();
				data.putExtra("begintime", _begintime);
				data.putExtra("endtime", _endtime);
				setResult(8230, data);
				finish();
			} else
				Toast.makeText(WorkTimesForm.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, params[0]);
		}
	}
}

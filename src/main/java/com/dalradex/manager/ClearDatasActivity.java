package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

/*
 * 清除营业数据：验证管理员登录密码后，服务器删除本帐号所有的帐单记录和未结帐的帐单
 */
public class ClearDatasActivity extends SwyActivity {
	private EditText et_loginpass = null;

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
		setContentView(R.layout.delpayments);
		setTitle("清除营业数据");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		TextView tv_promit = (TextView) findViewById(R.id.tv_promit);
		tv_promit.setText("清除后，本帐号所有的帐单记录和未结帐的帐单都将被删除，不能恢复！\n\n请输入管理员登录密码：");
		et_loginpass = (EditText) findViewById(R.id.et_loginpass);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.donecancel_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancel_item:
			finish();
			break;
		case R.id.done_item:
			final String password = et_loginpass.getText().toString();
			if (password.length() <= 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			new AlertDialog.Builder(this)
			.setMessage("是否清除所有营业数据？")
			.setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ClearDatasTask().execute("code=clear-datas&phone=" + GlobalVar.current_phone
							+ "&password=" + GlobalVar.encodeUtf8(password));
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ClearDatasTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ClearDatasActivity.this, "正在清除数据...");
		}

		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (result.compareTo("success") == 0) {
				Toast.makeText(ClearDatasActivity.this, "营业数据已清除", Toast.LENGTH_SHORT).show();
				finish();
			} else if (result.compareTo("errorpassword") == 0) {
				Toast.makeText(ClearDatasActivity.this, "密码验证失败?", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ClearDatasActivity.this, "请求服务器失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, params[0]);
		}
	}
}

/*
 * Changes the user's password on the server. The click handler checks locally that both new
 * passwords are at least 6 characters long and identical. It then posts the phone, old password
 * and new password on ChangePassTask. A "success" reply shows a dialog that can be closed only by
 * its OK button, which also closes the screen. Known error codes are turned into readable text,
 * and any other reply is shown as it is.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

/*
 * 修改密码
 */
public class ChangePassActivity extends SwyActivity {
	private EditText et_phoneEditText = null;
	private EditText et_oldpassEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_startregisterButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		if ( GlobalVar.is_landscape ) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.setContentView(R.layout.changepass_lan);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setContentView(R.layout.changepass);
		}
		this.setTitle("密码更改");
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(
				actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		
		// 电话号码文本编辑
		et_phoneEditText = (EditText) findViewById(R.id.edit_phone);
		// The phone number starts as the current login number but can still be edited, and the
		// edited value is what gets sent.
		et_phoneEditText.setText(GlobalVar.current_phone);
		// 原密码
		et_oldpassEditText = (EditText) findViewById(R.id.edit_oldpassword);
		// 新密码1
		et_password1 = (EditText) findViewById(R.id.edit_password1);
		// 新密码2
		et_password2 = (EditText) findViewById(R.id.edit_password2);
		
		// 提交密码更改
		bt_startregisterButton = (Button) findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_phoneEditText.getText().toString();
				String oldpass = et_oldpassEditText.getText().toString();
				String pass1 = et_password1.getText().toString();
				String pass2 = et_password2.getText().toString();
				// The old password is not checked here; the server checks it.
				if ( pass1.length() < 6 || pass2.length() < 6 ) {
					Toast.makeText(ChangePassActivity.this,
							"密码至少6位数!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The two new passwords must match exactly. For example, "abc123" and "abc124" are
				// rejected before any request is made.
				if ( 0 != pass1.compareTo(pass2) ) {
					Toast.makeText(ChangePassActivity.this,
							"两次输入的密码不一致!",
									Toast.LENGTH_SHORT).show();
					return;
				}
				
				String startChangeUrl = "code=changepassword";
				startChangeUrl = startChangeUrl + "&phone=" + GlobalVar.encodeUtf8(phone);
				startChangeUrl = startChangeUrl + "&oldpassword=" + GlobalVar.encodeUtf8(oldpass);
				startChangeUrl = startChangeUrl + "&newpassword=" + GlobalVar.encodeUtf8(pass1);
				new ChangePassTask().execute(startChangeUrl);
			}
			
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// 向服务器提交密码更改
	private class ChangePassTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ChangePassActivity.this, "正在处理数据...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			String posturl = WebPostAndroidWorker.weburl_passwordpage;
			String paramstring = params[0];
			String result = WebPostAndroidWorker.doInBackground(posturl, paramstring);
			// A null reply becomes "" so the compareTo calls in onPostExecute do not fail. An
			// empty reply then shows an error dialog with no reason after the dash.
			return result == null ? "" : result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			if ( 0 == result.compareTo("success") ) {
				// 更改成功
				View v = LayoutInflater.from(ChangePassActivity.this).inflate(R.layout.okdlg, null);
				AlertDialog adDlg = new AlertDialog.Builder(
						ChangePassActivity.this).setCancelable(false)
						.setView(v).create();
				// The dialog can be neither cancelled nor dismissed by touching outside it, so its
				// OK button is the only way to close it and leave the screen.
				adDlg.setCanceledOnTouchOutside(false);
				adDlg.show();
				// The width is set after show(), when the dialog window exists. It uses a fixed
				// dimension resource, and the height wraps the content.
				adDlg.getWindow().setLayout(
						ChangePassActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.okaydialog_width),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				
				TextView titleView = (TextView) v.findViewById(R.id.tv_okaydlgtitle);
				titleView.setText("密码更改成功");
				
				Button btok = (Button) v.findViewById(R.id.bt_okaydlgok);
				btok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adDlg.cancel();
						finish();
					}
				});
			} else {
				// Error codes the code knows are replaced by readable messages. Any other reply
				// text is shown as it arrived.
				if ( 0 == result.compareTo("error//phone") ) {
					result = "此用户不存在";
				} else if ( 0 == result.compareTo("error//password") ) {
					result = "用户旧密码不正确";
				} else if ( 0 == result.compareTo("error//changepassword") ) {
					result = "数据库读写失败";
				}
				AlertDialog alertDialog = new AlertDialog.Builder(ChangePassActivity.this)
				.setMessage("密码更改失败? - " + result)
				.setPositiveButton(R.string.okay, null)
				.create();
				// Unlike the success dialog, the failure dialog can be closed by touching outside
				// it, and the user stays on the form to try again.
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
			
		}
		
		@Override
		protected void onCancelled() {
			// This only calls the base method, so a cancelled task never dismisses the progress
			// dialog opened in onPreExecute.
			super.onCancelled();
		}
	}

}

/*
 * Registers a new account by phone number in two steps. On creation a random four-digit code is
 * drawn once. The send button posts that code with an 11-character phone number through
 * SendDuanXinTask. On success the button disables itself for a 60-second countdown, run by a Timer
 * whose ticks reach mHandler on the UI thread. The register button then checks the entered phone
 * against the one used for sending, the code against the drawn one, and the two passwords, before
 * RegisterUserTask posts the form and shows a success or failure dialog. The drawn code stays the
 * same for the whole life of the activity, so a resend posts the same value.
 */
package com.dalradex.fork;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends SwyActivity {
	
	private EditText et_phoneEditText = null;
	private EditText et_yangzhengmaEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_sendyangzhengmaButton = null;
	private Button bt_startregisterButton = null;
	
	/**
	 * Drawn in onCreate and compared as text with what the user types; it is never reassigned
	 * afterwards.
	 */
	private String hadsendyanzhengmaString = null;
	/**
	 * Phone number from the last send click; it is empty until then, so a typed phone cannot match
	 * it before a code was requested.
	 */
	private String wantregisterphoneString = "";
	
	/**
	 * Seconds left on the resend countdown; written by the timer thread and read by mHandler on
	 * the UI thread.
	 */
	private int countminute = 0;
	private Timer countTimer = null;
	
	/**
	 * Bound to the looper of the thread building the activity, the UI thread, so the timer thread
	 * updates the button only by sending message 10011 here.
	 */
	private Handler mHandler = new Handler(Looper.myLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 10011){
				bt_sendyangzhengmaButton.setText(" " + countminute + "秒 ");
				// At zero the countdown text is replaced and the button can be pressed again.
				if(countminute <= 0){
					bt_sendyangzhengmaButton.setEnabled(true);
					bt_sendyangzhengmaButton.setText("发送验证码");
				}
			}	
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The orientation is locked and the matching layout chosen; both layouts must hold the
		// same view ids looked up below.
		if(GlobalVar.is_landscape){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.register_lan);			
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.register);
		}
		
		initSystemBar(this);
		
		// four-digit verification code (1000..9999)
		hadsendyanzhengmaString = String.valueOf(1000 + new SecureRandom().nextInt(9000));
		
		et_phoneEditText = (EditText)findViewById(R.id.edit_phone);
		et_yangzhengmaEditText = (EditText)findViewById(R.id.edit_yanzhengma);
		et_password1 = (EditText)findViewById(R.id.edit_password1);
		et_password2 = (EditText)findViewById(R.id.edit_password2);
		
		bt_sendyangzhengmaButton = (Button)findViewById(R.id.bt_sendyanzhengma);
		bt_sendyangzhengmaButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				wantregisterphoneString = et_phoneEditText.getText().toString();
				// Only the length is checked, so any 11 characters pass; the number is saved so
				// the register step can require the same one.
				if(11 == wantregisterphoneString.length()){
					new SendDuanXinTask().execute(wantregisterphoneString, hadsendyanzhengmaString);
				}else{
					Toast.makeText(RegisterActivity.this, "电话号码无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
				
		bt_startregisterButton = (Button)findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {

				String regphoneString = et_phoneEditText.getText().toString();
				String yangzhengmaString = et_yangzhengmaEditText.getText().toString();
				String password1 = et_password1.getText().toString();
				String password2 = et_password2.getText().toString();
				
				if(hadsendyanzhengmaString == null){
					Toast.makeText(RegisterActivity.this, "请发送验证码!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Checks run in this order and stop at the first failure, each with its own toast.
				if(wantregisterphoneString.compareTo(regphoneString) != 0){
					Toast.makeText(RegisterActivity.this, "电话号码与接收验证码的不一样!", Toast.LENGTH_SHORT).show();
					return;
				}
				if(hadsendyanzhengmaString.compareTo(yangzhengmaString) != 0){
					Toast.makeText(RegisterActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(password1.length() < 6 || password2.length() < 6){
					Toast.makeText(RegisterActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
					return;
				}
				if(password1.compareTo(password2) != 0){
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Form-encoded body; only the password goes through GlobalVar.encodeUtf8, while
				// the phone is sent as typed.
				String code = "code=" + "register-user";
				String phone = "phone=" + regphoneString;
				String pw = "password=" + GlobalVar.encodeUtf8(password1);
				String oem = "oem=" + 0;
				final String args = code + "&" + phone + "&" + pw + "&" + oem;
				
				new RegisterUserTask().execute(args);
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks and drops queued countdown messages, so nothing touches the button
		// after the activity is gone.
		if(countTimer != null)
			countTimer.cancel();
		mHandler.removeMessages(10011);
		super.onDestroy();
	}

	public static void initSystemBar(Activity activity)
	{
		// The translucent status bar flag exists from API 19; older versions keep the default bar.
		if(Build.VERSION.SDK_INT >= 19)	// android 4.4 or later
			setTranslucentStatus(activity, true);		
	}
	
    @TargetApi(19)
    private static void setTranslucentStatus(Activity activity, boolean on) 
    {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent bit and leaves the other window flags as they were;
        // setAttributes is what applies the change.
        if (on)
            winParams.flags |= bits;
        else 
            winParams.flags &= ~bits;
        win.setAttributes(winParams);
    }
	
	private class RegisterUserTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(RegisterActivity.this, "正在注册，请稍候...");
		}
		
		@Override
		protected void onPostExecute(String result) {			
			ProgressDialogUtil.dismiss();
			
			// Success shows a non-cancelable dialog whose OK button is the only way out, and that
			// button also closes this activity.
			if(result.compareTo("success") == 0){

		    	LayoutInflater dlginflater = LayoutInflater.from(RegisterActivity.this);
				final View lay_okaydlg = dlginflater.inflate(R.layout.okdlg, null);
				final AlertDialog adDialog = new Builder(RegisterActivity.this)
						.setCancelable(false)
						.setView(lay_okaydlg)
						.create();
				
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				
				Window dlgWindow = adDialog.getWindow();
				dlgWindow.setLayout(RegisterActivity.this.getResources().getDimensionPixelSize(R.dimen.okaydialog_width), LayoutParams.WRAP_CONTENT);
				
				final TextView  tv_okaydlgtitleTextView = (TextView)lay_okaydlg.findViewById(R.id.tv_okaydlgtitle);
				tv_okaydlgtitleTextView.setText("注册成功");
				
				final Button bt_okaydlgokButton = (Button)lay_okaydlg.findViewById(R.id.bt_okaydlgok);
				bt_okaydlgokButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						adDialog.cancel();
						RegisterActivity.this.finish();
					}
				});
				
			}else{
				String failString = result;				
				// Two known server codes get readable text; any other reply, including the empty
				// string from a failed request, is shown as it is.
				if(failString.compareTo("error//phone") == 0)
					failString = "此用户已经存在";
				else if(failString.compareTo("error//register") == 0)
					failString = "数据库读写失败";
				
				AlertDialog failDialog = new Builder(RegisterActivity.this)
						.setMessage("注册失败? - " + failString)
						.setPositiveButton(R.string.okay, null)
						.create();
				failDialog.setCanceledOnTouchOutside(true);
				failDialog.show();
			}
		}
		
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {			
			String str = WebPostAndroidWorker.weburl_registeruser;
			String t = WebPostAndroidWorker.doInBackground(str, params[0]);
			// Maps a null reply to the empty string so onPostExecute can call compareTo without a
			// null check.
			if(t != null)
				return t;
			
			return "";
		}
	};
	
	private class SendDuanXinTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(RegisterActivity.this, "正在发送验证码...");
		}
		
		@Override
		protected void onPostExecute(String result) {			
			ProgressDialogUtil.dismiss();
			
			if(result != null && result.compareTo("success") == 0){

				bt_sendyangzhengmaButton.setEnabled(false);
				// Example: the count starts at 60. The first tick, after one second, shows 59. The
				// 60th tick shows 0, re-enables the button and cancels the timer.
				countminute = 60;
				
				// Daemon timer, first run after 1000 ms and then every 1000 ms; it is kept in
				// countTimer so onDestroy can cancel it.
				final Timer timer = new Timer(true);  
				countTimer = timer;
        		timer.schedule(new TimerTask() {                     
        			@Override  
        			public void run() {  
        				countminute--;
        				Message msg = new Message();
        				msg.what = 10011;
        				mHandler.sendMessage(msg);	// update the countdown on the button
        				if(countminute <= 0)
        					timer.cancel();
        			}  
        		}, 1000, 1000); 
        		
				Toast.makeText(RegisterActivity.this, "发送成功!60秒后可重发!", Toast.LENGTH_LONG).show();
			}else
				Toast.makeText(RegisterActivity.this, "发送失败?", Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String code = "code=" + "verifcode";
			// params[0] is the phone and params[1] the code from hadsendyanzhengmaString, posted
			// as content.
			String phone = "phone=" + params[0];
			String content = "content=" + params[1];
			String str = code + "&" + phone + "&" + content;
			
			String xml_url = WebPostAndroidWorker.weburl_senddxpage;
			
			return WebPostAndroidWorker.doInBackground(xml_url, str);
		}
	}
}

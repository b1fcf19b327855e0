/*
 * Resets a user's password by phone number through two server posts. Pressing send with an
 * 11-character phone runs SendDuanXinTask, which posts the phone and the code made in onCreate. On
 * "success" it disables the button and starts a Timer that counts countminute down from 60,
 * sending message 10011 each second so mHandler updates the button on the UI thread and re-enables
 * it at zero. The submit button checks the phone, the code and the two passwords, then
 * FoundPassTask posts the new password and shows a dialog that either closes the activity or
 * reports the error.
 */
package com.dalradex.fork;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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

public class FoundPassActivity extends SwyActivity {
	
	private EditText et_phoneEditText = null;
	private EditText et_yangzhengmaEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_sendyangzhengmaButton = null;
	private Button bt_startregisterButton = null;
	
	/**
	 * Made once per activity instance, so every resend posts the same code.
	 */
	private String hadsendyanzhengmaString = null;
	/**
	 * Phone captured when the code was sent; submit compares the typed phone against it.
	 */
	private String wantregisterphoneString = "";
	/**
	 * Seconds left before resending; the timer thread decrements it and mHandler reads it on the
	 * UI thread.
	 */
	private int countminute = 0;
	private Timer mTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(GlobalVar.is_landscape) { 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.foundpass_lan);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.foundpass);
			
		}
		initSystemBar(this);
		// Four-digit verification code
		int sb = 1000 + new SecureRandom().nextInt(9000);
		hadsendyanzhengmaString = String.valueOf(sb);
		
		et_phoneEditText = (EditText) findViewById(R.id.edit_phone);
		et_yangzhengmaEditText = (EditText) findViewById(R.id.edit_yanzhengma);
		et_password1 = (EditText) findViewById(R.id.edit_password1);
		et_password2 = (EditText) findViewById(R.id.edit_password2);
		
		bt_sendyangzhengmaButton = (Button) findViewById(R.id.bt_sendyanzhengma);
		bt_sendyangzhengmaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wantregisterphoneString = et_phoneEditText.getText().toString(); 
				// Only the length is checked, not that the characters are digits.
				if(11 == wantregisterphoneString.length()) {
					new SendDuanXinTask().execute(wantregisterphoneString, hadsendyanzhengmaString);
				} else {
					Toast.makeText(FoundPassActivity.this, "电话号码无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		bt_startregisterButton = (Button) findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tePhone = et_phoneEditText.getText().toString();
				String teYanZhengMa = et_yangzhengmaEditText.getText().toString();
				String tePassword1 = et_password1.getText().toString();
				String tePassword2 = et_password2.getText().toString();
				// Checks run in this order and the first failure shows its toast and stops; only a
				// request that passes all of them is posted.
				if(hadsendyanzhengmaString == null) {
					Toast.makeText(FoundPassActivity.this, "请发送验证码!", Toast.LENGTH_SHORT).show();
				} else if(wantregisterphoneString.compareTo(tePhone) != 0){
					Toast.makeText(FoundPassActivity.this, "电话号码与接收验证码的不一样!", Toast.LENGTH_SHORT).show();
				} else if(hadsendyanzhengmaString.compareTo(teYanZhengMa) != 0) {
					Toast.makeText(FoundPassActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
				} else if(tePassword1.length() < 6 || tePassword2.length() < 6) {
					Toast.makeText(FoundPassActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
				} else if(tePassword1.compareTo(tePassword2) != 0) {
					Toast.makeText(FoundPassActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				} else {
					// Only the new password goes through GlobalVar.encodeUtf8; the phone is
					// inserted as typed.
					String strparam = "code=updatepassword&phone=" + tePhone + "&newpassword=" + GlobalVar.encodeUtf8(tePassword1);
					new FoundPassTask().execute(strparam);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops new ticks, and removeMessages drops ticks already queued, so
		// the handler no longer touches the button after destroy.
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeMessages(10011);
		super.onDestroy();
	}
	
	/**
	 * Only applies on KITKAT (API 19) and later, where FLAG_TRANSLUCENT_STATUS exists.
	 */
	public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
        } 
    }
 
    @TargetApi(19)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets the flag and AND with the complement clears it; setAttributes then applies
            // the changed flags to the window.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
	
	/**
	 * Built during construction on the thread that creates the activity, so timer messages are
	 * handled there and may touch views.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 10011) {
				// Shows the remaining seconds, e.g. 59 gives " 59秒 ", and restores the button once
				// the count reaches 0.
				bt_sendyangzhengmaButton.setText( " " + countminute + "秒 ");
				if(countminute <= 0) {
					bt_sendyangzhengmaButton.setEnabled(true);
					bt_sendyangzhengmaButton.setText("发送验证码");
				}
			}
		}
	};
	
	private class FoundPassTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoundPassActivity.this, "正在处理数据...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			// result is never null here because doInBackground turns a null reply into "".
			if(result.compareTo("success") == 0) {
				LayoutInflater layoutInflater = LayoutInflater.from(FoundPassActivity.this);
				View viewZhuCezhanShi = layoutInflater.inflate(R.layout.okdlg, null);
				final AlertDialog adashow=new AlertDialog.Builder(FoundPassActivity.this)
						.setCancelable(false).setView(viewZhuCezhanShi).create();
				adashow.setCanceledOnTouchOutside(false);
				adashow.show();
				int deswidth = getResources().getDimensionPixelSize(R.dimen.okaydialog_width);
				adashow.getWindow().setLayout(deswidth, WindowManager.LayoutParams.WRAP_CONTENT);
				TextView tv_show = (TextView) viewZhuCezhanShi.findViewById(R.id.tv_okaydlgtitle);
				tv_show.setText("处理成功!\n请用新密码登录");
				Button btok = (Button) viewZhuCezhanShi.findViewById(R.id.bt_okaydlgok);
				btok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adashow.cancel();
						finish();
					}
				});
			} else {
				String resultrealString = "";
				// The two known error replies are mapped to fixed messages; any other reply,
				// including "", is shown as received.
				if(result.compareTo("error//phone") == 0) {
					resultrealString = "此用户不存在";
				} else if(result.compareTo("error//updatepassword") == 0) {
					resultrealString = "数据库读写失败";
				} else {
					resultrealString = result;
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(FoundPassActivity.this)
				.setMessage("请求失败? - " + resultrealString)
				.setPositiveButton(R.string.okay, null)
				.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String urlString = WebPostAndroidWorker.weburl_passwordpage; 
			String output = WebPostAndroidWorker.doInBackground(urlString, params[0]);
			if(output == null) {
				output = "";
			}
			return output;
		}
	}
	
	private class SendDuanXinTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoundPassActivity.this, "正在发送验证码...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			if(result.compareTo("success") == 0) {
				bt_sendyangzhengmaButton.setEnabled(false);
				// The first tick comes after 1000 ms and lowers the count to 59; the sixtieth tick
				// reaches 0, cancels the timer and lets the handler re-enable the button.
				countminute = 60;
				
				final Timer timer = new Timer(true);
				// Kept in a field so onDestroy can cancel the timer if the activity ends before
				// the count finishes.
				mTimer = timer;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						countminute--;
						Message message = new Message();
						message.what = 10011;
						mHandler.sendMessage(message);
						if(countminute <= 0) {
							timer.cancel();
						}
					}
				}, 1000, 1000);
				
				Toast.makeText(FoundPassActivity.this, "发送成功!60秒后可重发!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FoundPassActivity.this, "发送失败?", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String strargString = params[0];
			String urlString = WebPostAndroidWorker.weburl_senddxpage;
			// The verification code travels to the server in the content parameter.
			String param = "code=verifcode&phone=" + strargString + "&content=" + params[1]; 
			String output = WebPostAndroidWorker.doInBackground(urlString, param);
			return output;
		}
	}
}

/*
 * Shows the screen that introduces mini-program scan-to-order, with links to the QR code screens
 * and, for administrators, settings kept on the server. Each setting is read or written by its own
 * AsyncTask that posts a form string to WebPostAndroidWorker.weburl_dynamicpage with
 * GlobalVar.current_phone. The results land in onPostExecute on the UI thread, which updates the
 * activity's cached fields and the matching button or switch. Buttons stay disabled until their
 * fetch returns. The payment-model switches get their listeners only after the fetched state has
 * been applied.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScanIntroduceActivity extends SwyActivity {
	
	private Switch switch_kuaichan=null;
	private Switch switch_normalseat=null;
	private Button bt_worktimes=null;
	private Button bt_scandowncode=null;
	private Button bt_xcxdynamicinfo=null;
	
	/**
	 * Cached server values shown on the buttons and used to prefill the editors. "无" marks an
	 * unset code or info and is not put back into the dialogs.
	 */
	String _wmbegintime="00:00";
	String _wmendtime="23:59";
	String _xcxdowncode="无";
	String _xcxdynmicinfo="无";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		if(GlobalVar.is_landscape){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.introduce_land);
		}
		else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.introduce);
		}
		
		
		setTitle("小程序扫码点餐介绍");
		
        final ActionBar actionBar = getActionBar();
        // The mask limits the change to DISPLAY_HOME_AS_UP, and the XOR flips whatever that flag
        // was before. If it was off, the up arrow appears, and the home press is handled in
        // onOptionsItemSelected.
        actionBar.setDisplayOptions(
                actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
		
		findViewById(R.id.btn_gotoscantype1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ScanIntroduceActivity.this, QrcodeActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.btn_gotoscantype2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ScanIntroduceActivity.this, PrintQrcodeActivity.class);
				intent.putExtra("seatid", -1000);
				startActivity(intent);
			}
		});
		
		switch_kuaichan=(Switch)findViewById(R.id.switchkuaichan);
		switch_normalseat=(Switch)findViewById(R.id.switchnormalseat);
		
		bt_worktimes=(Button)findViewById(R.id.bt_worktimes);
		bt_worktimes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ScanIntroduceActivity.this, WorkTimesForm.class);
				// Passes the current cached times so the form opens on them; the reply comes back
				// through onActivityResult with request code 4097.
				intent.putExtra("begintime", _wmbegintime);
				intent.putExtra("endtime", _wmendtime);		
				startActivityForResult(intent, 4097);
			}
		});
		
		bt_scandowncode=(Button)findViewById(R.id.bt_downcode);
		bt_scandowncode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final View layout = ScanIntroduceActivity.this.getLayoutInflater().inflate(R.layout.twicenumber, null);
				final EditText  et = (EditText) layout.findViewById(R.id.et_downcode);
				
				// Prefills and selects the old code so typing replaces it, but only when a real
				// code is cached.
				if (_xcxdowncode!="" && _xcxdowncode!="无") {
					// 显示原有的确认码.
					et.setText(_xcxdowncode);
					et.selectAll();
				}
				
				new AlertDialog.Builder(ScanIntroduceActivity.this)
				.setTitle("请输入新的确认码").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						final String str_downcode = et.getText().toString();

						// 确认码最多2位.
						if (str_downcode.length() < 0 || str_downcode.length()>2)
							return;
						
						new PutDowncodeToServerTask(str_downcode).execute();
					};
				}).setNegativeButton("取消", null).setCancelable(false)
				.show();
			}
		});
		
		bt_xcxdynamicinfo=(Button)findViewById(R.id.bt_xcxdynamicinfo);
		bt_xcxdynamicinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final EditText et = new EditText(ScanIntroduceActivity.this);
				if (_xcxdynmicinfo != "" && _xcxdynmicinfo != "无") {
					// 显示原有的动态信息.
					et.setText(_xcxdynmicinfo);
					et.setSelection(_xcxdynmicinfo.length());
				}
				new AlertDialog.Builder(
						ScanIntroduceActivity.this)
						.setTitle("请输入小程序动态显示信息")
						.setView(et)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Special symbols are stripped before the text is sent. No
										// length limit is applied here.
										String str_memo = GlobalVar.clearSpecialSymbols(et.getText().toString());										
										// 放到服务器上!

										new PutDynamicinfoToServerTask(str_memo).execute();
									}
								}).setNegativeButton("取消", null).setCancelable(false)
						.show();				
			}
		});		
		
		// Only one of the two payment-model sections stays visible. "kc" keeps the fast-food
		// switch, and any other model keeps the normal-seat switch.
		if(GlobalVar.business_model.equals("kc")){
			findViewById(R.id.tv_seatmodel).setVisibility(View.GONE);
			findViewById(R.id.layout_seatmodel).setVisibility(View.GONE);
			findViewById(R.id.switchnormalseat).setVisibility(View.GONE);
		}else{
			findViewById(R.id.tv_kcmodel).setVisibility(View.GONE);
			findViewById(R.id.layout_kcmodel).setVisibility(View.GONE);
			findViewById(R.id.switchkuaichan).setVisibility(View.GONE);
		}
		
		// Only administrators load the four server settings. Each button is disabled first so it
		// cannot be used on the default values before its fetch fills them in.
		if(GlobalVar._is_administrator){
			new PrePaymentModel().execute();  //获得快餐和座位时是否先付款.
			
			bt_worktimes.setEnabled(false);   //饭店营业时间.
			new PreWaimaiFee().execute();

			bt_scandowncode.setEnabled(false);  //扫码下单验证码.
			new PreScanDownCode().execute();

			bt_xcxdynamicinfo.setEnabled(false);  //小程序动态显示信息.
			new PreXcxDynamicinfo().execute();
		}else{
			// Non-administrators get no server-backed settings, so sections 3 and 4 are hidden.
			findViewById(R.id.scantype_title3).setVisibility(View.GONE);
			findViewById(R.id.scantype_layout3).setVisibility(View.GONE);
			
			findViewById(R.id.scantype_title4).setVisibility(View.GONE);
			findViewById(R.id.scantype_layout4).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Accepts the times only when WorkTimesForm returns result code 8230 for request 4097. Any
	    // other pair goes to the superclass and leaves the cached times unchanged.
	    if(4097 == requestCode && 8230 == resultCode){
	        	_wmbegintime=data.getStringExtra("begintime");
	            _wmendtime=data.getStringExtra("endtime");
	        	String str_worktimes="营业时段："+_wmbegintime+"-"+_wmendtime;
	            // The "HH:mm" strings compare correctly as text. Begin "22:00" and end "02:00"
	            // gives "02:00" < "22:00", so "(次日)" (next day) is added to show the span crosses
	            // midnight.
	            if(_wmendtime.compareTo(_wmbegintime)<0)
	            	str_worktimes+="(次日)";
	            bt_worktimes.setText(str_worktimes);
	    }
	    else
	        super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
            case android.R.id.home:
            	finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Writes one payment-model switch to the server. kcorseat 0 selects the fast-food model and 1
	 * selects the normal-seat model, with "on" or "off" as the state.
	 */
	private class PutPaymentModelToServerTask extends AsyncTask<String, Void, String> {
		int kcorseat=-1;
		String statestring="off";
		public PutPaymentModelToServerTask(int kcorseat, String statestring) {
			this.kcorseat=kcorseat;
			this.statestring=statestring;
		}

		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在设置状态...");
		}
		
        protected void onPostExecute(String result) {
        	ProgressDialogUtil.dismiss();
        	// Only the exact reply "success" counts as saved. A null or any other reply shows the
        	// failure toast, and the switch keeps its new position.
        	if(null!=result && result.equals("success"))        		
        		;
        	else
	        	Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
        }

		@Override
		protected String doInBackground(String... params) {
			String poststring = "";
			if(kcorseat==0)
					poststring = "code=put-xcx-kuaichan-model&phone="
						+ GlobalVar.current_phone + "&model=" + statestring;
			else if(1==kcorseat)
				poststring = "code=put-xcx-normalseat-model&phone="
					+ GlobalVar.current_phone + "&model=" + statestring;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, poststring);
		}
	}

	/**
	 * Reads both payment models in one request and then wires the switches so that later user
	 * toggles are saved.
	 */
	private class PrePaymentModel extends AsyncTask<String, Void, String> {
		private void changePaymentState(int seat, boolean isChecked){
			new PutPaymentModelToServerTask(seat, isChecked?"on":"off").execute();
		}
		
        protected void onPostExecute(String result) {
			if (result != null){
				try {
					// Expects a JSON object with "kcmodel" and "seatmodel". A missing key or bad
					// JSON throws, the failure toast is shown, and the listeners are never
					// attached, so toggles are not saved. A null or empty reply does nothing at
					// all.
					if (result.length() > 0) {
							JSONObject inmsg = (JSONObject) new JSONTokener(result).nextValue();
							final String kcmodel= inmsg.getString("kcmodel");
							final String seatmodel= inmsg.getString("seatmodel");
							
							// Any value other than "on" shows as off.
							if(kcmodel.equals("on"))
								switch_kuaichan.setChecked(true);
							else
								switch_kuaichan.setChecked(false);
							if(seatmodel.equals("on"))
								switch_normalseat.setChecked(true);
							else
								switch_normalseat.setChecked(false);
							
							// Listeners are attached after setChecked on purpose. Attached
							// earlier, applying the fetched state would fire them and post the
							// same values straight back to the server.
							switch_kuaichan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					            @Override
					            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					            	changePaymentState(0,isChecked);
					           }
					        });
							switch_normalseat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					            @Override
					            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					            	changePaymentState(1,isChecked);
					           }
					        });

					}
				} catch (Exception e){		
					Toast.makeText(ScanIntroduceActivity.this, "获取付款模式失败?", Toast.LENGTH_SHORT).show();
				}
			}
        }

		@Override
		protected String doInBackground(String... params) {
			String codestring="code=get-xcx-payment-model&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, codestring);
		}
	}
	
	/**
	 * Fetches the opening hours. The button is enabled only after the JSON reply parses, so a
	 * null, empty or bad reply leaves it disabled.
	 */
	private class PreWaimaiFee extends AsyncTask<String, Void, String> {

        protected void onPostExecute(String result) {
			if (result != null){
				if (result.length() > 0) {
					try {
						JSONObject inmsg = (JSONObject) new JSONTokener(result).nextValue();
						// "begintime" and "endtime" replace the "00:00"–"23:59" defaults that
						// WorkTimesForm would otherwise be given.
						_wmbegintime= inmsg.getString("begintime");
						_wmendtime= inmsg.getString("endtime");
						String str_worktimes="营业时段："+_wmbegintime+"-"+_wmendtime;
						if(_wmendtime.compareTo(_wmbegintime)<0)
							str_worktimes+="(次日)";
						bt_worktimes.setEnabled(true);
						bt_worktimes.setText(str_worktimes);
					} catch (Exception e){		
						Toast.makeText(ScanIntroduceActivity.this, "获取营业时间失败?", Toast.LENGTH_SHORT).show();
					}
				}
			}
        }

		@Override
		protected String doInBackground(String... params) {
			String codestring="code=get-opendoor-time&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, codestring);
		}
	}
	
	/**
	 * Saves the scan-order confirmation code. The cached value and the button text change only
	 * after the server confirms.
	 */
	private class PutDowncodeToServerTask extends AsyncTask<String, Void, String> {		
		String dowcodestring="";
		public PutDowncodeToServerTask(String dowcodestring) {
			this.dowcodestring=dowcodestring;
		}
		
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在保存数据...");
		}
		
        protected void onPostExecute(String result) {
        	ProgressDialogUtil.dismiss();
        	if(null!=result && result.compareTo("success")==0){
        		// An empty saved code is stored as "无", which keeps the dialog from prefilling it
        		// next time.
        		_xcxdowncode=dowcodestring.length()>0?dowcodestring:"无";
        		bt_scandowncode.setText("扫码点餐下单确认码："+_xcxdowncode);
        	}
        	else
	        	Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
        }

		@Override
		protected String doInBackground(String... params) {
			// The code goes into the form string as typed, while the dynamic info is passed
			// through GlobalVar.encodeUtf8 first.
			String poststring = "code=put-xcx-down-code&phone="
					+ GlobalVar.current_phone
					+ "&downcode="
					+ dowcodestring;
			return WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_dynamicpage, poststring);
		}
	}
	
	/**
	 * Fetches the confirmation code. The reply body is the code itself, not JSON.
	 */
	private class PreScanDownCode extends AsyncTask<String, Void, String> {
		public PreScanDownCode() {
		}
		
        protected void onPostExecute(String result) {
			if (result != null){
					// An empty reply means no code and becomes "无". A null reply leaves the button
					// disabled with its layout text.
					_xcxdowncode=result.length()>0?result:"无";
					bt_scandowncode.setEnabled(true);
					bt_scandowncode.setText("扫码点餐下单确认码："+_xcxdowncode);
			}
        }

		@Override
		protected String doInBackground(String... params) {
			
			String codestring="code=get-xcx-down-code&phone="+GlobalVar.current_phone;

			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, codestring);
		}
	}
	
	/**
	 * Saves the mini-program dynamic info. Unlike the code, the button shows the text itself with
	 * no prefix.
	 */
	private class PutDynamicinfoToServerTask extends
	AsyncTask<String, Void, String> {
		String dynamicinfostring = "";

		public PutDynamicinfoToServerTask(String dynamicinfostring) {
			this.dynamicinfostring = dynamicinfostring;
		}

		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在保存数据...");
		}

		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (null != result && result.compareTo("success") == 0){
				// The cache and button change only on an exact "success" reply. Saving an empty
				// text shows "无".
				_xcxdynmicinfo=dynamicinfostring.length()>0 ? dynamicinfostring :"无";
				bt_xcxdynamicinfo.setText(_xcxdynmicinfo);
			}				
			else
				Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {
			String poststring = "code=put-xcx-dynamic-info&phone="
					+ GlobalVar.current_phone
					+ "&dynamicinfo="
					+ GlobalVar.encodeUtf8(dynamicinfostring);
			return WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_dynamicpage, poststring);
		}
	}
	
	/**
	 * Fetches the dynamic info as a plain-text reply. It mirrors PreScanDownCode: empty becomes
	 * "无", and null leaves the button disabled.
	 */
	private class PreXcxDynamicinfo extends AsyncTask<String, Void, String> {
		public PreXcxDynamicinfo() {
		}
		
        protected void onPostExecute(String result) {
			if (result != null){				
					_xcxdynmicinfo=result.length()>0?result:"无";
					bt_xcxdynamicinfo.setEnabled(true);
					bt_xcxdynamicinfo.setText(_xcxdynmicinfo);
			}
        }

		@Override
		protected String doInBackground(String... params) {
			
			String codestring="code=get-xcx-dynamic-info&phone="+GlobalVar.current_phone;

			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, codestring);
		}
	}
}

/*
 * Runs the app's launch and login screen and sets up shared global state before the main screens
 * open. onCreate measures the display and picks the orientation and layout, binds the views, then
 * shows a one-time consent dialog. After consent it waits, registers a connectivity receiver and
 * sends a connection probe. Server replies come back as messages to mHandler, which may ask for an
 * upgrade or show a notice, then logs in with the saved credentials. A successful login saves them
 * to preferences, fills GlobalVar, and either loads data in LoadDatasTask before opening the main
 * screen or asks for a business model first.
 */
package com.dalradex.fork;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.im.BackFogetUtil;
import com.dalradex.manager.BusinessModelActivity;
import com.dalradex.manager.RenewActivity;
import com.dalradex.server.MultiJabberServer;
import com.dalradex.server.NetStateReceiver;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.updownload.HttpApkUpgrade;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.InnBaseData;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.PlatformUtil;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LogoActivity extends SwyActivity {
	/**
	 * Request code for BusinessModelActivity and the main screens; when one of them returns result
	 * 8244, onActivityResult runs the login again.
	 */
	public final static int REQUESTCODE_LOGODING=0;
	private LinearLayout waitLinearLayout = null;
	private TextView tv_waitpromit = null;
	private TextView tv_promit = null;
	private Button btn_enter = null;
	private EditText  et_zhanghao=null;
	private EditText  et_password=null;
	private ImageView iv_logoView =null;
	private Button tv_fogetpasswordView=null;
	private Button tv_registeruserView=null;
	private Button tv_loginhelpView=null;
	private LinearLayout welcomeLayout=null;
	/**
	 * Set true only in case 101, when the server reports connected, its version is not newer and
	 * type is 0; the enter, forgot-password and register buttons and autoLoginSystem do nothing
	 * useful until then.
	 */
	private boolean isconnected=false;
	private String zhanghao="";
	/**
	 * Loaded from preferences in startUi and emptied there when no 11-character phone was stored;
	 * autoLoginSystem puts it back into the password field, and a successful login replaces it
	 * with the typed password.
	 */
	private String lastlogophonepassword="";
	
	/**
	 * Stays null until registerSystemBroadcast runs, so unregisterSystemBroadcast can tell whether
	 * there is anything to unregister.
	 */
	private NetStateReceiver netStateReceiver = null; 
	
	/**
	 * Kept in fields so gotoUpgrade can still find the download URL and file name after a
	 * permission round trip that resumes in onActivityResult or onRequestPermissionsResult.
	 */
	private String _apkUrl = "";
	private String _saveapkname = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVar.versionString=PlatformUtil.getVersion(this.getApplicationContext());
		// Must run before the layout is chosen, because it sets GlobalVar.is_landscape from
		// preferences.
		initScreenShowingOritention();
		if(!GlobalVar.is_landscape){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.logo);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.logo_lan);
		}
		// startUi has to bind the views first, because gotoStart's delayed task uses welcomeLayout
		// and the prompt views.
		startUi();
		accepteUserPermission();
	}
	
	/**
	 * Shows the consent dialog until the user has agreed once; agreeing records the choice and
	 * starts the connection sequence, and refusing finishes the activity.
	 */
	private void accepteUserPermission() {
		PreferenceUtils preferenceUtils =new PreferenceUtils(this);
		View privacyView = LayoutInflater.from(this).inflate(R.layout.privacy, null);
		WebView mywebView=(WebView)privacyView.findViewById(R.id.web_view);
		mywebView.getSettings().setJavaScriptEnabled(true);
		
		boolean isaskingAccept = preferenceUtils.isAskingAccepteUserPermission();
		// The flag is set only by the agree button, and case 107 in mHandler clears it after a
		// successful download, so consent is asked again after an upgrade.
		if(!isaskingAccept){
			AlertDialog alertDialog = new AlertDialog.Builder(this) 
					.setTitle("隐私政策与用户协议")
					.setView(privacyView)
					.setCancelable(false)
					.setPositiveButton(R.string.agree,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									preferenceUtils.setHadAskingAccepteUserPermission();
									gotoStart();
								}
							})
					.setNegativeButton(R.string.noagree,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).create();
			// The dialog is not cancelable by back or by an outside touch, so only the two buttons
			// can close it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			mywebView.loadUrl("http://www.vendor-site.example/pages/askpage.htm");
		}else{
			gotoStart();
		}
		
	} 	
	
	/**
	 * Opens the privacy page in whatever app handles ACTION_VIEW for the URL.
	 */
	private void openprivacy(){
		Intent intent=new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri u=Uri.parse("http://www.vendor-site.example/pages/privacy.htm");
        intent.setData(u);
        startActivity(intent);
	}
	
	private void openuserprotocol(){
		Intent intent=new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri u=Uri.parse("http://www.vendor-site.example/pages/userprotocol.htm");
        intent.setData(u);
        startActivity(intent);
	}
	
	/**
	 * Listens for CONNECTIVITY_ACTION; it is called from the delayed task in gotoStart, so it
	 * registers once for each gotoStart call.
	 */
	private void registerSystemBroadcast(){
		netStateReceiver = new NetStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netStateReceiver, filter);
     }
	
	private void unregisterSystemBroadcast(){
    	if(netStateReceiver!=null){
    		unregisterReceiver(netStateReceiver);
    	}
    }
	
	/**
	 * Binds all views and click handlers and restores the last phone and password from
	 * preferences; both input fields start hidden.
	 */
	private void startUi(){
		iv_logoView = (ImageView)findViewById(R.id.iv_logo);
		PreferenceUtils pu =new PreferenceUtils(this);
		lastlogophonepassword = pu.readLastLogoPhonePassword();
		String phonestr = pu.readLastLogoPhone();
		// Stores the app's private files directory in GlobalVar.programpath for use by other code.
		GlobalVar.programpath = this.getApplicationContext().getFilesDir().getAbsolutePath(); 
		et_zhanghao = (EditText)findViewById(R.id.et_user);
		et_zhanghao.setSelectAllOnFocus(true);
		et_password = (EditText)findViewById(R.id.et_mima);
		// Only a stored phone of exactly 11 characters is restored, and focus moves to the
		// password; any other length also clears the saved password.
		if(phonestr.length()==11){
			et_zhanghao.setText(phonestr);
			et_password.requestFocus();
		}else{
			lastlogophonepassword = "";
			et_password.setText(lastlogophonepassword);
		}
		waitLinearLayout = (LinearLayout)findViewById(R.id.layout_wait);
		tv_waitpromit = (TextView)findViewById(R.id.tv_waitpromit);
		tv_promit = (TextView)findViewById(R.id.tv_logopromit);
		btn_enter = (Button)findViewById(R.id.btn_enter);
		
		btn_enter.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Clicks are ignored until the server probe has set isconnected.
				if(isconnected){
					tryCheckUserPermission();
				}
			}
		});
		tv_fogetpasswordView= (Button)findViewById(R.id.tv_fogetpassword);
		tv_fogetpasswordView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(isconnected){
					Intent intent = new Intent(LogoActivity.this,FoundPassActivity.class);
					startActivity(intent);
	    		}
			}
		});
		tv_loginhelpView = (Button)findViewById(R.id.tv_loginhelp);
		tv_loginhelpView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this)
				   .setTitle("登录帮助")
				   .setMessage(getResources().getString(R.string.loginhelpcontents))
				   .setCancelable(true)
	 			   .setPositiveButton(R.string.telephone, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						   // The telephone button dials only when PlatformUtil says this is a
						   // phone device.
						   if(PlatformUtil.isPhoneDevice(getApplicationContext())){
						   		startCallPhone();
						   }
					   }
	 			   })
				   .setNegativeButton(R.string.close, null)
				   .setNeutralButton(R.string.checkupdate,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	// A new task is made for each click, since an AsyncTask instance can
					    	// be executed only once.
					    	CheckUpdateSelfTask myTask = new CheckUpdateSelfTask();
				        	myTask.execute();
						}
					})
				   .create();
				alertDialog.setCanceledOnTouchOutside(true);
		        alertDialog.show();
			}
		});
		tv_registeruserView = (Button)findViewById(R.id.tv_registeruser);
		tv_registeruserView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(isconnected){
					Intent intent = new Intent(LogoActivity.this,RegisterActivity.class);
					startActivity(intent);
	    		}
			}
		});
		Button tv_privacy= (Button)findViewById(R.id.tv_privacy);
		tv_privacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openprivacy();
			}
		});
		Button tv_userprotocol= (Button)findViewById(R.id.tv_userprotocol);
		tv_userprotocol.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openuserprotocol();
			}
		});
		// The fields become visible again only when login can't proceed automatically: empty
		// account, no connection, refused login or an expired account.
		et_zhanghao.setVisibility(View.GONE);
		et_password.setVisibility(View.GONE);
		
		welcomeLayout = (LinearLayout)findViewById(R.id.ll_welcome);
	}

	/**
	 * Waits 1700 ms on a Handler bound to the calling thread's looper, then shows the welcome
	 * layout, registers for connectivity changes and sends the connection probe.
	 */
	private void gotoStart(){
		Handler handler = new Handler();
		Runnable r = new Runnable() {  
          public void run() {  
         	welcomeLayout.setVisibility(View.VISIBLE);
         	registerSystemBroadcast();
   	     	tryConnectToServer();
          }
        };  

        handler.postDelayed(r, 1700);
	}
	
	/**
	 * Reads the account and password, shows the waiting view and posts a checkpermission request;
	 * the result arrives in mHandler as case 102, 103, 108 or -1.
	 */
	private void tryCheckUserPermission() {//登录普通帐号
		zhanghao = et_zhanghao.getText().toString().trim();
		String password_val = et_password.getText().toString();
		// An empty account sends nothing: it shows both fields and a toast, and the button stays
		// enabled.
		if (zhanghao.compareTo("") == 0) {
			et_zhanghao.setVisibility(View.VISIBLE);
			et_password.setVisibility(View.VISIBLE);
			Toast.makeText(this, "帐号不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}

		tv_promit.setText("");
		tv_waitpromit.setText(zhanghao+" 正在登录...");
		waitLinearLayout.setVisibility(View.VISIBLE);
		tv_promit.setVisibility(View.GONE);
		// Disabled here and re-enabled by mHandler in cases -1, 102, 103 and 108, which prevents a
		// second request while one is pending.
		btn_enter.setEnabled(false);

		// The device id is "android-" followed by InstallationUtils.Id, and it is sent with the
		// login.
		String alideviceid="android-"+InstallationUtils.Id(this);
		Log.d("android device id: ",alideviceid);
		// Password and device name go through GlobalVar.encodeUtf8 before they are added to the
		// form string; btmac is sent empty.
		String postString = "code=checkpermission&phone="+zhanghao
									+"&password="+GlobalVar.encodeUtf8(password_val)
									+"&btmac="
									+"&devicename="+GlobalVar.encodeUtf8(PlatformUtil.getAndroidDeviceName())
									+"&alideviceid="+alideviceid;
		new WebPostAndroidWorker(mHandler,2,postString).start();
	}
	
	/**
	 * Clears isconnected before each probe, so the buttons stay inactive until case 101 accepts
	 * the reply.
	 */
	private void tryConnectToServer() {
		isconnected = false;
		tv_promit.setText("");
		tv_waitpromit.setText(getResources().getString(R.string.waitconnectionstring)+"...");
		waitLinearLayout.setVisibility(View.VISIBLE);
		tv_promit.setVisibility(View.GONE);
		
		// The probe carries the signal value and the installed version name from
		// PlatformUtil.getVersion.
		String postString = "code=tryconnection&signal=forkandroid&version="+PlatformUtil.getVersion(getApplicationContext());
		new WebPostAndroidWorker(mHandler,1,postString).start();
	}
	
	/**
	 * Logs in straight away with the saved password when the server is connected; otherwise it
	 * shows both fields for manual entry.
	 */
	private void autoLoginSystem(){
		if(isconnected){
			et_zhanghao.setVisibility(View.GONE);
			et_password.setVisibility(View.GONE);
			
			if(lastlogophonepassword!=null){
				et_password.setText(lastlogophonepassword);
				tryCheckUserPermission();
			}else{
				et_zhanghao.setVisibility(View.VISIBLE);
				et_password.setVisibility(View.VISIBLE);
			}
		}else{
			et_zhanghao.setVisibility(View.VISIBLE);
			et_password.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		Log.e("LogoActivity", "onDestroy"); 
		// Unregisters the connectivity receiver that gotoStart registered.
		unregisterSystemBroadcast();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_LOGODING && 8244==resultCode){
			tryCheckUserPermission();
		}
		
		// 122 matches the all-files-access request in accessOnceStoragePermission; the download
		// starts only if that access was granted.
		if(requestCode==122 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { 
			if(Environment.isExternalStorageManager()) { 
				gotoUpgrade();
			}else{
				Toast.makeText(this, "存储权限获取失败", Toast.LENGTH_LONG).show();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("LogoActivity", "~~~~~~~~~~~~~onRestart~~~~~~~~~~~~~~");
	}
	
	/**
	 * Receives results from the worker threads and dispatches on msg.what, updating the prompt
	 * views and the waiting view on this looper's thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.myLooper()){
		public void handleMessage(Message msg) {
			Intent intent;
			switch(msg.what){
			// Network failure: hides the waiting view, shows the message in red and re-enables the
			// enter button.
			case -1://net Error
			{
				String content = msg.getData().getString("content");
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.RED);
				tv_promit.setText(content);
				btn_enter.setEnabled(true);
			}
			break;
			// The probe reply is a JSON object with state, type, version, apkurl and info; a
			// missing key or a reply that is not an object throws into the catch, and the screen
			// is left unchanged.
			case 101://连接网络
				if(msg.obj!=null){
					try{
						String jsonstring=msg.obj.toString();
	        			JSONTokener jsonTokener = new JSONTokener(jsonstring);
		    			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
						String dbcontents = jsonObject.getString("state");
						int updatemark = jsonObject.getInt("type");
		    			String dbcontents_mark=jsonObject.getString("version");
		    			final String apkUrl_string=jsonObject.getString("apkurl");
		    			String infos=jsonObject.getString("info");
						
						if(dbcontents.compareTo("connected")==0){
				        	waitLinearLayout.setVisibility(View.GONE);
				        	tv_promit.setVisibility(View.VISIBLE);
				        	tv_promit.setTextColor(Color.GREEN);
				        	tv_promit.setText("服务器连接正常！");
				        	// A positive comparison means the server's version is newer than the
				        	// installed one; the dialog then offers only the upgrade, and
				        	// isconnected stays false.
				        	if(PlatformUtil.compareVersion(dbcontents_mark, PlatformUtil.getVersion(getApplicationContext()))>0){
				        		AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this)
				        		.setMessage("请升级，最新版本："+dbcontents_mark)
				        		.setCancelable(false)
								.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The APK is saved under a name built from the server's
										// version string.
										String saveapkname = "ForkPhoneNetMe"+dbcontents_mark+".apk";
										upgradesoftware_me(apkUrl_string,saveapkname);
									}
								}).create();
					 			alertDialog.setCanceledOnTouchOutside(false);
					 	        alertDialog.show();
				        	}else{
				        		// Only type 0 enables the buttons; with any other type
				        		// autoLoginSystem still runs, but it just shows the input fields.
				        		if(updatemark==0){
				        			isconnected = true;
				        		}
				        		// A non-empty info text is shown as a notice first, and auto login
				        		// runs only after it is dismissed.
				        		if(infos.length()>0){
				        			AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this)
				        			.setTitle("通知")
				        			.setMessage(infos)
				        			.setCancelable(false)
									.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											autoLoginSystem();
										}
				        			}).create();
				        			alertDialog.setCanceledOnTouchOutside(false);
				        			alertDialog.show();
				        		}else{
				        			autoLoginSystem();
				        		}
				        	}
			    		}
	        		}catch(Exception exx){
	        		}
				}
				break;
			// Administrator login accepted: arg1 is the days left, arg2 equal to 1 marks the main
			// device, and obj is the login state string.
			case 102://用户权限通过
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.GREEN);
				btn_enter.setEnabled(true);
				tv_promit.setText("用户权限通过！");
				GlobalVar.current_phone = zhanghao;
				GlobalVar.left_used_days=msg.arg1;
				GlobalVar._is_maindevice = (msg.arg2==1);
				GlobalVar._is_administrator =true;
				GlobalVar.mainpos_login_state =	(String) msg.obj;
				GlobalVar.staff_phone = zhanghao;
				// Credentials and device settings are saved only while days remain; at zero or
				// below the fields reappear, the expiry message shows and RenewActivity opens.
				if(GlobalVar.left_used_days>0){
					PreferenceUtils pu =new PreferenceUtils(LogoActivity.this);
					pu.saveLastLogoPhone(GlobalVar.current_phone);
					String password_val = et_password.getText().toString();
					if(lastlogophonepassword!=password_val){
						lastlogophonepassword=password_val;
						pu.saveLastLogoPhonePassword(lastlogophonepassword);	
					}
					pu.saveIsMainDevice(GlobalVar._is_maindevice);
					

					pu.setMqttDevice(true);
					pu.setAccountPhone(GlobalVar.current_phone);
					// An empty business_model opens BusinessModelActivity for a result; a return
					// of 8244 sends the login again through onActivityResult.
					if(!GlobalVar.business_model.equals("")){
						gotoSyncAllDatas();
					}else{
						intent = new Intent(LogoActivity.this,BusinessModelActivity.class);
						intent.putExtra("password", "");
						startActivityForResult(intent,REQUESTCODE_LOGODING);
					}
				}else{
					et_zhanghao.setVisibility(View.VISIBLE);
					et_password.setVisibility(View.VISIBLE);
					tv_promit.setTextColor(Color.RED);
					tv_promit.setText("帐号到期，请续费！");
					intent = new Intent(LogoActivity.this,RenewActivity.class);
		        	startActivity(intent);
				}
				break;
				
			// Login refused: obj holds the message text to show, and current_phone is reset to
			// null.
			case 103://用户权限不通过
				et_zhanghao.setVisibility(View.VISIBLE);
				et_password.setVisibility(View.VISIBLE);
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.RED);
				btn_enter.setEnabled(true);
				String dubstr = (String)msg.obj;
				tv_promit.setText(dubstr);
				GlobalVar.current_phone=null;
				break;
				
			// Download outcome: "success" together with apkpath starts the installer; any other
			// content is shown in a dialog.
			case 107:
				String content = msg.getData().getString("content");
				String alidid=msg.getData().getString("apkpath");
				if(content.compareTo("success")==0){
					gotoInstallApk(alidid);
					new PreferenceUtils(LogoActivity.this).clearHadAskingAccepteUserPermission();
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this) 
							.setMessage("下载软件失败? - "+ content)
							.setPositiveButton(R.string.okay,null)
							.setCancelable(true)
							.create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
				break;
			
			// Staff login accepted: saves credentials like case 102 but marks a non-administrator,
			// skips the days check and leaves left_used_days unchanged.
			case 108:
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.GREEN);
				btn_enter.setEnabled(true);
				tv_promit.setText("员工登录成功！");
				GlobalVar._is_maindevice = (msg.arg2==1);
				GlobalVar._is_administrator =false;
				GlobalVar.mainpos_login_state =	(String) msg.obj;
				GlobalVar.staff_phone = zhanghao;
				PreferenceUtils pu =new PreferenceUtils(LogoActivity.this);
				pu.saveLastLogoPhone(GlobalVar.staff_phone);
				String password_val = et_password.getText().toString();
				if(lastlogophonepassword!=password_val){
					lastlogophonepassword=password_val;
					pu.saveLastLogoPhonePassword(lastlogophonepassword);
				}
				pu.saveIsMainDevice(GlobalVar._is_maindevice);
				
				pu.setMqttDevice(true);
				pu.setAccountPhone(GlobalVar.current_phone);
				if(!GlobalVar.business_model.equals("")){
					gotoSyncAllDatas();
				}else{
					intent = new Intent(LogoActivity.this,BusinessModelActivity.class);
					intent.putExtra("password", "");
					startActivityForResult(intent,REQUESTCODE_LOGODING);
				}

				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Remembers the URL and file name, then downloads; below API 24 it first needs storage
	 * permission, and if a request had to be made the download resumes from the permission
	 * callback.
	 */
	private void upgradesoftware_me(String apkUrl_string,String saveapkname){
		 _apkUrl =apkUrl_string;
		 _saveapkname=saveapkname;
		if (Build.VERSION.SDK_INT < 24) {
			if(accessOnceStoragePermission()){ 
	 			gotoUpgrade();
			} 
		}else{
			gotoUpgrade();
		}       
	}
	
	/**
	 * Returns true when write access is already held; otherwise it starts the matching request
	 * (122 for all-files access, 123 for the runtime permission) and returns false.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private boolean accessOnceStoragePermission() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { 
			if(!Environment.isExternalStorageManager()) {
				Intent intent  = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION); 
				intent.setData(Uri.parse("package:"+GlobalVar.applicationContext.getPackageName())); 
				startActivityForResult(intent,122); 
				return false;
			} 
		}else{
			boolean hadwritepermission = (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
			if(!hadwritepermission){
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Below API 24 the installer gets a file Uri; from 24 on it gets a FileProvider content Uri
	 * with the app's authority, and the grant flags let the installer read it.
	 */
	public void gotoInstallApk(String upPaths) {
		File apkFile = new File(upPaths);
        Uri apkUri;
        if (Build.VERSION.SDK_INT < 24) {
        	apkUri = Uri.fromFile(apkFile);
        } else {
            apkUri = FileProvider.getUriForFile(LogoActivity.this, "com.dalradex.fork.fileprovider", apkFile);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
        
	/**
	 * Landscape always opens the grid screen; in portrait, business_model "kc" or "seat" picks the
	 * screen, and any other value opens nothing.
	 */
	private void gotoMainUi(){
		final Intent intent;
		if(GlobalVar.is_landscape){
			intent = new Intent(LogoActivity.this, FragmentGridDianCaiActivity.class);
	    	startActivityForResult(intent,REQUESTCODE_LOGODING);
		}else{
			if(GlobalVar.business_model.equals("kc")){
				intent = new Intent(LogoActivity.this, KcsMainActivity.class);
				startActivityForResult(intent,REQUESTCODE_LOGODING);
			}else  if(GlobalVar.business_model.equals("seat")){
				intent = new Intent(LogoActivity.this, SeatsMainActivity.class);
				startActivityForResult(intent,REQUESTCODE_LOGODING);
			}
		}
	}
	
	private void startAliyunPushService() {
		BackFogetUtil.startJWebSocketService(getApplicationContext());
	}
	
	/**
	 * Shows a progress dialog, loads the shop data and starts the background services off the UI
	 * thread, then opens the main screen even when loading failed, after showing a failure toast.
	 */
	private class LoadDatasTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // show a progress dialog for a while and which will be cancelled when doInBackground() is finished.
            ProgressDialogUtil.showProgressDialog(LogoActivity.this,"正在加载数据...");
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            ProgressDialogUtil.dismiss();
            if(result < 0){
            	Toast.makeText(LogoActivity.this, "数据加载失败?", Toast.LENGTH_SHORT).show();
            }
            gotoMainUi();
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // The key is the value passed to execute, 0 from gotoSyncAllDatas, so a successful
            // load returns 0 and a failed one returns -1.
            int key = params[0];
            if(!readAllDatasFromDb()){
            	key = -1;
            }
			// The server object and the push service are started whatever the load result was.
			GlobalVar.jabberserver=new MultiJabberServer(getApplicationContext());
			startAliyunPushService();
            return key;
        }
    }
	
	/**
	 * Swaps the welcome layout for the logo image while the data loads.
	 */
	private void gotoSyncAllDatas(){
		if(iv_logoView!=null){
			iv_logoView.setVisibility(View.VISIBLE);
		}
		welcomeLayout.setVisibility(View.GONE);
		LoadDatasTask myTask = new LoadDatasTask();
    	myTask.execute(0);
	}
	
	/**
	 * Records density, screen diagonal and orientation-aware sizes in GlobalVar and resets stored
	 * grid column counts that are out of range.
	 */
	public void initScreenShowingOritention(){
		DisplayMetrics screenmetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(screenmetrics);
		GlobalVar.scrren_density = screenmetrics.density;
		
		// The diagonal comes from Pythagoras on the physical size; for example 1080x2340 px at 400
		// dpi gives 2.7 by 5.85 inches, so about 6.44 inches.
		double xInch = screenmetrics.widthPixels/screenmetrics.xdpi;
		double yInch = screenmetrics.heightPixels/screenmetrics.ydpi;
  	  	double screenInches = Math.sqrt(Math.pow(xInch, 2) + Math.pow(yInch, 2));
  	  	GlobalVar.screenInches=screenInches;
  	  	
  	  	PreferenceUtils pu =new PreferenceUtils(this);
		GlobalVar.is_landscape=pu.readScreenDirection(false);
		if(GlobalVar.is_landscape){//横屏
			// In landscape the larger pixel side becomes the width; the height is taken as
			// widthPixels.
			if(screenmetrics.widthPixels>=screenmetrics.heightPixels){
				GlobalVar.screen_width=screenmetrics.widthPixels;
			}else{
				GlobalVar.screen_width=screenmetrics.heightPixels;
			}
			GlobalVar.screen_height=screenmetrics.widthPixels;
			// The grid width is the screen width minus a fixed side dimension, which differs
			// between landscape and portrait.
			GlobalVar.gridvew_width=GlobalVar.screen_width-LogoActivity.this.getResources().getDimensionPixelSize(R.dimen.onepos_fragment_liangbianwidth);
		}else{//竖屏
			// In portrait the smaller pixel side becomes the width and heightPixels the height.
			if(screenmetrics.widthPixels<screenmetrics.heightPixels){
				GlobalVar.screen_width=screenmetrics.widthPixels;
			}else{
				GlobalVar.screen_width=screenmetrics.heightPixels;
			}
			GlobalVar.screen_height=screenmetrics.heightPixels;
			GlobalVar.gridvew_width=GlobalVar.screen_width-LogoActivity.this.getResources().getDimensionPixelSize(R.dimen.onepos_fragment_leftwidth);
		}

		int seatcolcounts = pu.readSeatGridColumns();
		// A stored seat column count outside 1 to 12 is reset: 10 in landscape, and in portrait 4,
		// or 6 when the diagonal is larger than GlobalVar.scrren_bigger.
		if(seatcolcounts<1 || seatcolcounts>12){
			if(GlobalVar.is_landscape){
    	  		pu.saveSeatGridColumns(10);
  	  		}else{
				if(screenInches<=GlobalVar.scrren_bigger){
					pu.saveSeatGridColumns(4);
				}else{
					pu.saveSeatGridColumns(6);
				}
			}
		}
		int gridcolcounts = pu.readFragmentGridColumns();
		// A stored grid column count outside 1 to 10 is reset: 4 in landscape, and in portrait 2,
		// or 3 on screens larger than GlobalVar.scrren_bigger.
		if(gridcolcounts<1 || gridcolcounts>10){
			if(GlobalVar.is_landscape){
				pu.saveFragmentGridColumns(4);
  	  		}else{
				if(screenInches<=GlobalVar.scrren_bigger){
					pu.saveFragmentGridColumns(2);
				}else{
					pu.saveFragmentGridColumns(3);
				}
			}
		}
	}
	
	/**
	 * Manual update check from the help dialog; it downloads only when type is 1 and the server
	 * version is newer, and otherwise shows a toast.
	 */
	private class CheckUpdateSelfTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// A null or empty reply does nothing; a reply that fails to parse is dropped in the
			// catch.
			if(result!=null && result.length()>0){
				try{
					JSONTokener jsonTokener = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
					int updatemark = jsonObject.getInt("type");
	    			final String dbcontents_mark=jsonObject.getString("version");
	    			final String apkUrl_string=jsonObject.getString("apkurl");
	    			if(1==updatemark && PlatformUtil.compareVersion(dbcontents_mark, PlatformUtil.getVersion(getApplicationContext()))>0){
	    				String saveapkname = "ForkPhoneNetMe"+dbcontents_mark+".apk";
						upgradesoftware_me(apkUrl_string,saveapkname);
	    			}else{
	    				Toast.makeText(LogoActivity.this, "已是最新版本",Toast.LENGTH_SHORT).show();
	    			}
				}catch(Exception ex){
				}
			}
		}
		
		@Override
		protected String doInBackground(Void...param) {
			
			String results=WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_welcomepage, "code=check-update-self");
			return results;
		}
	}
	
	/**
	 * Dials only when DevicePermissionUtil reports that the call permission is already held.
	 */
	private void startCallPhone(){
		if(DevicePermissionUtil.checkHadCallPermission(this)){
			gotoCallPhone();
		}
	}
	
	private void gotoCallPhone(){
		// ACTION_DIAL opens the dialer with GlobalVar.tel filled in; the user still places the
		// call.
		String uri = "tel:"+GlobalVar.tel ;   
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(uri));   
		startActivity(intent);
	}
	
	private void gotoUpgrade(){
		// From API 24 on, the APK goes to internal storage; below that it goes to external
		// storage, which is why those versions need write permission first.
		String savePaths=GlobalVar.getInsideStorageUri()+File.separator+_saveapkname;
		
		if(android.os.Build.VERSION.SDK_INT <24){
			savePaths=GlobalVar.getExternalStorageUri()+File.separator+_saveapkname;
		}
		// mHandler is passed to the downloader, and case 107 handles a download outcome with its
		// apkpath.
		HttpApkUpgrade dwonline= new HttpApkUpgrade(this,mHandler,savePaths);
		dwonline.execute(_apkUrl);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// an interrupted request delivers empty arrays
		if(permissions.length>0 && grantResults.length>0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			// Only request 123 with a granted WRITE_EXTERNAL_STORAGE result resumes the download.
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED && 123==requestCode){
				//用户同意使用write
				gotoUpgrade();
			}
		}
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Runs on the LoadDatasTask thread; it returns true only when a non-empty reply is decoded by
	 * InnBaseData. Administrators also get placeholder "add" seat and food items.
	 */
	private boolean readAllDatasFromDb(){
		String result =WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,"code=query-inn-all&phone="+GlobalVar.current_phone);
		boolean decoded = false;
		if(result!=null && result.length()>0){
			decoded = InnBaseData.decodeInnBaseData(result, this,true);
		}
		if(GlobalVar._is_administrator){
			SeatItem dubseatItem=new SeatItem();
			// Integer.MAX_VALUE gives the placeholder an id that real items are not expected to
			// use, and floor -1 keeps it out of any real floor.
			dubseatItem.setId(Integer.MAX_VALUE);
			dubseatItem.setCodeid("");
			dubseatItem.setName("add");
			dubseatItem.setFloorid(-1);
			dubseatItem.setSites(0);
			dubseatItem.setServicemoney(0);
			dubseatItem.setInfo("");
			dubseatItem.setState(0);
			GlobalVar.addnewSeatItem=dubseatItem;
			
			FoodItem dubfooditem=new FoodItem();
			dubfooditem.setId(Integer.MAX_VALUE);
			dubfooditem.setCodeid("");
			dubfooditem.setName("add");
			dubfooditem.setFtypeid(-1);
			dubfooditem.setPrice(0);
			dubfooditem.setUnit("");
			dubfooditem.setRebate(0);
			dubfooditem.setHelpcode("");
			dubfooditem.setBuildtime("");
			dubfooditem.setInfo("");
			dubfooditem.setHeight(GlobalVar.getFoodItemShowHeight(LogoActivity.this, dubfooditem));
			GlobalVar.addnewFoodItem=dubfooditem;
		}
		// Food display heights are recalculated even when decoding failed.
		GlobalVar.CalculateFoodShowHeight(this);
		return decoded;
	}
	
}

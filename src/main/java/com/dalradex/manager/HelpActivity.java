/*
 * Shows a help and support screen whose layout and orientation follow GlobalVar.is_landscape.
 * Contact texts come from GlobalVar and are written only when they are non-empty. Buttons dial the
 * support number, copy the WeChat id, or open the home page, the tutorial video, the privacy
 * policy and the user agreement through ACTION_VIEW intents. A long press on one image opens
 * RenewActivity.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.PlatformUtil;

public class HelpActivity extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.help_lan);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.help);
		}
		 
        setTitle("帮助与客服");
        
        // The mask limits the change to the home-as-up bit, and the value is that bit flipped from
        // its current state. The call therefore toggles the bit: off becomes on, and on becomes
        // off.
        getActionBar().setDisplayOptions(getActionBar().getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
        		ActionBar.DISPLAY_HOME_AS_UP);

        TextView phonetitle = (TextView) findViewById(R.id.tv_telephone);
		// When the value is empty, the TextView keeps whatever text the layout gave it; the same
		// rule holds for the two fields below.
		if (GlobalVar.tel.length() > 0) {
	        phonetitle.setText("客服电话：" + GlobalVar.tel);
		}      

        TextView weixintitle = (TextView) findViewById(R.id.tv_weixin);
        if (GlobalVar.weixinhao.length() > 0) {
        	weixintitle.setText("微信号：" + GlobalVar.weixinhao); 
        }
		
        TextView homepagetitle = (TextView) findViewById(R.id.tv_homepage);
        if (GlobalVar.mainpage_url.length() > 0) {
        	homepagetitle.setText("官方网站："+ GlobalVar.mainpage_url);
        }
       
        Button learnvideos = (Button) findViewById(R.id.btn_gotolearnvideos);
        // Without a video URL, the button is removed from the layout instead of being left with no
        // action.
        if (GlobalVar.see_video_url.length() > 0) {
        	learnvideos.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				Intent intent = new Intent();        
    		        intent.setAction("android.intent.action.VIEW");
    		        // The URL is read at click time, so the click uses the value GlobalVar holds
    		        // at that moment.
    		        Uri content_url = Uri.parse(GlobalVar.see_video_url);
    		        intent.setData(content_url);
    		        startActivity(intent);
    			}
    		});
		} else {
			learnvideos.setVisibility(View.GONE);
		}         
        TextView tv_showverion = (TextView) findViewById(R.id.tv_showverion);
        tv_showverion.setText("当前版本："+ PlatformUtil.getVersion(getApplicationContext()));	
  
        findViewById(R.id.bt_calltelphone).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Devices without phone service get a toast telling the user to long-press and
				// copy the number instead.
				boolean havegsm = PlatformUtil.isPhoneDevice(getApplicationContext());
				if (havegsm) {
					startCallPhone();
				} else {
					Toast.makeText(HelpActivity.this, "设备没有通话功能!请长按复制", Toast.LENGTH_LONG).show();
				}				
			}
		});
        
        findViewById(R.id.bt_copyweixin).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// Passes weixinhao; copyThisText copies whatever text it is given, whatever its
				// parameter is called.
				copyThisText(GlobalVar.weixinhao); 
			}
		});

        findViewById(R.id.bt_openweburl).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty home page URL turns this button into a no-op.
				if (GlobalVar.mainpage_url.length() == 0) {
					return;
				}
				Intent intent = new Intent();        
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(GlobalVar.mainpage_url);
				intent.setData(content_url);
				startActivity(intent);
			}
		});
        
        //隐私权政策
        Button toprivacy = (Button) findViewById(R.id.tv_privacy);
        toprivacy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openprivacy();				
			}       	
        });
        
        //用户协议
        Button touserprocol = (Button) findViewById(R.id.tv_userprotocol);
        touserprocol.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openuserprotocol();				
			}       	
        });
        
        // Returning true consumes the long press, so no click is delivered after it.
        findViewById(R.id.iv_renewdoor).setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(HelpActivity.this,RenewActivity.class);
				startActivity(intent);
				return true;
			}
        });
	}		
	
	/**
	 * Opens a fixed privacy policy page in whatever app handles ACTION_VIEW for it;
	 * openuserprotocol below does the same for the user agreement.
	 */
	private void openprivacy(){
		 Intent intent = new Intent();        
	        intent.setAction("android.intent.action.VIEW");
	        Uri content_url = Uri.parse("http://www.vendor.example/pages/privacy.htm");
	        intent.setData(content_url);
	            		  
	        startActivity(intent);
	}
	
	private void openuserprotocol(){
		 Intent intent = new Intent();        
	        intent.setAction("android.intent.action.VIEW");
	        Uri content_url = Uri.parse("http://www.vendor.example/pages/userprotocol.htm");
	        intent.setData(content_url);
	            		  
	        startActivity(intent);
	}
	
	private void copyThisText(String phone){		
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);	
		// Replaces the current clip with a plain-text clip. The toast confirms the copy whatever
		// the text is, even when it is empty.
		cm.setPrimaryClip(ClipData.newPlainText("Label", phone));
		Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
	}
	
	/*******************操作条工具栏菜单处理*********************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
			case android.R.id.home: 
				finish();
				return true;		
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/*****************在线拨号处理**********************/	
	private void startCallPhone(){
	    // Dials only when the permission check passes; otherwise this method does nothing itself.
	    if (DevicePermissionUtil.checkHadCallPermission(this)) {  //有权限，则...
	        gotoCallPhone();
	    }
	}
	
	private void gotoCallPhone(){
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        String phoneNumber = "tel:" + GlobalVar.tel;
        Intent intent_call_phone = new Intent(Intent.ACTION_DIAL,Uri.parse(phoneNumber));
        startActivity(intent_call_phone);
	}
}

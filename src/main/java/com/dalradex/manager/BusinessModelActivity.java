/*
 * Lets the user choose between the two ordering modes, "kc" (fast food) and "seat" (table
 * seating), and saves the choice on the server. The choice is tracked in newbusinessmodel and
 * highlighted by swapping layout backgrounds. Saving sends it with the admin password taken from
 * the intent. GlobalVar.business_model changes only after the server replies "success", and the
 * activity then finishes with result code 8244.
 */
package com.dalradex.manager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

public class BusinessModelActivity extends SwyActivity {
    private TextView  tv_currentmodel = null;
    private LinearLayout layout_kcmodel = null;    // 快餐模式
    private LinearLayout layout_seatmodel = null;   // 桌位模式
    
    /**
     * This is the pending choice, either "kc" or "seat". It starts as the current global mode, so
     * saving without a click sends no request.
     */
    private String newbusinessmodel = "";
    /**
     * This is read from the "password" intent extra and sent with the update request for the
     * server to check.
     */
    private String adminpassword = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		if ( GlobalVar.is_landscape ) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.setContentView(R.layout.businessmodel);
		
		this.setTitle("点餐模式确认");
		
		// 获得密码
		Intent i = getIntent();
		adminpassword = i.getStringExtra("password");
		
		// 当前的点餐模式提示
		tv_currentmodel = (TextView) findViewById(R.id.tv_currentmodel);
		String currentmodel = "未确认";
		if ( GlobalVar.business_model.equals("kc") )
			currentmodel = "快餐模式";
		else if ( GlobalVar.business_model.equals("seat") )
			currentmodel = "桌位模式";
		
		tv_currentmodel.setText("当前模式：" + currentmodel);
		
		// 快餐模式
		layout_kcmodel = (LinearLayout) findViewById(R.id.layout_kcmodel);
		// 桌位模式
		layout_seatmodel = (LinearLayout) findViewById(R.id.layout_seatmodel);
		
		// 根据选择确定好按钮的当前选择状态
		layout_kcmodel.setBackground( this.getResources().getDrawable(R.drawable.futab_button_selector) );
		// Both options are reset to the unselected background first. Then the one matching the
		// current global mode, if any, is highlighted.
		layout_seatmodel.setBackground( this.getResources().getDrawable(R.drawable.futab_button_selector) );
		if ( GlobalVar.business_model.equals("kc") ) {
			layout_kcmodel.setBackground( this.getResources().getDrawable(R.drawable.fuapple_button_selector) );
		} else if ( GlobalVar.business_model.equals("seat") ) {
			layout_seatmodel.setBackground( this.getResources().getDrawable(R.drawable.fuapple_button_selector) );
		}
		newbusinessmodel = GlobalVar.business_model;
		
		//----------------------------------------------------------
		
		layout_kcmodel.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_kcmodel.setBackground( getResources().getDrawable(R.drawable.fuapple_button_selector) );
				layout_seatmodel.setBackground( getResources().getDrawable(R.drawable.futab_button_selector) );
				newbusinessmodel = "kc";
			}}
		);
		layout_seatmodel.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_kcmodel.setBackground( getResources().getDrawable(R.drawable.futab_button_selector) );
				layout_seatmodel.setBackground( getResources().getDrawable(R.drawable.fuapple_button_selector) );
				newbusinessmodel = "seat";
			}}
		);
		
		// 取消
		Button cencelButton = (Button) findViewById(R.id.bt_model_cancel);
		// The cancel button is hidden while no mode has been set globally.
		if ( GlobalVar.business_model.equals("") ) {
			cencelButton.setVisibility(View.GONE);
		}
		cencelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}}
		);
		
		// 参数保存
		findViewById(R.id.bt_model_save).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No request is sent when nothing is chosen or the choice matches the current
				// mode.
				if ( newbusinessmodel.equals("") )
					return;
				
				if ( GlobalVar.business_model.equals(newbusinessmodel) )
					return;
				
				new ConfirmBusinessModelTask().execute();
			
			}}
		);
	}
	
	// 将新的模式发送到web提交
	private class ConfirmBusinessModelTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BusinessModelActivity.this, "正在配置数据...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			// result is never null here because doInBackground turns null into "". An empty reply
			// falls through to the server-failure toast.
			if ( 0 == result.compareTo("success")) {
				// 配置成功，保存全局模式并返回结果给父Activity
				GlobalVar.business_model = newbusinessmodel;
				Intent intent = new Intent();
				setResult(8244, intent);
				finish();
			} else if ( 0 == result.compareTo("errorpassword") ) {
				Toast.makeText(BusinessModelActivity.this, "密码验证失败?", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BusinessModelActivity.this, "请求服务器失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String posturl = WebPostAndroidWorker.weburl_innpage;
			String paramstring = "code=update-businessmodel";
			paramstring += "&phone=" + GlobalVar.current_phone;
			paramstring += "&businessmodel=" + newbusinessmodel;
			// Only the password is passed through encodeUtf8. The mode value is always one of the
			// two fixed ASCII strings.
			paramstring += "&password=" + GlobalVar.encodeUtf8(adminpassword);
			String result = WebPostAndroidWorker.doInBackground(posturl, paramstring);
			return result == null ? "" : result;
		}

	}

}

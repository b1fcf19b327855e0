/*
 * Shows and edits the seven pos permission flags the server keeps for the current account.
 * onCreate starts GetPosPowerTask, which posts get-pos-power, parses the powers object of the JSON
 * reply and ticks each checkbox whose value is 1. Missing data or a parse error closes the screen.
 * The save menu item builds a put-pos-power clause from the current checkbox states, and
 * SavePowerToServerTask posts it, closing the screen only on an exact success reply.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PowersActivity extends SwyActivity
{
	/**
	 * One checkbox per server flag: canpaycash, canpayhuiyuan, canpaywxqrcode, canquitfood,
	 * canclosebill, canchangeseat and cancollipseseat, in that order here.
	 */
	private CheckBox cbpowercashBox = null;
	private CheckBox cbpowerhuiyuanBox = null;
	private CheckBox cbpowerwxqrcodeBox = null;	
	private CheckBox cbpowerquitfoodBox = null;
	private CheckBox cbpowerclosebillBox = null;	
	private CheckBox cbpowerchangeseatBox = null;
	private CheckBox cbpowercollipseseatBox = null;

	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		// One layout serves both orientations; only the requested orientation follows the global
		// flag.
		if ( GlobalVar.is_landscape ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}	
		
		setContentView(R.layout.powermanage);
		
		setTitle("终端点菜宝权限");

        ActionBar actionBar = getActionBar();
        // XOR flips only the home-as-up bit of the current options, and the mask limits the change
        // to that bit.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		cbpowercashBox = (CheckBox)findViewById(R.id.cb_power_paycash);
		cbpowerhuiyuanBox = (CheckBox)findViewById(R.id.cb_power_payhuiyuan);
		cbpowerwxqrcodeBox = (CheckBox)findViewById(R.id.cb_power_payweixin);		
		cbpowerclosebillBox = (CheckBox)findViewById(R.id.cb_power_closebill);
		cbpowerquitfoodBox = (CheckBox)findViewById(R.id.cb_power_tuiorchangecount);
		cbpowerchangeseatBox = (CheckBox)findViewById(R.id.cb_power_changeseat);
		cbpowercollipseseatBox = (CheckBox)findViewById(R.id.cb_power_collipseseat);		
		
		new GetPosPowerTask().execute();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ){
            case android.R.id.home:
                finish();
                break;
            case R.id.savepower_item:
                // Each flag is sent as 1 or 0. With only the cash box ticked, the clause reads
                // code=put-pos-power&phone=...&canpaycash=1, and every other flag is 0.
                String powerClause = "code=put-pos-power&phone="+GlobalVar.current_phone
                        +"&canpaycash="+(cbpowercashBox.isChecked() ? "1" : "0")
                        +"&canpayhuiyuan="+(cbpowerhuiyuanBox.isChecked() ? "1" : "0")
                        +"&canpaywxqrcode="+(cbpowerwxqrcodeBox.isChecked() ? "1" : "0")
                        +"&canquitfood="+(cbpowerquitfoodBox.isChecked() ? "1" : "0")
                        +"&canclosebill="+(cbpowerclosebillBox.isChecked() ? "1" : "0")
                        +"&canchangeseat="+(cbpowerchangeseatBox.isChecked() ? "1" : "0")
                        +"&cancollipseseat="+(cbpowercollipseseatBox.isChecked() ? "1" : "0");
                new SavePowerToServerTask().execute(powerClause);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.power_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	private class SavePowerToServerTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute()
		{ 			
			ProgressDialogUtil.showProgressDialog(PowersActivity.this, "正在保存数据...");
		}
		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// Only a reply exactly equal to success counts; any extra text around it is treated as
			// failure and the screen stays open.
			if ( result != null && result.compareTo("success")==0 ){
				Toast.makeText(PowersActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				PowersActivity.this.finish();
			}else {
				Toast.makeText(PowersActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... strings){
			String posClause = strings[0];
			// Sends the clause to the dynamic page through the shared worker and returns the raw
			// reply to onPostExecute.
			return WebPostAndroidWorker.doInBackground( WebPostAndroidWorker.weburl_dynamicpage, posClause);
		}
	}
	
	private class GetPosPowerTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute()
		{ 			
			ProgressDialogUtil.showProgressDialog(PowersActivity.this, "正在获取数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();

			// A null or empty reply means the fetch failed. The screen closes instead of showing
			// unticked defaults that a save would push to the server.
			if ( result != null && result.length() > 0 ){
				try{
					JSONTokener jsontokerS=new JSONTokener(result); 
					// If the top value is not an object, the cast throws ClassCastException, which
					// the catch below handles along with JSON errors.
					JSONObject jsonPowerS = (JSONObject) jsontokerS.nextValue();
					JSONObject jsonObjectPower = jsonPowerS.getJSONObject("powers");

					String canpaycash = jsonObjectPower.getString("canpaycash");				
					// canpayhuiyuan alone may be absent or null, and then it defaults to empty and
					// its box stays clear. Every other key is required, and a missing one throws
					// JSONException.
					String canpayhuiyuan = "";
					if ( !jsonObjectPower.isNull("canpayhuiyuan") ){
						canpayhuiyuan = jsonObjectPower.getString("canpayhuiyuan");
					}
					String canpaywxqrcode = jsonObjectPower.getString("canpaywxqrcode");
					String canquitfood = jsonObjectPower.getString("canquitfood");
					String canclosebill = jsonObjectPower.getString("canclosebill");
					String canchangeseat = jsonObjectPower.getString("canchangeseat");
					String cancollipseseat = jsonObjectPower.getString("cancollipseseat");		
					
					// Only the exact string 1 ticks a box; 0, true or an empty value leave it
					// clear.
					cbpowercashBox.setChecked( canpaycash.compareTo("1")==0 );
					cbpowerhuiyuanBox.setChecked( canpayhuiyuan.compareTo("1")==0 );
					cbpowerwxqrcodeBox.setChecked( canpaywxqrcode.compareTo("1")==0 );
					cbpowerquitfoodBox.setChecked( canquitfood.compareTo("1")==0 );
					cbpowerclosebillBox.setChecked( canclosebill.compareTo("1")==0 );
					cbpowerchangeseatBox.setChecked( canchangeseat.compareTo("1")==0 );
					cbpowercollipseseatBox.setChecked( cancollipseseat.compareTo("1")==0 );

				}catch(Exception ee){
					// Any read failure closes the screen, even when some boxes were already set
					// before the error.
					Toast.makeText(PowersActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
					PowersActivity.this.finish();
				}
			}else {
				Toast.makeText(PowersActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
				PowersActivity.this.finish();
			}
		}

		@Override
		protected String doInBackground(String... unused)
		{
			// The read request carries only the account phone.
			final String queryPosPowerUrl = "code=get-pos-power&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground( WebPostAndroidWorker.weburl_dynamicpage, queryPosPowerUrl);
		}
	}

}

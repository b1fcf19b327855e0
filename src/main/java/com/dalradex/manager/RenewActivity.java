/*
 * Shows the account's current expiry, lets the user pick a renewal period, and starts payment
 * through WXPayActivity. onCreate sets up the period grid and starts RenewPriceTask, which fetches
 * the prices and the current expiry. Only after that succeeds does refreshWillUsedToDt have a date
 * to work from. Picking a period recomputes the new expiry and the amount, which the pay button
 * passes on. onActivityResult turns the payment outcome into a success dialog or a failure toast.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;
import com.dalradex.wxpay.WXPayActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RenewActivity extends SwyActivity {
	public static final int REQUESTCODE_RENEW=0;
	
	/**
	 * Grid labels; index i pairs with PAYMONTHS[i] and renewprice[i].
	 */
	public static final String[] PAYTIMES= {"1个月","半年","1 年"};
	public static final int[] PAYMONTHS= {1,6,12};
    /**
     * Filled from the server response in the order one month, half year, one year, two years,
     * three years; grid positions reach only indexes 0 to 2.
     */
    private float[] renewprice=new float[5];
	
	private GridView gridView=null;
	private TextView tv_usedtodtView=null;
	private TextView tv_willusedtodtView=null;
	private TextView tv_willpaymoneyTextView=null;
	
	/**
	 * Server expiry text in yyyy-MM-dd HH:mm:ss form; it stays empty until the price task
	 * succeeds.
	 */
	private String used_to_dtstring="";
	/**
	 * Stays 0 until prices load, so until then the pay button shows a toast instead of starting
	 * payment.
	 */
	private float allpaymoney=0;
	private int paymonths=0;
	private String _willdateString = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    setContentView(R.layout.renew_lan);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    setContentView(R.layout.renew);
		}
		setTitle("续费");
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);		

		TextView tv_renewphoneTextView=(TextView)findViewById(R.id.tv_renewphone);
		tv_renewphoneTextView.setText("续费帐号："+GlobalVar.current_phone);
		
		tv_usedtodtView=(TextView)findViewById(R.id.tv_usedtodt);
		
		gridView=(GridView)findViewById(R.id.gv_months);
		gridView.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_list_item_activated_1,PAYTIMES));
		gridView.setTextFilterEnabled(true);
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// Index 0 is pre-checked to match the refreshWillUsedToDt(0) call made once prices arrive.
		gridView.setItemChecked(0, true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                gridView.setItemChecked(position, true);
                refreshWillUsedToDt(position);
			}
		});
		
		tv_willusedtodtView=(TextView)findViewById(R.id.tv_willusedtodt);
		tv_willpaymoneyTextView=(TextView)findViewById(R.id.tv_willpaymoney);
		Button paybyweixinButton=(Button) findViewById(R.id.bt_paybyweixin);
		paybyweixinButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (allpaymoney>0){
					Intent intent=new Intent(RenewActivity.this, WXPayActivity.class);
					intent.putExtra("paymoney", allpaymoney);
					intent.putExtra("paymonths", paymonths);
					RenewActivity.this.startActivityForResult(intent, REQUESTCODE_RENEW);
				}
				else Toast.makeText(RenewActivity.this, "支付金额无效!", Toast.LENGTH_SHORT).show();
			}
		});
		
		//去获取续费价格信息
		RenewPriceTask task=new RenewPriceTask();
		task.execute("code=get-renew-price&phone="+GlobalVar.current_phone);
	}
	
	/**
	 * approach is a grid position that indexes both PAYMONTHS and renewprice, so it must be 0 to
	 * 2. The method adds that many months to the current expiry and shows the new date. It also
	 * sets the amount and month count the pay button sends. If the expiry is not loaded yet or
	 * does not parse, it returns before changing anything.
	 */
	public void refreshWillUsedToDt(int approach){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date date=null;
		try {
			date = sdf.parse(used_to_dtstring);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		Calendar ca = Calendar.getInstance(Locale.CHINA);
		ca.setTime(date);
		// Calendar clamps the day to the length of the target month, so a 31st can land on the
		// 30th or earlier.
		ca.add(Calendar.MONTH, PAYMONTHS[approach]);
		String future= sdf.format(ca.getTime());
		// The first 11 characters are the yyyy-MM-dd date plus the following space, so the label
		// drops the time.
		tv_willusedtodtView.setText("续费后到期时间："+future.substring(0, 11));
		_willdateString=future;
		
		allpaymoney=0;
		paymonths=PAYMONTHS[approach];
		allpaymoney=renewprice[approach];
		tv_willpaymoneyTextView.setText("共计："+allpaymoney+" 元");
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1048577: 支付成功；1048578: 支付失败
		if (requestCode == REQUESTCODE_RENEW && 1048577==resultCode) {
			View dialogOk = LayoutInflater.from(this).inflate(
					R.layout.okdlg, null);
			// Not cancelable and not dismissed by outside touches, so only the OK button closes
			// it, and that button also finishes this activity.
			final android.app.AlertDialog adDialog = new android.app.AlertDialog.Builder(
					this).setCancelable(false).setView(dialogOk).create();
			adDialog.setCanceledOnTouchOutside(false);
			adDialog.show();
			adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView renewmessageTextView = (TextView) dialogOk.findViewById(R.id.tv_okaydlgtitle);
			renewmessageTextView.setText("你的续费成功");
			Button bt_ok = (Button) dialogOk.findViewById(R.id.bt_okaydlgok);
			bt_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					adDialog.cancel();
					RenewActivity.this.finish();
				}
			});
		}
		else if (requestCode == REQUESTCODE_RENEW && 1048578==resultCode) {
			Toast.makeText(this, "支付失败? "+data.getStringExtra("errorstring"), Toast.LENGTH_LONG).show();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class RenewPriceTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(
					RenewActivity.this, "正在准备数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			try {
				JSONTokener jsontoken=new JSONTokener(result);
				JSONObject rootjsonjo = (JSONObject) jsontoken.nextValue();
				String status = rootjsonjo.getString("code");
				// compareTo returning 0 means the strings are equal.
				if (status.compareTo("success") == 0) {
						renewprice[0]=(float)rootjsonjo.getDouble("onemonth");
						renewprice[1]=(float)rootjsonjo.getDouble("halfyear");
						renewprice[2]=(float)rootjsonjo.getDouble("oneyear");
						renewprice[3]=(float)rootjsonjo.getDouble("twoyear");
						renewprice[4]=(float)rootjsonjo.getDouble("threeyear");
						used_to_dtstring=rootjsonjo.getString("usedtodt");
						tv_usedtodtView.setText("当前的到期时间："+used_to_dtstring.substring(0, 11));
						// Selects the first period once data exists, so the amount and new expiry
						// show without a tap.
						refreshWillUsedToDt(0);
				}
				else RenewActivity.this.finish();
			} catch (Exception e) {
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... requestdatas) {
			String weburl=WebPostAndroidWorker.weburl_renewpage;
			String result=WebPostAndroidWorker.doInBackground(weburl, requestdatas[0]);
			return result;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(mi);
	}
}

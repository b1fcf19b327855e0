/*
 * Shows a list of the current user's bills for one day and lets the user open any bill's details.
 * At start it asks the server for today's bills, and the date can be changed from a menu date
 * picker. A separate search by bill number fetches one bill and opens it on the details screen.
 * Each date query is saved in _queryparamString, so the list can be loaded again when the details
 * screen reports a change. Server results go into query_billItems, and showBillInList filters them
 * by the checkbox into show_billItems and the ListView.
 */
package com.dalradex.report;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.PaymentItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillActivity extends SwyFragmentActivity {
	/**
	 * The field names describe the views, but what is shown comes from the code below.
	 */
	private EditText et_billnumber = null;
	private Button bt_queryButton = null;
	private CheckBox cb_showunpay = null;
	private ListView billListView = null;
	/**
	 * Holds the last date query sent, so onActivityResult can run the same query again. Searches
	 * by bill number are never saved here.
	 */
	private String _queryparamString = "";
	/**
	 * Holds every bill from the last successful date query, before any filtering.
	 */
	private List<BillItem> query_billItems = new ArrayList<BillItem>();
	/**
	 * Holds the bills in the same order as the adapter rows, so a row position can be used
	 * directly as an index into this list.
	 */
	private List<BillItem> show_billItems = new ArrayList<BillItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(GlobalVar.is_landscape){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.querys);
		setTitle("帐单查询");
		ActionBar actionBar = getActionBar();
		int options = actionBar.getDisplayOptions();
		// The mask limits the change to DISPLAY_HOME_AS_UP, and the XOR flips whatever that bit
		// held before. If the bit was 0 it becomes 1, and if it was 1 it becomes 0.
		actionBar.setDisplayOptions(options ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		et_billnumber = (EditText) this.findViewById(R.id.et_billnumber);
		bt_queryButton = (Button)this.findViewById(R.id.bt_querybill);
		bt_queryButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				String billnumString = QueryBillActivity.this.et_billnumber.getText().toString().trim();
				if(billnumString.length() > 0){
					QueryBillActivity.this.loadQueryBillById(billnumString);
				}else{
					Toast.makeText(QueryBillActivity.this, "帐单号不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		billListView = (ListView)this.findViewById(R.id.billlistview);
		billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
			                        long l) {
				// A negative position can't index show_billItems, so the click is ignored.
				if(i < 0){
					return;
				}
				BillItem billItem = show_billItems.get(i);
				Intent intent = new Intent(QueryBillActivity.this, QueryBillDetailsActivity.class);
				intent.putExtra("type", 1);
				// Type 1 passes only the bill id, so the details screen must load the bill itself.
				// A search by number uses type 0 and passes the full BillItem.
				intent.putExtra("billid", billItem.getPaymentItem().getBillid());
				startActivityForResult(intent, 0);
			}
		});
		
		cb_showunpay = (CheckBox)this.findViewById(R.id.cb_showunpay);
		cb_showunpay.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Only the filter is applied again; the server is not asked for new data.
				QueryBillActivity.this.showBillInList();
			}
		});
		
		loadTodayBills();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	private void loadTodayBills(){
		// Calendar.MONTH counts from zero, so +1 is needed below. No zero padding is added, so a
		// month index of 2 and day 5 give "-3-5".
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR)).append("-");
		sb.append((cal.get(Calendar.MONTH)+1)).append("-");
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		loadQueryBillsByDt(sb.toString());
	}
	
	private void loadQueryBillById(String billid){
		QueryOneBillTask queryOneBillTask = new QueryOneBillTask();
		queryOneBillTask.execute(new String[]{"code=query-bill-by-id&phone="+GlobalVar.current_phone+"&billid="+billid});
	}
	
	private void loadQueryBillsByDt(String querydt){
		QueryDayBillTask queryDayBillTask = new QueryDayBillTask();
		// The same day is used as both start and end, so the query covers exactly one day.
		_queryparamString = "code=query-bills-by-dt&phone="+GlobalVar.current_phone+"&startdt="+querydt+"&stopdt="+querydt;
		queryDayBillTask.execute(new String[]{_queryparamString});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.querys_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				this.finish();
				break;
			// The picker opens on today, and the chosen day replaces the current list through
			// loadQueryBillsByDt.
			case R.id.choosequerydt_item:
				Calendar cal = Calendar.getInstance(Locale.CHINA);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog = new DatePickerDialog(QueryBillActivity.this, new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
						StringBuilder sb = new StringBuilder();
						// The month given by the picker also counts from zero, so it gets the same
						// +1 as in loadTodayBills.
						sb.append(i).append("-").append((i1+1)).append("-").append(i2);
						QueryBillActivity.this.loadQueryBillsByDt(sb.toString());
					}
				}, year, month, day);
				datePickerDialog.show();
				break;
		}
		// Every item, including the two handled above, still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the details screen returns 1 when the bill list needs reloading
		if(requestCode==0 && 1==resultCode){
			// This runs the saved date query, so after a search by number it reloads the last
			// day's list rather than the single bill.
			QueryDayBillTask queryDayBillTask = new QueryDayBillTask();
			queryDayBillTask.execute(new String[]{_queryparamString});
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showBillInList(){
		this.show_billItems.clear();
		// If the box is checked, only state -10 bills are shown. If it is unchecked, every other
		// state is shown. The two sets never overlap.
		boolean include_unpay = this.cb_showunpay.isChecked();
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		for(int i=0;i<this.query_billItems.size();i++){
			BillItem billItem = this.query_billItems.get(i);
			if(include_unpay){
				if(-10 != billItem.getState()){
					continue;
				}
			}else{
				if(-10 == billItem.getState()){
					continue;
				}
			}
			Map<String,Object> map = new HashMap<String,Object>();
			String billid = billItem.getPaymentItem().getBillid();
			// A suffix on the displayed id marks states -1, -2 and -10. Any other state shows the
			// bare id.
			if(-1 == billItem.getState()){
				billid += "(退单)";
			}else if(-2 == billItem.getState()){
				billid += "(关闭)";
			}else if(-10 == billItem.getState()){
				billid += "(未支付)";
			}
			map.put("billid", billid);
			// Amounts always show two decimals, so 12.5 becomes "12.50". Food counts get the same
			// format.
			map.put("billmoneys", new DecimalFormat("0.00").format(billItem.getPaymentItem().getPaymoney()));
			map.put("billfoodcounts", new DecimalFormat("0.00").format(billItem.getFoodcounts()));
			map.put("billseatname", billItem.getSeatname());
			items.add(map);
			// This is added in step with items.add, which keeps row i and show_billItems.get(i)
			// the same bill.
			this.show_billItems.add(billItem);
		}
		// Keys and view ids are paired by position, so the two arrays must keep the same order and
		// length.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, 
				items, 
				R.layout.query_bill_item, 
				new String[]{"billid","billmoneys","billfoodcounts","billseatname"}, 
				new int[]{R.id.tv_querybill_billidhao, R.id.tv_querybill_billmoney, R.id.tv_querybill_billfoodcounts, R.id.tv_querybill_billseatname});
		billListView.setAdapter(simpleAdapter);
	}
	
	private class QueryOneBillTask extends AsyncTask<String, Void, BillItem>{
		
		@Override
		protected void onPreExecute(){
			ProgressDialogUtil.showProgressDialog(QueryBillActivity.this, "正在查询帐单...");
		}
		
		@Override
		protected void onPostExecute(BillItem billItem){
			ProgressDialogUtil.dismiss();
			// Null covers a failed request, bad JSON, a code other than success, and a missing
			// required field. All of these show the same failure toast.
			if(null != billItem){
				Intent intent = new Intent(QueryBillActivity.this, QueryBillDetailsActivity.class);
				intent.putExtra("type", 0);
				// The whole BillItem is passed as an extra, so the details screen does not need to
				// query again.
				intent.putExtra("billitem", billItem);
				startActivityForResult(intent, 0);
			}else{
				Toast.makeText(QueryBillActivity.this, "查询帐单失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected BillItem doInBackground(String... params) {
			String urlString = WebPostAndroidWorker.weburl_querypage;
			String jsonResultString = WebPostAndroidWorker.doInBackground(urlString, params[0]);
			// A null response becomes an empty string. nextValue then throws on it, and the catch
			// below turns that into a null result.
			if(null == jsonResultString)jsonResultString = "";
			
			BillItem billItem = null;
			try {
				JSONTokener jsonParser = new JSONTokener(jsonResultString);
				// If the response is not a JSON object, the cast throws, and the catch returns
				// null.
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
				String codeString = jsonObject.getString("code");
				if (codeString.compareTo("success") == 0) {
					JSONObject jbillitem = jsonObject.getJSONObject("contents");
					PaymentItem paymentItem = new PaymentItem();
					paymentItem.setBillid(jbillitem.getString("billid"));
					paymentItem.setFoodlist(jbillitem.getString("foodlist"));
					paymentItem.setPaymoney((float) jbillitem.getDouble("paymoney"));
					paymentItem.setServicemoney((float) jbillitem.getDouble("servicemoney"));
					paymentItem.setClearmoney((float) jbillitem.getDouble("clearmoney"));
					paymentItem.setKouchumoney((float) jbillitem.getDouble("kouchumoney"));
					paymentItem.setRealpaymoney((float) jbillitem.getDouble("realpaymoney"));
					paymentItem.setPaydt(jbillitem.getString("paydt"));
					// zhekoulv and paytype are optional. If they are null or missing, the
					// PaymentItem keeps its defaults. Every other field here is required.
					if(!jbillitem.isNull("zhekoulv")){
						paymentItem.setZhekoulv(jbillitem.getInt("zhekoulv"));
					}
					if(!jbillitem.isNull("paytype")){
						paymentItem.setPaytype(jbillitem.getInt("paytype"));
					}
					
					// the bill is returned only when every field has been read
					billItem = new BillItem();
					billItem.setFoodcounts((float) jbillitem.getDouble("foodcounts"));
					billItem.setSeatname(jbillitem.getString("seatname"));
					billItem.setState(jbillitem.getInt("state"));
					billItem.setPaymentItem(paymentItem);
					if(!jbillitem.isNull("staffname")){
						billItem.setStaffname(jbillitem.getString("staffname"));
					}
					// paihao is required, so a bill without it is rejected after everything else
					// has been read.
					billItem.getPaymentItem().setPaihao(jbillitem.getString("paihao"));
				}
			} catch (Exception e) {
				billItem = null;
			}
			return billItem;
		}
	}
	
	private class QueryDayBillTask extends AsyncTask<String, Void, List<BillItem>>{

		@Override
		protected void onPreExecute(){
			ProgressDialogUtil.showProgressDialog(QueryBillActivity.this, "正在查询帐单...");
		}

		@Override
		protected void onPostExecute(List<BillItem> billItems){
			ProgressDialogUtil.dismiss();
			// Null means only that parsing failed. A code other than success gives an empty list,
			// which clears the view with no toast.
			if(null == billItems){
				Toast.makeText(QueryBillActivity.this, "查询帐单失败", Toast.LENGTH_SHORT).show();
				return;
			}
			
			query_billItems.clear();
			// Unchecking fires the listener, which runs showBillInList on the now empty list. The
			// call below then redraws with the new bills and the unpaid filter off.
			cb_showunpay.setChecked(false);
			for(int i=0;i<billItems.size();i++){
				BillItem billItem = billItems.get(i);
				query_billItems.add(billItem);
			}
			showBillInList();
		}

		@Override
		protected List<BillItem> doInBackground(String... params) {
			String urlString = WebPostAndroidWorker.weburl_querypage;
			String jsonResultString = WebPostAndroidWorker.doInBackground(urlString, params[0]);
			// A null response is treated like invalid JSON and leads to the null return in the
			// catch.
			if(null == jsonResultString)jsonResultString = "";
			List<BillItem> billItems = new ArrayList<BillItem>();
			try {
				JSONTokener jsonParser = new JSONTokener(jsonResultString);
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
				String codeString = jsonObject.getString("code");
				if (codeString.compareTo("success") == 0) {
					JSONArray jbillitems = jsonObject.getJSONArray("contents");
					// One bad element makes the whole day's result null, not a partial list.
					for(int i=0;i<jbillitems.length();i++){
						JSONObject jbillitem = jbillitems.getJSONObject(i);
						PaymentItem paymentItem = new PaymentItem();
						paymentItem.setBillid(jbillitem.getString("billid"));
						// This list request reads only id, amount and pay time. The other
						// PaymentItem fields keep their defaults, so the details screen is given
						// only the bill id.
						paymentItem.setPaymoney((float) jbillitem.getDouble("paymoney"));
						paymentItem.setPaydt(jbillitem.getString("paydt"));
						BillItem billItem = new BillItem();
						billItem.setFoodcounts((float) jbillitem.getDouble("foodcounts"));
						// seatname and state may be null here, unlike the single-bill query. A
						// missing state keeps BillItem's default, and the filter in showBillInList
						// then uses that default.
						if(!jbillitem.isNull("seatname")){
							billItem.setSeatname(jbillitem.getString("seatname"));
						}
						if(!jbillitem.isNull("state")){
							billItem.setState(jbillitem.getInt("state"));
						}
						billItem.setPaymentItem(paymentItem);
						billItems.add(billItem);
					}
				}
			} catch (Exception e) {
				return null;
			}
			return billItems;
		}
	}
}

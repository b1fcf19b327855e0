/*
 * Shows one bill's details as a summary text block plus a numbered list of its food items, and
 * offers printing and deletion from the options menu. The bill either arrives as a serialized
 * BillItem in the intent or, when the "type" extra is 1, is fetched by id from the server through
 * QueryOneBillTask, which parses the JSON reply into a BillItem. Both paths end in
 * ReadBillFoodList, which decodes the food list and calls LoadPrintList to fill the views.
 * hadbillItem is the shared state the menu actions check; on the fetch path it stays null until
 * the fetch succeeds. A successful delete through DelBillTask returns result code 1 to the caller
 * and closes the screen.
 */
package com.dalradex.report;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.PaymentItem;
import com.dalradex.structs.PrintItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillDetailsActivity extends SwyActivity
{
	/**
	 * Bill id used in the title, the fetch request, the delete prompt and the delete request; it
	 * is set on both intent paths.
	 */
	private String billidString = null;
	/**
	 * Null until loaded; LoadPrintList dereferences it without a check, so it must be set before
	 * that call.
	 */
	private BillItem hadbillItem = null;
	private ListView listView = null;
	private TextView tv_promitView = null;
	/**
	 * Replaced wholesale by ReadBillFoodList; the empty initial list means no rows until then.
	 */
	private List<PrintItem> printList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    // 全屏
		if(GlobalVar.is_landscape)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  //强制横屏
		}
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //强制竖屏
		setContentView(R.layout.querydetails);
		
		Intent intent = getIntent();
		// A missing extra reads as 0, so any value other than 1 takes the serialized path, which
		// requires a "billitem" extra.
		int type = intent.getIntExtra("type", 0);
		if(1 == type)
		{
			billidString = intent.getStringExtra("billid");
			setTitle("帐单:" + billidString);
		}
		else
		{
			hadbillItem = (BillItem) intent.getSerializableExtra("billitem");
			billidString = hadbillItem.getPaymentItem().getBillid();
			setTitle("帐单:" + hadbillItem.getPaymentItem().getBillid());
		}
		ActionBar actionBar = getActionBar();
		// 显示返回键
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		tv_promitView = (TextView) findViewById(R.id.tv_promitlist);
		listView = (ListView) findViewById(R.id.billlistview);
		
		// On the fetch path the views stay empty until QueryOneBillTask.onPostExecute fills them.
		if(1 == type)
		{
			QueryOneBillTask mTask = new QueryOneBillTask();
        	//code=query-bill-by-id&phone=XXX&billid=XXX
        	String postString = "code=query-bill-by-id&phone=" + GlobalVar.current_phone + "&billid=" + billidString;
        	mTask.execute(new String[] {postString});
		}
		else
		{
			ReadBillFoodList();
		}
	}
	
	public void LoadPrintList()
	{
		// State -1 draws the summary in red, -2 in yellow, -10 in magenta; any other state keeps
		// the layout's color.
		if(-1 == hadbillItem.getState())
			tv_promitView.setTextColor(Color.RED);
		else if(-2 == hadbillItem.getState())
			tv_promitView.setTextColor(Color.YELLOW);
		else if(-10 == hadbillItem.getState())
			tv_promitView.setTextColor(Color.MAGENTA);
		String payString = GlobalVar.getPayName(hadbillItem.getPaymentItem().getPaytype());
		String stateString = GlobalVar.getBillState(hadbillItem.getState());
		// The "0.00" pattern always prints two decimals, e.g. a food count of 3 shows as "3.00".
		String bodyString = "桌位：" + hadbillItem.getSeatname() + "；菜品数：" + (new DecimalFormat("0.00")).format(hadbillItem.getFoodcounts()) + " 份";
		// State -10 shows only the unpaid amount and submit time; -2 shows the closed amount and
		// close time; every other state shows service fee, discount rate, rounding, deduction,
		// payment, pay method and pay time.
		if(-10 == hadbillItem.getState())
		{
			bodyString += "\n未付款：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getPaymoney()) + " 元；提交时间：" + hadbillItem.getPaymentItem().getPaydt();
		}
		else
		{
			if(-2 == hadbillItem.getState())
			{
				bodyString += "\n关闭金额：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getPaymoney()) + " 元";
			}
			else
			{
				bodyString += "\n服务费：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getServicemoney()) + " 元；折扣率：" + String.valueOf(hadbillItem.getPaymentItem().getZhekoulv()) + " %"
						+ "\n抹零金额：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getClearmoney()) + " 元；优惠金额：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getKouchumoney());
				bodyString += "\n付款：" + (new DecimalFormat("0.00")).format(hadbillItem.getPaymentItem().getPaymoney()) + " 元；支付方式：" + payString;
			}
			if(-2 == hadbillItem.getState())
			{
				bodyString += "\n关闭时间：" + hadbillItem.getPaymentItem().getPaydt();
			}
			else
			{
				bodyString += "\n付款时间：" + hadbillItem.getPaymentItem().getPaydt();
			}
		}
		bodyString += "\n帐单状态：" + stateString;
		// Operator and plate number are appended only when non-empty, so blank values add no
		// trailing labels.
		if(hadbillItem.getStaffname().length() > 0)
		{
			bodyString += "；操作员：" + hadbillItem.getStaffname();
		}
		String paihaoString = hadbillItem.getPaymentItem().getPaihao();
		if(paihaoString.length() > 0)
			bodyString += "\n牌号：" + paihaoString;
		
		tv_promitView.setText(bodyString);
		
				
		// ListView
		List<Map<String, String>> mapList = new ArrayList<>();
		
		// Rows are numbered from 1, e.g. index 0 shows "1"; a size model is appended after "/",
		// and state -1 or 2 adds a returned or gifted marker.
		for(int i=0;i<printList.size();i++)
		{
			PrintItem printItemv = printList.get(i);
			Map<String, String> map = new HashMap<>();
			map.put("id", String.valueOf(i + 1));
			String nameString = printItemv.getName();
			if(printItemv.getSizemodels().length() > 0)
				nameString += "/" + printItemv.getSizemodels();
			if(-1 == printItemv.getState())
			{
				nameString += "(退)";
			}
			else if(2 == printItemv.getState())
			{
				nameString += "(赠)";
			}
			map.put("name", nameString);
			map.put("counts", (new DecimalFormat("0.00")).format(printItemv.getCounts()));
			map.put("price", (new DecimalFormat("0.00")).format(printItemv.getPrice()));
			mapList.add(map);
		}
				
		// The key array and the view-id array pair up by position, so their orders must stay
		// aligned.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, mapList,
				R.layout.querybill_grid_item,
				new String[] { "id", "name", "counts","price" },
				new int[] { R.id.tv_querybillitem_id, R.id.tv_querybillitem_name, R.id.tv_querybillitem_counts, R.id.tv_querybillitem_price});
		listView.setAdapter(simpleAdapter);
	}
	
	public void ReadBillFoodList()
	{
		// Decodes the foodlist string stored on the payment item, then renders everything in one
		// pass.
		printList = GlobalVar.DecodeFoodListFromPaymentBill(hadbillItem.getPaymentItem().getFoodlist());
		LoadPrintList();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.billdetail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.printbill_item:
			// Printing runs only on the main device, and there only once the bill and the jabber
			// server exist; otherwise nothing happens and no message is shown.
			if(GlobalVar._is_maindevice)
			{
				if(GlobalVar.jabberserver != null && this.hadbillItem != null)
				{
					GlobalVar.jabberserver.gotoBillPrintTask(this, this.hadbillItem, 3);
					Log.d("ServeOneJabber", "一个查询收银单打印机任务投入到队列");
					//后台打印任务
					AlertDialog normalDialog = new AlertDialog.Builder(this)
							.setMessage("帐单打印任务已提交!")
							.setPositiveButton(R.string.okay, null)
							.create();
					normalDialog.setCanceledOnTouchOutside(true);
					normalDialog.show();
				}		
			}
			else
			{
				Toast.makeText(this, "请在主机上打印!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tuidan_item:
			// Deletion is offered only for bills in state 0 or 10; any other state, or no loaded
			// bill, just shows a toast.
			if(hadbillItem != null && (hadbillItem.getState() == 0 || 10 == hadbillItem.getState()))
			{
				View tableOneView = getLayoutInflater().inflate(R.layout.delpayments, null);
				TextView promitTextView = (TextView) tableOneView.findViewById(R.id.tv_promit);
				promitTextView.setText("是否删除帐单：" + billidString);
				new AlertDialog.Builder(this).setTitle("请输入管理员登录密码").setView(tableOneView).setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String passwString = ((EditText) tableOneView.findViewById(R.id.et_loginpass)).getText().toString();
						// An empty password closes the dialog without sending anything.
						if(passwString.length() > 0)
						{
							// The bill's pay amount is sent with the request alongside its id.
							float moneyFloat = hadbillItem.getPaymentItem().getPaymoney();
							//开始删除帐单
							DelBillTask mTask = new DelBillTask();
							//code=delete-payments-byid&phone=XXX&password=XXX&billid=XXX&money=XX
							String postString = "code=delete-payments-byid&phone=" + GlobalVar.current_phone + "&password=" + GlobalVar.encodeUtf8(passwString) 
									+ "&billid=" + billidString
									+ "&money=" + moneyFloat;
							mTask.execute(new String[] { postString });
						}
					}
				}).setNegativeButton("取消", null).setCancelable(true).show();
			}
			else
				Toast.makeText(this, "无法退单!", Toast.LENGTH_SHORT).show();
			break;
		case android.R.id.home:
			// 返回
			finish();
			break;
		}// switch
		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Result code 1 with an empty intent signals the caller that the bill was removed.
	 */
	private void completedDelBill()
	{
        Intent intent = new Intent();
        setResult(1,intent);
        finish();
	}
	/**
	 * Posts the prepared string to the query page and hands back the server's raw reply text.
	 */
	private class DelBillTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(QueryBillDetailsActivity.this, "正在删除帐单...");
		}
		@Override
	    protected void onPostExecute(String result) 
		{
			ProgressDialogUtil.dismiss();
			// Only an exact "success" reply counts; anything else, including null, shows a failure
			// toast with the reply appended (null prints as "null").
			if(result != null && result.compareTo("success") == 0)
			{
				Toast.makeText(QueryBillDetailsActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
				completedDelBill();
			}
			else
			{
				Toast.makeText(QueryBillDetailsActivity.this, "删除失败?" + result, Toast.LENGTH_LONG).show();
			}//if
		}
	    
	    @Override
	    protected void onCancelled() 
	    {
	    	super.onCancelled();
	    }

		@Override
		protected String doInBackground(String... params)
		{
			String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, params[0]);
			return resultString;
		}
	}
	
	/**
	 * Fetches one bill by id in the background and renders it on the UI thread.
	 */
	private class QueryOneBillTask extends AsyncTask<String, Void, BillItem>
	{
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(QueryBillDetailsActivity.this, "正在查询帐单...");
		}
		@Override
	    protected void onPostExecute(BillItem result) 
		{
			// A null result covers every failure: no reply, a non-success code, or any parsing
			// exception.
			if(result != null)
			{
				hadbillItem = result;
				//读取帐单
				ReadBillFoodList();
			}
			else
			{
				Toast.makeText(QueryBillDetailsActivity.this, "查询帐单失败!", Toast.LENGTH_LONG).show();
			}
			// The progress dialog is dismissed only after the views have been filled or the error
			// toast shown.
			ProgressDialogUtil.dismiss();
		}
	    
	    @Override
	    protected void onCancelled() 
	    {
	    	super.onCancelled();
	    }

		@Override
		protected BillItem doInBackground(String... params)
		{
			BillItem resultBillItem = queryBillDetails(params[0]);
			return resultBillItem;
		}
		
		/**
		 * A null reply becomes an empty string, so the tokenizer throws and the catch returns null
		 * instead of crashing; a reply that is not a JSON object fails the cast the same way.
		 */
		private BillItem queryBillDetails(String postString)
		{
			 String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, postString);
		     //服务器返回信息
		     String jsonData = "";
		     if(resultString != null)
		     {
		    	 jsonData = resultString;
		     }
		     //解析出帐单内容
		     BillItem resultBillItem = null;
		     try 
		     {
		    	JSONTokener parser = new JSONTokener(jsonData);
		        JSONObject clientDataSet = (JSONObject) parser.nextValue();
		        String codeString = clientDataSet.getString("code");
		        if(codeString.compareTo("success") == 0)
		        {
		        	JSONObject jsonObject = clientDataSet.getJSONObject("contents");
		        	PaymentItem paymentItem = new PaymentItem();
		        	// These keys are required; if any is missing, getString or getDouble throws
		        	// and the whole result is null.
		        	paymentItem.setBillid(jsonObject.getString("billid"));
		        	paymentItem.setFoodlist(jsonObject.getString("foodlist"));;
		        	paymentItem.setPaymoney((float)jsonObject.getDouble("paymoney"));
		        	paymentItem.setServicemoney((float)jsonObject.getDouble("servicemoney"));
		        	paymentItem.setClearmoney((float)jsonObject.getDouble("clearmoney"));
		        	paymentItem.setKouchumoney((float)jsonObject.getDouble("kouchumoney"));
		        	paymentItem.setRealpaymoney((float)jsonObject.getDouble("realpaymoney"));
		        	paymentItem.setPaydt(jsonObject.getString("paydt"));
		        	// zhekoulv and paytype are optional; when null or absent, the PaymentItem
		        	// keeps its own defaults.
		        	if(!jsonObject.isNull("zhekoulv"))
		        		paymentItem.setZhekoulv(jsonObject.getInt("zhekoulv"));
		        	if(!jsonObject.isNull("paytype"))
		        		paymentItem.setPaytype(jsonObject.getInt("paytype"));
		        	resultBillItem = new BillItem();
		        	resultBillItem.setFoodcounts((float)jsonObject.getDouble("foodcounts"));
		        	resultBillItem.setSeatname(jsonObject.getString("seatname"));
		        	resultBillItem.setState(jsonObject.getInt("state"));
		        	resultBillItem.setPaymentItem(paymentItem);
		        	// staffname is optional, but paihao below is required.
		        	if(!jsonObject.isNull("staffname"))
		        	{
		        		resultBillItem.setStaffname(jsonObject.getString("staffname"));
		        	}
		        	resultBillItem.getPaymentItem().setPaihao(jsonObject.getString("paihao"));;
		        }
		        else if(codeString.compareTo("error") == 0)
		        {
		        	String sString = clientDataSet.getString("error-string");
		        	// The "no datas" case does nothing extra; the result stays null just as for
		        	// any other error.
		        	if(sString.compareTo("no datas") == 0)
		        	{
		        		//没有此单
		        	}
		        }
		     } 
			 catch (Exception e) 
			 {
			 }
		     return resultBillItem;
		   }
	}
}

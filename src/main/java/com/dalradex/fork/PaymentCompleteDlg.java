/*
 * Shows the outcome of a checkout and lets the cashier print the receipt. onCreate collects the
 * ordered items and flattens them and their set-menu components into slash-delimited strings. The
 * items come from the in-memory choose list when the seat id is -1000, and otherwise from the bill
 * XML passed in the intent. It then builds a form-encoded payment request for a background worker,
 * and mHandler switches the view to success or failure. Printing either queues a BillItem on the
 * jabber server (main device, after making sure a printer is configured) or posts a JSON receipt
 * through PrintBillTask, and both then finish with result 0x2010.
 */
package com.dalradex.fork;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.print.PrinterXyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FoodTaochan;
import com.dalradex.structs.PayStructs;
import com.dalradex.structs.PaymentItem;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentCompleteDlg extends SwyActivity {
	
	private TextView tv_printupdateView = null;
	private Button bt_completeButton = null;
	private Button bt_printbillButton = null;
	
	private LinearLayout layout_completeprint = null;
	private ProgressBar progressBar = null;
   
	/**
	 * Starts as the pay date plus "-0000" and is replaced with the bill id the server sends in
	 * message 104; a receipt printed before that reply carries the placeholder.
	 */
	private String _billidString = null;
	/**
	 * Pay time formatted once in onCreate; the same value goes into the payment request, the
	 * queued PaymentItem and the printer JSON, so all three agree.
	 */
	private String _paydtString = null;
	private String _parstring = null;
	
	private PayStructs _payStructs = null;
	/**
	 * Decoded bill lines, set only when the seat id is not -1000; getFoodChooseCounts reads it on
	 * that path, so the two must use the same seat id.
	 */
	private List<ChooseItem> downbilllist = null;
    /**
     * Built once in onCreate and reused by the request, the print queue item and the printer JSON.
     */
    private String foodlistString = "";
    private String taochanfoodlist = "";
    /**
     * Copied from GlobalVar.select_seatitem in onCreate; -1000 selects the choose-list path
     * everywhere in this class.
     */
    private int _selectSeatId = -1;
    private String _selectSeatName = "";
	
	@SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.paycomplete);
        // Together with onKeyDown this keeps the dialog open until one of its buttons is used.
        this.setFinishOnTouchOutside(false);
		
        Intent intent = getIntent();
        _payStructs = (PayStructs)intent.getSerializableExtra("payment");
        // GlobalVar.select_seatitem must already be set when this activity starts; its id picks
        // which item source is read below.
        _selectSeatId = GlobalVar.select_seatitem.getId();
        _selectSeatName = GlobalVar.select_seatitem.getName();
        String seatcodeidString = GlobalVar.select_seatitem.getCodeid();
        if(-1000 == _selectSeatId)
        {
        	foodlistString = getFoodListStringFromChooseList();
        	taochanfoodlist = combineTaochanFoods(GlobalVar.chooseItems);
        }else{
        	// The bill arrives as XML in the "foodlist" extra and is decoded to ChooseItems before
        	// being flattened.
        	downbilllist = GlobalVar.DecodeBillFromXml(intent.getStringExtra("foodlist"));
        	foodlistString = GlobalVar.getFoodListStringForBill(downbilllist);
        	taochanfoodlist = combineTaochanFoods(downbilllist);
        }
        
        TextView tv_zhanglingmoneyTextView = (TextView)findViewById(R.id.tv_zhanglingmoney);
        DecimalFormat df;
        df = new DecimalFormat("0.00");
        // The change is shown with two decimals, e.g. 12.5 becomes "12.50" followed by the
        // currency unit.
        String text = df.format(_payStructs.zhaolingmoney);
        text += " 元";
       
        tv_zhanglingmoneyTextView.setText(text);
        tv_printupdateView = (TextView)findViewById(R.id.tv_printupdate);
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        layout_completeprint = (LinearLayout)findViewById(R.id.layout_completeprint);
        
         //已完成
        bt_completeButton = (Button)findViewById(R.id.bt_completed);
        bt_completeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//如果按钮是取消则相当于返回键一样
				if(bt_completeButton.getText().toString().compareTo("取消")==0)
				{
					finish();
				}else{
			        Intent intent = new Intent();
					// Result 0x2010 marks the payment complete to the caller; the cancel branch
					// above finishes without setting a result.
					PaymentCompleteDlg.this.setResult(0x2010, intent);
					finish();
				}
			}
        	
        });
        
        // 打印小票
        bt_printbillButton = (Button)findViewById(R.id.bt_printbill);
        bt_printbillButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A main device prints through the jabber server's queue; any other device asks
				// the server to print.
				if(GlobalVar._is_maindevice)
				{
					int bxycount = GlobalVar.bprinterItems.size()+GlobalVar.yprinterItems.size();
					// With neither printer list populated, PrinterXyActivity opens first, and
					// onActivityResult queues the print only when request 820 returns 821.
					if(bxycount==0)
					{
						Intent tomainintent = new Intent();
						tomainintent.setClass(PaymentCompleteDlg.this,PrinterXyActivity.class);
						tomainintent.putExtra("addorupdate", true);
						startActivityForResult(tomainintent,820);
					}else{
						insertBillPrintWorkToWrokQunue();
					}
				}else{
			        try{
			            // The JSON receipt is built on the UI thread; only the network post runs
			            // in PrintBillTask.
			            String parString = getPrinterJsonString();		           
			            PrintBillTask task = new PrintBillTask();
						task.execute(parString);
			        }catch(Exception e)
			        {
			        	e.printStackTrace();
			        }
				}
			}
        });
        
        tv_printupdateView.setText("正在提交数据...");
            
        Date mydate=Calendar.getInstance(Locale.CHINA).getTime();
    	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
    	// The placeholder is the day as eight digits (yyyyMMdd) followed by "-0000".
    	_billidString = sDateFormat.format(mydate);
    	_billidString += "-0000";
    	   	
    	sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
    	_paydtString = sDateFormat.format(mydate);
        
        //开始同步找零处理的帐目到服务器
        _parstring = "code=payment&phone="+GlobalVar.current_phone+"&foodlist="+GlobalVar.encodeUtf8(foodlistString)+
        		"&foodcounts="+String.valueOf(this.getFoodChooseCounts())+
        		"&paymoney="+String.valueOf(_payStructs.paymoney)+"&servicemoney="+String.valueOf(_payStructs.servicemoney)+
        		"&clearmoney="+String.valueOf(_payStructs.clearmoney)+"&kouchumoney="+String.valueOf(_payStructs.kouchumoney)+
        		"&realpaymoney="+String.valueOf(_payStructs.realpaymoney)+
        		"&zhekoulv="+String.valueOf(_payStructs.zhekoulv)+
        		"&paytype="+String.valueOf(_payStructs.paytype)+
        		"&paydt="+_paydtString+
        		"&seatname="+GlobalVar.encodeUtf8(_selectSeatName)+
        		"&seatid="+String.valueOf(_selectSeatId)+
        		"&seatcodeid="+seatcodeidString+
        		"&cb=0&state=0"+
        		"&staffname="+GlobalVar.getUtf8StaffName()+
        		"&clientcode="+InstallationUtils.Id(this);
        
        // Free-text fields go through GlobalVar.encodeUtf8 so they fit the form-encoded string;
        // paihao is added only on the -1000 path when non-empty, and the set-menu list only when
        // some set item was merged.
        if(-1000 == _selectSeatId && _payStructs.paihao.length()>0)//如果为无牌号寄存状态
        	_parstring += "&paihao="+GlobalVar.encodeUtf8(_payStructs.paihao);
        if(taochanfoodlist.length()>0)
        	_parstring += "&taochanlist="+GlobalVar.encodeUtf8(taochanfoodlist);

        // Without a current phone no request is started here, so no result message arrives and the
        // submitting text stays.
        if(null != GlobalVar.current_phone)
        {
        	// The worker reports back through mHandler, whose cases 104, 105 and -1 decide which
        	// view is shown next.
        	WebPostAndroidWorker xworker = new WebPostAndroidWorker(mHandler, 6, _parstring);
        	xworker.start();
        }
    }
	
	/**
	 * Success state: hides the spinner and reveals the complete and print buttons.
	 */
	private void completedPayment()
	{
		progressBar.setVisibility(View.GONE);
		tv_printupdateView.setTextColor(Color.BLUE);
		tv_printupdateView.setText("结账完成!");
		layout_completeprint.setVisibility(View.VISIBLE);
		
	}
    /**
     * Bound to the looper of the thread creating the activity, so handleMessage can update views
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 104:
            {
            	// Later prints use the server's bill id instead of the placeholder.
            	_billidString =  msg.obj.toString();
            	completedPayment();
            	break;
            }
            case -1:
            case 105:
            {
            	// This turns the complete button into a cancel that finishes without 0x2010, and
            	// hides printing for a payment that failed. A -1 (no answer) carries its text in
            	// the Bundle's "content", a 105 the server's reply in obj.
            	bt_completeButton.setText("取消");
            	bt_printbillButton.setVisibility(View.GONE);
            	progressBar.setVisibility(View.GONE);
            	tv_printupdateView.setTextColor(Color.RED);
            	tv_printupdateView.setText("结账失败?-"+(-1 == msg.what ? msg.getData().getString("content") : msg.obj));
            	layout_completeprint.setVisibility(View.VISIBLE);
            	break;
            }
            }
        }
    }; 
    
    /**
     * Copies the totals, item string, seat and staff into a BillItem for the jabber server's print
     * queue, then closes with 0x2010. The dialog finishes even when GlobalVar.jabberserver is null
     * and nothing was queued.
     */
    private void insertBillPrintWorkToWrokQunue()
    {
    	BillItem bItem = new BillItem();
    	PaymentItem pitem = new PaymentItem();
    	pitem.setBillid(_billidString);
    	pitem.setFoodlist(foodlistString);
    	pitem.setPaymoney(_payStructs.paymoney);
    	pitem.setServicemoney(_payStructs.servicemoney);
    	pitem.setClearmoney(_payStructs.clearmoney);
    	pitem.setKouchumoney(_payStructs.kouchumoney);
    	pitem.setRealpaymoney(_payStructs.realpaymoney);
    	pitem.setPaydt(_paydtString);
    	pitem.setZhekoulv(_payStructs.zhekoulv);
    	pitem.setPaytype(_payStructs.paytype);
    	pitem.setPaihao(_payStructs.paihao);
    	bItem.setPaymentItem(pitem);
    	bItem.setFoodcounts(this.getFoodChooseCounts());
    	bItem.setSeatname(_selectSeatName);
    	bItem.setStaffname(GlobalVar.staff_name);    	
    	if(null != GlobalVar.jabberserver)
		{
    		GlobalVar.jabberserver.gotoBillPrintTask(this, bItem,0);
    		Log.d("ServeOneJabber", "一个Server收银单打印机任务投入到队列");
		}
    	
        Intent intent = new Intent();
		this.setResult(0x2010, intent);
		finish();
    }
    
    /**
     * Posts the receipt JSON as a print-bill request off the UI thread while a progress dialog is
     * shown.
     */
    private class PrintBillTask extends AsyncTask<String,Void,String> {
		
		@Override
		protected void onPreExecute(){
			ProgressDialogUtil.showProgressDialog(PaymentCompleteDlg.this,"正在提交打印...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			// Only the exact reply "success" closes the dialog; a null or any other reply shows a
			// toast and leaves it open, so printing can be tried again.
			if(result!=null && result.compareTo("success")==0)
			{
				gotoNextWork();
			}else{
				Toast.makeText(PaymentCompleteDlg.this, "打印请求失败?",Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected String doInBackground(String... params) {
			String yejiJsonString = params[0];
			// The whole JSON travels URL-encoded as the printstring field.
			String parString = "code=print-bill&phone="+GlobalVar.current_phone+"&printstring="+GlobalVar.encodeUtf8(yejiJsonString);
			return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage, parString, false);
		}
    }
    
    private void gotoNextWork()
    {
    	Intent intent = new Intent();
		PaymentCompleteDlg.this.setResult(0x2010, intent);
		finish();
    }
    
    /**
     * Serialises the receipt; p0 to p5 carry paymoney, servicemoney, clearmoney, kouchumoney,
     * realpaymoney and zhekoulv in that order. If building the JSON throws, an empty string is
     * returned and still posted.
     */
    public String getPrinterJsonString() {
    	String jsString = "";
    	try {
            JSONObject jsonObj = new JSONObject();  
  
            jsonObj.put("type", 0);       
            jsonObj.put("billid", _billidString);
            jsonObj.put("billstring", foodlistString);
            jsonObj.put("p0", _payStructs.paymoney);
            jsonObj.put("p1", _payStructs.servicemoney);
            jsonObj.put("p2", _payStructs.clearmoney);
            jsonObj.put("p3", _payStructs.kouchumoney);
            jsonObj.put("p4", _payStructs.realpaymoney);
            jsonObj.put("p5", _payStructs.zhekoulv);
            jsonObj.put("paytype", _payStructs.paytype);
            jsonObj.put("paydt", _paydtString);
            jsonObj.put("foodcounts", this.getFoodChooseCounts());
            jsonObj.put("seatname", _selectSeatName); 
            jsonObj.put("paihao", _payStructs.paihao);
            jsonObj.put("staffname", GlobalVar.staff_name);
            jsString = jsonObj.toString();
    	}catch(Exception e){
    		
    	}
    	
        return jsString;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both codes must match; any other outcome leaves the dialog open without printing.
    	if((requestCode == 820)
				&& (resultCode==821) )
		{
			insertBillPrintWorkToWrokQunue();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// The non-short-circuit OR evaluates all three comparisons; returning true consumes
		// settings, home and back.
		boolean endkeydown = (keyCode == KeyEvent.KEYCODE_SETTINGS) | (keyCode == KeyEvent.KEYCODE_HOME) |
    			   (keyCode == KeyEvent.KEYCODE_BACK);
    	if(endkeydown)
    		return true;  
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Flattens GlobalVar.chooseItems into six-field records joined by "//": name, count, price,
     * the constant 1, size model, and 1 or 0 for ftypeid 10000. An empty size model becomes a
     * single space so the field is never empty; an item A with no size that is not a set gives
     * A/<count>/<price>/1/ /0.
     */
    private String getFoodListStringFromChooseList()
    {
    	String bzString = "";
    	String foodlistString = "";
    	for(ChooseItem item : GlobalVar.chooseItems)
		{
			bzString = ((item.getSizemodels().length()>0)?(item.getSizemodels()):" ");
			int foodisTaochan = ((10000==item.getFoodItem().getFtypeid())?1:0);
			if(foodlistString.length()>0)
				foodlistString += "//";
			foodlistString += item.getFoodItem().getName()+"/"+item.getCounts()+"/"+item.getPrice()+"/"+
    				  "1"+"/"+bzString+"/"+foodisTaochan;
		}
    	return foodlistString;
    }
    
    /**
     * Total quantity for the request and receipts. The bill path skips lines with state -1 while
     * the choose-list path sums every item; bill lines of 2, 1.5 and a state -1 line of 3 give
     * 3.5.
     */
    private float getFoodChooseCounts() 
    {
    	float foodcounts = 0;
    	if(-1000 == _selectSeatId)
        {
        	for(ChooseItem item : GlobalVar.chooseItems)
    		{
    			foodcounts += item.getCounts();
    		}
        }else{
        	for(ChooseItem item : downbilllist)
        	{   
        		if(-1 == item.getState())
        			continue;
        		foodcounts += item.getCounts();
        	}
        	
        }
    	return foodcounts;
    }
    
	/**
	 * Merges the components of every set item (ftypeid 10000, state >= 0) by name, scaling each by
	 * that item's count. A set with X×1 ordered twice and another with X×3 ordered once give X
	 * with 5. Output is name/count pairs joined by "//", or an empty string when no set qualifies.
	 */
	private String combineTaochanFoods(List<ChooseItem> foodItems){
		
		List<FoodTaochan> mergetaochanlist = new ArrayList<FoodTaochan>();
		boolean exist = false;
		
		for(ChooseItem item : foodItems)
		{
			if((10000 == item.getFoodItem().getFtypeid()) && (item.getState()>=0))//套餐就参与统计
			{
				List<FoodTaochan> taoancan = GlobalVar.DecodeTaochanList(item.getFoodItem().getTaochanlist());
				for(int i=0;i<taoancan.size();i++)
				{
					FoodTaochan tmpTaochan = taoancan.get(i);
					// Scales the decoded object in place; that object is then either merged into
					// an earlier entry or added to the result list itself.
					tmpTaochan.setCount(tmpTaochan.getCount()*item.getCounts());
					exist = false;
					for(FoodTaochan mergetaochan : mergetaochanlist)
					{
						// Exact string comparison, so names differing only in case stay separate
						// entries.
						if(tmpTaochan.getName().compareTo(mergetaochan.getName())==0)
						{
							exist=true;
							mergetaochan.setCount(mergetaochan.getCount()+tmpTaochan.getCount());
							break;
						}
					}
					if(!exist)
					{
						mergetaochanlist.add(tmpTaochan);
					}
				}
			}
		}
		String taochanlist = "";
		for(FoodTaochan taochanfood :mergetaochanlist)
		{
			if(taochanlist.length()>0)
				taochanlist += "//";
			taochanlist += taochanfood.getName()+"/"+taochanfood.getCount();
		}
				
		return taochanlist;
	}
}

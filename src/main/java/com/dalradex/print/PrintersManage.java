/*
 * Runs a printer settings screen. Some buttons open the Bluetooth printer, cloud printer,
 * food-type printer and taochan screens, and three more pick or clear the bill, huacai and marker
 * printers. A pick or clear is posted to the server by one of three AsyncTask subclasses. Only
 * when the reply is exactly "success" does the task write the new type and id into the shared
 * GlobalVar.billhuacaiPItem and relabel its button. An id of -1 in that shared item means unset,
 * and it decides whether a choose button lists printers or offers to clear;
 * refreshBillAndhuaCaiPrinterInfo runs at the end of setup and on every restart to match stored
 * ids against the current printer list.
 */
package com.dalradex.print;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.manager.TaochanSetDlg;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.PrinterStruct;
import com.dalradex.utils.PrinterStruct.PrinterItem;

import java.util.List;

/**
 * The three choose buttons are held in fields because refreshBillAndhuaCaiPrinterInfo and the save
 * tasks rewrite their labels after onCreate has returned.
 */
public class PrintersManage extends SwyActivity{
	private Button bt_gotobluetoothprinter=null;
	private Button bt_gotcloudprinter =null;
	private Button bt_choosebillprinter=null;
	private Button bt_choosehuacaiprinter=null;
	private Button bt_choosemarkerprinter=null;// 标签打印机
	/**
	 * Gets a click listener only when GlobalVar.bluetooth_print_url is non-empty; otherwise it is
	 * hidden, and OEM builds hide it in either case.
	 */
	private Button bt_buybluetoothprinter=null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and orientation both follow GlobalVar.is_landscape, so both layouts must contain
		// every button id looked up below, since each lookup is used directly.
		if(GlobalVar.is_landscape){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.printermange_lan);

		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.printermange);
		}

		setTitle("打印机");
		ActionBar actionbar = getActionBar();
	    
		    // To enable the "Up" carat on the Home button, you need to mark it as clickable.
		int actionbaroptions=actionbar.getDisplayOptions();
		// With DISPLAY_HOME_AS_UP as the mask only that one bit can change, and XOR gives it the
		// inverse of its current value: a bar that starts without the bit gets it set, the Up
		// arrow appears, and its clicks reach onOptionsItemSelected.
		actionbar.setDisplayOptions(actionbaroptions ^ ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		
		bt_gotobluetoothprinter =(Button)findViewById(R.id.bt_gotobluetoothprinter);
		bt_gotobluetoothprinter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//蓝牙打印控制的权限 检查
				if( DevicePermissionUtil.checkHadBluetoothPermission(PrintersManage.this)){//有授权了
					Intent it = new Intent(PrintersManage.this,BillPrinterActivity.class);
					startActivity(it);

				}else{
					AlertDialog dlg = new AlertDialog.Builder(PrintersManage.this)
							.setTitle("蓝牙使用授权")
							.setMessage(getResources().getString(R.string.askbluetoothpermission))
							.setCancelable(false)
							.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Request code 125 must match the check in
									// onRequestPermissionsResult, which opens BillPrinterActivity
									// only when the first result is granted.
									ActivityCompat.requestPermissions(PrintersManage.this,
											new String[]{"android.permission.BLUETOOTH_CONNECT"}, 125);
								}

							})
							.setNegativeButton(R.string.unagree, null).create();
					// Together with setCancelable(false), the dialog closes only through its two
					// buttons; declining just dismisses it with no request made.
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();

				}
			}
		});

		bt_gotcloudprinter =(Button)findViewById(R.id.bt_gotocloudprinter);
		bt_gotcloudprinter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(PrintersManage.this,CloudPrintersActivity.class);
				startActivity(it);
			}
		});
		//-----------设定打印机-----------------
		bt_choosebillprinter=(Button)findViewById(R.id.bt_choosebillprinter);
		bt_choosebillprinter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new PrinterStruct is built on every click, so the list reflects printers added
				// or removed since the screen opened.
				PrinterStruct ps = new PrinterStruct(false);//disable markerprinter
				final List<PrinterStruct.PrinterItem> printerItems = ps.getPrinterItems();		
				// -1 marks no bill printer set, so the click offers the list; any other id makes
				// the click offer to clear instead, so switching printers takes two steps: clear,
				// then choose.
				if(-1 == GlobalVar.billhuacaiPItem.getPrinterid())//尚未设置
				{							
					// Names are copied in list order, so the dialog's which index maps straight
					// back to printerItems; an empty list yields a dialog with a title and no
					// rows.
					String[] dlgitems=new String[printerItems.size()];
					for(int i=0;i<printerItems.size();i++){
						PrinterStruct.PrinterItem pitem = printerItems.get(i);
						dlgitems[i]=pitem.name;
					}									
					AlertDialog chooseprinterdlg = new AlertDialog.Builder(PrintersManage.this)
					.setTitle("选择某一台打印机为帐单打印机")
					.setItems(dlgitems,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrinterItem pi=printerItems.get(which);
							// The shared item is not changed here; the task updates it and the
							// label only after the server confirms.
							new SaveTicketPrinterToServerTask(pi).execute();
						}
					}).create();
					chooseprinterdlg.show();
				}//
				else{//选什么都无所谓，就是清除以前的设定，恢复为“未选择”
					new AlertDialog.Builder(PrintersManage.this)
					.setTitle("清除帐单打印机")
					.setMessage("清除后可以再次选择其它打印机")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A null item makes the task post printertype=0 and printerid=-1, the
							// unset values.
							new SaveTicketPrinterToServerTask(null).execute();						
						}
					})
					.setNegativeButton("取消", null)
					.setCancelable(true)
					.show();
				}

			}
		});

		//-----------选择划单的打印机-----------------
		bt_choosehuacaiprinter=(Button)findViewById(R.id.bt_choosehuacaiprinter);
		bt_choosehuacaiprinter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same flow as the bill printer button, but keyed on getHuacaipid and saved
				// through SaveHuacaiPrinterToServerTask.
				PrinterStruct ps = new PrinterStruct(false);
				final List<PrinterStruct.PrinterItem> printerItems= ps.getPrinterItems();		
				if(-1 ==GlobalVar.billhuacaiPItem.getHuacaipid())//尚未设置
				{							
					String[] dlgitems=new String[printerItems.size()];
					for(int i=0;i<printerItems.size();i++){
						PrinterStruct.PrinterItem pitem = printerItems.get(i);
						dlgitems[i]=pitem.name;
					}									
					AlertDialog choosehuacaiprinterdlg = new AlertDialog.Builder(PrintersManage.this)
					.setTitle("选择某一台打印机为划菜打印机")
					.setItems(dlgitems,new DialogInterface.OnClickListener(){
						@SuppressLint("SetTextI18n")
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							PrinterItem pi = printerItems.get(which);
							new SaveHuacaiPrinterToServerTask(pi).execute();								
						}	
					}).create();
					choosehuacaiprinterdlg.show();
				}
				else{//选什么都无所谓，就是清除以前的设定，恢复为“未选择”
					new AlertDialog.Builder(PrintersManage.this)
					.setTitle("清除划菜打印机")
					.setMessage("清除后可以再次选择其它打印机")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SaveHuacaiPrinterToServerTask(null).execute();						
						}
					})
					.setNegativeButton("取消", null)
					.setCancelable(true)
					.show();
				}
			}
		});

		//-----------选择标签打印机-----------------
		bt_choosemarkerprinter=(Button)findViewById(R.id.bt_choosemarkerprinter);
		bt_choosemarkerprinter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Built with true, unlike the bill and huacai lists built with false, so the
				// offered set can differ from theirs; the flow otherwise matches, keyed on
				// getMarkerpid.
				PrinterStruct ps = new PrinterStruct(true);//只含蓝牙打印机
				final List<PrinterStruct.PrinterItem> printerItems= ps.getPrinterItems();		
				if(-1 ==GlobalVar.billhuacaiPItem.getMarkerpid())//尚未设置
				{							
					String[] dlgitems=new String[printerItems.size()];
					for(int i=0;i<printerItems.size();i++){
						PrinterStruct.PrinterItem pitem = printerItems.get(i);
						dlgitems[i]=pitem.name;
					}									
					AlertDialog choosemarkerprinterdlg = new AlertDialog.Builder(PrintersManage.this)
					.setTitle("选择一台蓝牙标签打印机用于标签的打印")
					.setItems(dlgitems,new DialogInterface.OnClickListener(){
						@SuppressLint("SetTextI18n") 
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							PrinterItem pi = printerItems.get(which);
							new SaveMarkerPrinterToServerTask(pi).execute();								
						}	
					}).create();
					choosemarkerprinterdlg.show();
				}
				else{//选什么都无所谓，就是清除以前的设定，恢复为“未选择”
					new AlertDialog.Builder(PrintersManage.this)
					.setTitle("清除标签打印机")
					.setMessage("清除后可以再次选择其它打印机")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SaveMarkerPrinterToServerTask(null).execute();						
						}
					})
					.setNegativeButton("取消", null)
					.setCancelable(true)
					.show();
				}				 
			}
		});


		// Must come after the three choose buttons are found, since it sets their text.
		refreshBillAndhuaCaiPrinterInfo();

		bt_buybluetoothprinter= (Button)findViewById(R.id.bt_buyprintersomething);
		// An empty URL leaves the button without a listener and hides it.
		if(GlobalVar.bluetooth_print_url.length() > 0){//有地址
			bt_buybluetoothprinter.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();       
					// An implicit ACTION_VIEW intent, so whichever installed app handles that URI
					// opens it.
					intent.setAction("android.intent.action.VIEW");    
					Uri content_url = Uri.parse(GlobalVar.bluetooth_print_url);   
					intent.setData(content_url);  
					startActivity(intent); 	

				}
			});
		}else //否则。隐藏之。
			bt_buybluetoothprinter.setVisibility(View.GONE);
		//菜类打印机设定-----------------------------------------------------------------
		Button bt_setprinterforfoodtype = (Button)findViewById(R.id.bt_setprinterforfoodtype);
		bt_setprinterforfoodtype.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(PrintersManage.this,FTypePrinterSetActivity.class);
				startActivity(it);
			}	    	 
		});

		//-套餐打印机的独立设定------------------------------------------------------
		Button bt_setprinterfortaochan = (Button)findViewById(R.id.bt_setprinterfortaochan);
		bt_setprinterfortaochan.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(PrintersManage.this,TaochanSetDlg.class);
				startActivity(it);
			}	    	 
		});

		// OEM不让显示购买蓝牙打印机
		if(GlobalVar.isOEM()){
			// Runs after the URL check, so OEM builds hide the button even when a URL is set.
			bt_buybluetoothprinter.setVisibility(View.GONE);
		}

	}
	
	/**
	 *	 刷新帐单打印机，划菜打印机的设定    
	 **/
	private void refreshBillAndhuaCaiPrinterInfo(){	
		// One list built with false serves all three lookups below, the marker printer included.
		PrinterStruct ps = new PrinterStruct(false);
		int pid=GlobalVar.billhuacaiPItem.getPrinterid();		
		// An unset id leaves the label as it is; a set id is looked up by its string form together
		// with the stored type.
		if(-1 != pid){//修改帐单打印机按钮显示文字			
			PrinterItem pitem= ps.getPrinterItemByPrinterId(String.valueOf(pid), GlobalVar.billhuacaiPItem.getPrinttype());		
			if(pitem!=null){
				bt_choosebillprinter.setText("帐单打印机："+pitem.name);
			}else{
				// The stored printer is gone from the list, so the label resets now. The shared
				// item keeps the old id until the clearing task gets "success", so after a failed
				// save the next refresh finds the stale id and sends the clear again.
				bt_choosebillprinter.setText("选择帐单打印机");
				new SaveTicketPrinterToServerTask(null).execute();//清除印机
			}
		}

		//划菜打印机
		pid= GlobalVar.billhuacaiPItem.getHuacaipid();
		if(-1 != pid){
			PrinterItem pitem = ps.getPrinterItemByPrinterId(String.valueOf(pid), GlobalVar.billhuacaiPItem.getHuacaiptype());
			if(pitem!=null){
				bt_choosehuacaiprinter.setText("划菜打印机："+pitem.name);
			}else{
				bt_choosehuacaiprinter.setText("选择划菜打印机");
				new SaveHuacaiPrinterToServerTask(null).execute();
			}
		}

		// 标签打印机
		pid= GlobalVar.billhuacaiPItem.getMarkerpid();
		if(-1 != pid){
			PrinterItem pitem = ps.getPrinterItemByPrinterId(String.valueOf(pid), GlobalVar.billhuacaiPItem.getMarkerptype());
			if(pitem!=null){
				bt_choosemarkerprinter.setText("标签打印机："+pitem.name);
			}else{
				bt_choosemarkerprinter.setText("选择标签打印机");
				new SaveMarkerPrinterToServerTask(null).execute();
			}
		}
	}
	
    @Override
   	protected void onRestart() {    	    		
    	   super.onRestart();
    	   // Re-run on return from the screens opened here, where printers may have been added or
    	   // removed, so labels and stored ids stay in step with the list.
    	   refreshBillAndhuaCaiPrinterInfo();
   	}
	
	//回调处理上级标题栏返回操作 
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
       // The Up arrow enabled in onCreate arrives as android.R.id.home and finishes the activity;
       // super still runs for every item.
       if(item.getItemId()== android.R.id.home){		    	
	        this.finish();
      }         
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 125 is the code passed to requestPermissions in the Bluetooth button's dialog; an empty
		// grantResults counts as not granted.
		if(125==requestCode){//蓝牙连接授权的回调
			if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
				Intent it = new Intent(PrintersManage.this,BillPrinterActivity.class);
				startActivity(it);
			}else{
				Toast.makeText(PrintersManage.this,
						"未授权?",Toast.LENGTH_LONG).show();
			}
		}
		// Called for every request code, 125 included.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	//保存帐单打印机的设定值到服务器，异步任务
	private class SaveTicketPrinterToServerTask  extends AsyncTask<String, Void, String>{
		/**
		 * The printer to save, or null to clear the setting; set only in the constructor and read
		 * by both the background and UI steps.
		 */
		private PrinterItem pItem=null;
		public SaveTicketPrinterToServerTask(PrinterItem pIt) {
			pItem = pIt;			 
		}
		@Override
		protected void onPostExecute(String retdata) {
			// Only an exact "success" reply commits; null or any other text shows a toast and
			// leaves both the label and GlobalVar.billhuacaiPItem unchanged.
			if(retdata!=null && retdata.compareTo("success")==0){
				if(pItem!=null){
					bt_choosebillprinter.setText("帐单打印机："+pItem.name);
					GlobalVar.billhuacaiPItem.setPrinttype(pItem.type);
					GlobalVar.billhuacaiPItem.setPrinterid(pItem.id);
				}else{
					bt_choosebillprinter.setText("选择帐单打印机");
					// Type 0 and id -1 are the same unset values the background step posts for a
					// null item, so local and server state agree.
					GlobalVar.billhuacaiPItem.setPrinttype(0);
					GlobalVar.billhuacaiPItem.setPrinterid(-1);
				}			
			}else{
				Toast.makeText(PrintersManage.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			} 
		}
		@Override
		protected String doInBackground(String... arg0) {
			String url = WebPostAndroidWorker.weburl_innpage;			
			// Form body for the clear case; for an item of type 2 and id 7 the next branch instead
			// sends ...&printertype=2&printerid=7.
			String data="code=put-bill-printer&phone="+GlobalVar.current_phone+"&printertype=0&printerid=-1";
			if(pItem!=null){
				data="code=put-bill-printer&phone="+GlobalVar.current_phone+"&printertype="+pItem.type+"&printerid="+pItem.id;				
			}
			// Runs off the UI thread; the returned string becomes onPostExecute's argument.
			return WebPostAndroidWorker.doInBackground(url, data);
		}
	};

	//保存划菜打印机 的设定值到服务器，异步任务
	private class SaveHuacaiPrinterToServerTask extends AsyncTask<String, Void, String>{
		/**
		 * Same role as the bill task's item: the huacai printer to save, or null to clear.
		 */
		private PrinterItem pItem=null;
		public SaveHuacaiPrinterToServerTask(PrinterItem pIt) {
			pItem = pIt;			 
		}
		@SuppressLint("SetTextI18n") 
		@Override
		protected void onPostExecute(String retdata) {
			// Commits on an exact "success" only, as in the bill task, writing huacaiptype and
			// huacaipid.
			if(retdata!=null && retdata.compareTo("success")==0){
				if(pItem!=null){
					bt_choosehuacaiprinter.setText("划菜打印机："+pItem.name);
					GlobalVar.billhuacaiPItem.setHuacaiptype(pItem.type);
					GlobalVar.billhuacaiPItem.setHuacaipid(pItem.id);
				}else{
					bt_choosehuacaiprinter.setText("选择划菜打印机");
					GlobalVar.billhuacaiPItem.setHuacaiptype(0);
					GlobalVar.billhuacaiPItem.setHuacaipid(-1);
				}			
			}else{
				Toast.makeText(PrintersManage.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			} 
		}
		@Override
		protected String doInBackground(String... arg0) {
			String url = WebPostAndroidWorker.weburl_innpage;			
			// Same body shape as the bill task under code put-huacai-printer with huacaiptype and
			// huacaipid fields; a null item sends 0 and -1.
			String data="code=put-huacai-printer&phone="+GlobalVar.current_phone+"&huacaiptype=0&huacaipid=-1";
			if(pItem!=null){
				data="code=put-huacai-printer&phone="+GlobalVar.current_phone+"&huacaiptype="+pItem.type+"&huacaipid="+pItem.id;				
			}
			return WebPostAndroidWorker.doInBackground(url, data);
		}
	}

	// 保存标签打印机 的设定值到服务器，异步任务
	private class SaveMarkerPrinterToServerTask extends AsyncTask<String, Void, String>{
		/**
		 * The marker printer to save, or null to clear.
		 */
		private PrinterItem pItem=null;
		public SaveMarkerPrinterToServerTask(PrinterItem pIt) {
			pItem = pIt;			 
		}
		@SuppressLint("SetTextI18n") 
		@Override
		protected void onPostExecute(String retdata) {
			// Commits on an exact "success" only, writing markerptype and markerpid; any other
			// reply toasts and changes nothing.
			if(retdata!=null && retdata.compareTo("success")==0){
				if(pItem!=null){
					bt_choosemarkerprinter.setText("标签打印机："+pItem.name);
					GlobalVar.billhuacaiPItem.setMarkerptype(pItem.type);
					GlobalVar.billhuacaiPItem.setMarkerpid(pItem.id);
				}else{
					bt_choosemarkerprinter.setText("选择标签打印机");
					GlobalVar.billhuacaiPItem.setMarkerptype(0);
					GlobalVar.billhuacaiPItem.setMarkerpid(-1);
				}			
			}else{
				Toast.makeText(PrintersManage.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			} 
		}
		@Override
		protected String doInBackground(String... arg0) {
			String url = WebPostAndroidWorker.weburl_innpage;			
			// Code put-marker-printer with markerptype and markerpid fields; a null item sends the
			// unset pair 0 and -1.
			String data="code=put-marker-printer&phone="+GlobalVar.current_phone+"&markerptype=0&markerpid=-1";
			if(pItem!=null){
				data="code=put-marker-printer&phone="+GlobalVar.current_phone+"&markerptype="+pItem.type+"&markerpid="+pItem.id;				
			}
			return WebPostAndroidWorker.doInBackground(url, data);
		}
	}

  
} //end of class printermange

/*
 * Shows a dialog-style screen for the taochan setting: a checkbox for its state and two spinners
 * that choose a printer and a chuancaip printer from PrinterStruct's list, all filled from
 * GlobalVar.taochanPItem. On okay, the choices become type/id pairs that an AsyncTask posts to the
 * server. Only a "success" reply updates taochanPItem, rebuilds the FtypeItem with id 10000 in
 * GlobalVar.ftypeItems and closes with result code 3. Any other reply shows a toast and leaves the
 * global state as it was.
 */
package com.dalradex.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.PrinterStruct;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.List;

public class TaochanSetDlg extends SwyActivity {
	
	private CheckBox cbBox=null;
	private Spinner spinner=null;
	private Spinner sp_chuancaip=null;
	private PrinterStruct printerStruct = new PrinterStruct(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taochanset);
		setFinishOnTouchOutside(false);
		
		//set size
		LinearLayout llUnit = (LinearLayout)findViewById(R.id.ll_mainkftypedlg);
		int nWidth = (int) getResources().getDimension(R.dimen.popupdialog_width);
		// The width is capped at three quarters of the screen. For example, a 1080-pixel screen
		// gives a cap of 810, so an 900-pixel dimension is shrunk to 810 and a 700-pixel one is
		// kept.
		int nMaxWidth = Math.round(((float)GlobalVar.screen_width)*0.75F);
		if(nWidth>nMaxWidth)
		{
		   ViewGroup.LayoutParams lp = llUnit.getLayoutParams();
		   lp.width = nMaxWidth;
		   llUnit.setLayoutParams(lp);
		}
		//end set size
		
		cbBox = (CheckBox)findViewById(R.id.cb_opentaochan);
		spinner = (Spinner)findViewById(R.id.sp_printers);
		sp_chuancaip = (Spinner)findViewById(R.id.sp_chuancaips);
		
		// Non-administrators see the state but cannot toggle it; the two spinners stay enabled.
		if(GlobalVar._is_administrator==false)
		  cbBox.setEnabled(false);
		
		// Both spinners share one adapter built in the same order as getPrinterItems(), so a
		// spinner position indexes straight back into that list in onClick.
		String strArray[] = new String[printerStruct.getPrinterItems().size()];
		for(int i=0;i<printerStruct.getPrinterItems().size();i++)
		{
			strArray[i] = printerStruct.getPrinterItems().get(i).name;
		}
		ArrayAdapter<String> tmpAdapter = new ArrayAdapter<String>(this,//context
                android.R.layout.simple_spinner_dropdown_item,//dropdown item layout
                strArray);  
		
		spinner.setAdapter(tmpAdapter);
		sp_chuancaip.setAdapter(tmpAdapter);
		
		showTaochanSetDatas();
		
		Button bt_okay = (Button)findViewById(R.id.bt_auftype_okay);
		bt_okay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				int taochan_state = 0;
				if(cbBox.isChecked()) taochan_state = 1;
				int printertype = 0;
				// These defaults are sent when the list is empty or position 0 is selected.
				String printerid = "-1";
				int chuancaiptype = 0;
				String chuancaipid = "-1";
				
				List<PrinterStruct.PrinterItem> printerItems = printerStruct.getPrinterItems();
				if(printerItems.size()>0)
				{
				   int posSelected = spinner.getSelectedItemPosition();
				   // Position 0 counts as no selection. Choosing position 2, for example, sends
				   // printerItems.get(2).type and its id as a string.
				   if(posSelected>0)
				   {
					   printertype = printerItems.get(posSelected).type;
					   printerid = String.valueOf(printerItems.get(posSelected).id);
				   }
				}
				if(printerItems.size()>0)
				{
				   int posSelected = sp_chuancaip.getSelectedItemPosition();
				   if(posSelected>0)
				   {
					   chuancaiptype = printerItems.get(posSelected).type;
					   chuancaipid = String.valueOf(printerItems.get(posSelected).id);
				   }
				}
				
				// The values are copied into the task now, so the request uses the choices made at
				// click time.
				new UpdateTaochanSetTask(taochan_state,printertype,printerid,chuancaiptype,chuancaipid).execute();
			}});
		
		Button bt_cancel = (Button)findViewById(R.id.bt_auftype_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
	}

	private void showTaochanSetDatas() {
		// Only state 1 checks the box; any other value clears it.
		if(GlobalVar.taochanPItem.getState()==1)
			cbBox.setChecked(true);
		else
			cbBox.setChecked(false);
		
		int selectedItemID = 0;
		int printtype = GlobalVar.taochanPItem.getPrinttype();
		String printerid_str = GlobalVar.taochanPItem.getPrinterid();
		// Only print types 1, 2 and 4 look up a saved printer; any other type leaves the spinner
		// at position 0. The lookup result is used directly as a spinner position.
		if(printtype == 1 || printtype ==2 || printtype == 4)//锁定一台打印机
		{
		    selectedItemID = printerStruct.getPrinterItemIdByPrinterId(printerid_str, printtype);
		}
		spinner.setSelection(selectedItemID);
		
		// Reset so that the first spinner's result is not reused when the chuancaip type is not 1,
		// 2 or 4.
		selectedItemID = 0;
		printtype = GlobalVar.taochanPItem.getChuancaiptype();
		printerid_str = GlobalVar.taochanPItem.getChuancaipid();
		if(printtype == 1 || printtype ==2 || printtype == 4)//锁定一台打印机
		{
		    selectedItemID = printerStruct.getPrinterItemIdByPrinterId(printerid_str, printtype);
		}
		sp_chuancaip.setSelection(selectedItemID);
	}
	
	/**
	 * Works from its constructor fields; the params passed to execute are not read.
	 */
	private class UpdateTaochanSetTask extends AsyncTask<String, Void, String> {
		int taochanstate=0;
		int printertype=0;
		String printerid=null;
		int chuancaiptype=0;
		String chuancaipid=null;
		
		public UpdateTaochanSetTask(int taochan_state,int printertype,String printerid,
				int chuancaip_type,String chuancaip_id) {
			this.taochanstate = taochan_state;
			this.printertype = printertype;
			this.printerid = printerid;
			this.chuancaiptype = chuancaip_type;
			this.chuancaipid = chuancaip_id;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(TaochanSetDlg.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before the result is checked, so it closes on
			// failure too.
			ProgressDialogUtil.dismiss();
			// Only an exact "success" counts. A null or any other reply keeps the dialog open for
			// another try.
			if(result != null && result.compareTo("success")==0)
			{
				//前台数据刷新
				GlobalVar.taochanPItem.setState(taochanstate);
				GlobalVar.taochanPItem.setPrinttype(printertype);
				GlobalVar.taochanPItem.setPrinterid(printerid);
				GlobalVar.taochanPItem.setChuancaiptype(chuancaiptype);
				GlobalVar.taochanPItem.setChuancaipid(chuancaipid);
				FtypeItem tcFtypeItem = getTaochanFtypeItem();
				// Only the first entry with id 10000 is removed. This stops repeated saves from
				// adding a second entry while at most one exists.
				if(tcFtypeItem!=null) 
				    GlobalVar.ftypeItems.remove(tcFtypeItem);
				// With state 0 the entry is only removed and not re-added.
				if(1==taochanstate)//重新创建一个套餐菜品类别
				{
					FtypeItem tmpItem = new FtypeItem();
					// Id 10000 is the key getTaochanFtypeItem searches for on the next save.
					tmpItem.setId(10000);
			        tmpItem.setName("套餐");
			        tmpItem.setPrinttype(GlobalVar.taochanPItem.getPrinttype());
			        tmpItem.setPrinterid(GlobalVar.taochanPItem.getPrinterid());
			        tmpItem.setInfo("");
			        tmpItem.setRecommend(10000);
			        tmpItem.setChuancaipid(GlobalVar.taochanPItem.getChuancaipid());
			        tmpItem.setChuancaiptype(GlobalVar.taochanPItem.getChuancaiptype());
			        GlobalVar.ftypeItems.add(tmpItem);
				}
				finishThisActivity();
			}
			else
			{
				Toast.makeText(TaochanSetDlg.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String url = WebPostAndroidWorker.weburl_innpage;
			// The body is key=value pairs joined by '&'. It carries the phone from GlobalVar and
			// the five captured values. The worker's return string goes to onPostExecute.
			String request = "code=put-taochan-setting&phone="+GlobalVar.current_phone+"&taochanstate="+String.valueOf(taochanstate);
			request += "&printertype="+String.valueOf(printertype)+"&printerid="+printerid;
			request += "&chuancaiptype="+String.valueOf(chuancaiptype)+"&chuancaipid="+chuancaipid;
			return WebPostAndroidWorker.doInBackground(url, request);
		}
	}
	
	//finish activity return to parent activity
		private void finishThisActivity()
		{
			Intent resultIntent = new Intent();
			// The caller receives result code 3 only after a successful save; cancel calls finish
			// without setting a result.
			setResult(3, resultIntent);
			this.finish();
		}
		
		private FtypeItem getTaochanFtypeItem() {
			// Linear scan that returns the first item with id 10000, or null when none exists.
			for(FtypeItem tmp:GlobalVar.ftypeItems)
			{
				if(tmp.getId()==10000)
					return tmp;
			}
			return null;
		}

}

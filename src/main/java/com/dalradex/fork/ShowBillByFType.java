/*
 * Shows the current bill of the selected seat, grouped by food type. onCreate starts SyncBillTask,
 * which fetches the bill and the seat's opening time in the background with two form posts. Back
 * on the UI thread it shows the time. When the bill reply is non-empty, it decodes the reply into
 * downbilllist through GlobalVar.DecodeBillFromXml and rebuilds the list. LoadDownbilllist walks
 * GlobalVar.ftypeItems in order and scans the whole bill for each type, adding one row per
 * matching item through addItemToTablelayout and summing the totals shown at the bottom.
 */
package com.dalradex.fork;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FtypeItem;

import java.util.ArrayList;
import java.util.List;

public class ShowBillByFType extends SwyActivity {

	private LinearLayout main_listLayout = null;
	private LayoutInflater factory = null;
	private TextView tv_promitView = null;
	private TextView tv_opentimeView = null;
	
	/**
	 * Decoded bill items; replaced on each ReadBillFromXml and empty until the first reply
	 * arrives.
	 */
	private List<ChooseItem> downbilllist = new ArrayList<ChooseItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.showbill_ftypes);

		setTitle(R.string.showbill_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("[" + GlobalVar.select_seatitem.getName() + "]帐单 - " + "分类显示");

		factory = LayoutInflater.from(this);
		main_listLayout = (LinearLayout) findViewById(R.id.choose_list_layout);
		tv_promitView = (TextView)findViewById(R.id.tv_promitlist);
		tv_opentimeView = (TextView)findViewById(R.id.tv_opentime);
		new SyncBillTask().execute();
	}
	
	public void LoadDownbilllist()
	{	
		// Clears earlier rows so a reload does not stack a second copy of the bill.
		main_listLayout.removeAllViews();
		
		int rownum = 0, curftypeid = 0;
		// running number across all food types
		int order = 0;
		LinearLayout table_Layout = null;
		View FTypeGridItem = null;
		float totalprice = 0, totalcounts = 0;
		
		for(FtypeItem ftypeItem : GlobalVar.ftypeItems){
			curftypeid = ftypeItem.getId();
			rownum = 0;
			
			// Index of the item in downbilllist, counted for every item whether or not it matches,
			// so it stays the same whatever type is being shown; it becomes the row's view id.
			int foodposition = 0;
			for(ChooseItem chooseitem : downbilllist){				
				if(curftypeid == chooseitem.getFoodItem().getFtypeid())
				{
					// The group header view is made on the first match only, so a type with no
					// items adds nothing.
					if(rownum == 0){
						FTypeGridItem = factory.inflate(R.layout.choosed_list_item, null);
						((TextView)FTypeGridItem.findViewById(R.id.tv_choosename)).setText(ftypeItem.getName());
						table_Layout = (LinearLayout)FTypeGridItem.findViewById(R.id.tb_choosetable);
					}
					
					addItemToTablelayout(table_Layout, order++, foodposition, chooseitem);
					rownum++;
					
					// Only state 1 adds to the price, and state -1 is left out of the count.
					// Example: a state 2 item of 2 at 10 adds 2 to the count and 0 to the price; a
					// state 1 item of 1 at 8 adds 1 and 8.
					if(chooseitem.getState() == 1)
						totalprice += (chooseitem.getCounts()*chooseitem.getPrice());
					if(chooseitem.getState() != -1)
						totalcounts += (chooseitem.getCounts());
				}
				
				foodposition++;
			}					
			
			// Items whose type id matches no entry in GlobalVar.ftypeItems are never shown and are
			// not in the totals.
			if(rownum > 0){
				
				main_listLayout.addView(FTypeGridItem);
			}
		}
		
		tv_promitView.setTextColor(Color.GREEN);
		tv_promitView.setText("共计：" + GlobalVar.getSmartF(totalcounts) 
			+ " 份；" + GlobalVar.getSmartF(totalprice) + " 元");
		
	}
	
	public void addItemToTablelayout(LinearLayout layout, int order, int foodposition, ChooseItem ci)
	{
		View grid_item = factory.inflate(R.layout.choosebill_grid_item, null);
		grid_item.setBackground(this.getResources().getDrawable(R.drawable.tablerowselector2));
		
		TextView tv_number = (TextView)grid_item.findViewById(R.id.tv_showbillitem_id);
		TextView  tv_name = (TextView)grid_item.findViewById(R.id.tv_showbillitem_name);
		TextView  tv_counts = (TextView)grid_item.findViewById(R.id.tv_showbillitem_counts);
		grid_item.setClickable(true);
		// View ids are set to the list index for the row and both count buttons, which stay hidden
		// in this read-only view.
		grid_item.setId(foodposition);
		
		// State -1 rows are blue and state 2 rows magenta, each with its own suffix on the price
		// text; other states keep the layout colours.
		if(ci.getState() == -1){
			tv_number.setTextColor(Color.BLUE);
			tv_name.setTextColor(Color.BLUE);
			tv_counts.setTextColor(Color.BLUE);
		}else if(ci.getState() == 2){
			tv_number.setTextColor(Color.MAGENTA);
			tv_name.setTextColor(Color.MAGENTA);
			tv_counts.setTextColor(Color.MAGENTA);
		}
		
		ImageButton downcounts = (ImageButton)grid_item.findViewById(R.id.bt_downfcounts);
		downcounts.setId(foodposition);
		downcounts.setVisibility(View.GONE);
		ImageButton upcounts = (ImageButton)grid_item.findViewById(R.id.bt_upfcounts);
		upcounts.setId(foodposition);
		upcounts.setVisibility(View.GONE);
		
		tv_number.setText(String.valueOf(order + 1));
		// The label is the food name, then "/size" and "/taste" when non-empty, then the practice
		// in brackets; for example Tea, size L, no taste, practice hot gives Tea/L[hot].
		String setstring = ci.getFoodItem().getName();
		if(ci.getSizemodels().length() > 0)
			setstring += "/" + ci.getSizemodels();
		if(ci.getTastes().length() > 0)
			setstring += "/" + ci.getTastes();
		
		String praText = ci.getPratice();
		setstring = praText.length() > 0? setstring + "["+ ci.getPratice() + "]" : setstring;
		tv_name.setText(setstring);
		
		String priceString = "￥"+GlobalVar.getSmartF(ci.getPrice()) + " * " + GlobalVar.getSmartF(ci.getCounts()) + " " + ci.getFoodItem().getUnit();
		if(ci.getState() == -1)
			priceString += "(退)";
		else if(ci.getState() == 2)
			priceString += "(赠)";
		tv_counts.setText(priceString);
		layout.addView(grid_item);
		
		// A full-width, 1-pixel-high view after each row acts as a separator.
		View line = new View(this);
		LayoutParams lparams=new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		line.setLayoutParams(lparams);		
		layout.addView(line);
	}
	
	public void ReadBillFromXml(String tzstring)
	{
		Log.d("ShowBillActivity", tzstring);
		
		// Replaces the list as a whole and redraws it.
		downbilllist = GlobalVar.DecodeBillFromXml(tzstring);
		LoadDownbilllist();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// Both the action bar Up arrow and the back menu item close the screen.
		if(id == android.R.id.home || id == R.id.mback_item)
		{
		    finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.back_menu, menu);		
		return super.onCreateOptionsMenu(menu);
	}
	
	private class SyncBillTask extends AsyncTask<String, Void, String>{

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		private String seatopentime = null;
		
		@Override
		protected void onPostExecute(String s)
		{
			if(seatopentime != null && seatopentime.length() > 0){
				tv_opentimeView.setText(seatopentime);
			}else{
				tv_opentimeView.setText("");
			}
			
			// A null or empty bill reply leaves the list and the totals as they were.
			if(s != null && s.length() > 0)
				ReadBillFromXml(s);
		}

		@Override
		protected String doInBackground(String... params) {

			// The bill query uses the seat's codeid and the opening-time query its numeric id; the
			// two posts run one after the other on this worker thread.
			String seatcodeid = GlobalVar.select_seatitem.getCodeid();
			String xml_url = WebPostAndroidWorker.weburl_dynamicpage;			
			String codeString = "code=" + "get-bill";
			String phonecodeString = "phone=" + GlobalVar.current_phone;
			String seatcodeidString = "seatcodeid=" + seatcodeid;
			String str = codeString + "&" + phonecodeString + "&" + seatcodeidString;
			String xmlstring = WebPostAndroidWorker.doInBackground(xml_url, str);
			
			int seatid = GlobalVar.select_seatitem.getId();
			xml_url = WebPostAndroidWorker.weburl_dynamicpage;			
			codeString = "code=" + "get-seat-opentime";
			phonecodeString = "phone=" + GlobalVar.current_phone;
			seatcodeidString = "seatid=" + seatid;
			str = codeString + "&" + phonecodeString + "&" + seatcodeidString;
			String timexmlstring = WebPostAndroidWorker.doInBackground(xml_url, str);			
			seatopentime = timexmlstring;
			
			return xmlstring;
		}
	}; 
}

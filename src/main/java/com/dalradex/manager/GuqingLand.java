/*
 * Lets the user mark which foods are paused from sale and sends the result to the server. onCreate
 * copies every food's id and paused flag from GlobalVar.foodItems into the static guqinglist,
 * which both the activity and the nested FoodFragment read and write. The left column lists food
 * types, and the fragment shows the foods of the chosen type as checkboxes. Ticking a checkbox or
 * the select-all box changes only that in-memory list. The save menu item serializes the list, and
 * SaveGuqingTask posts it, updating the global food state and closing the screen only on a
 * "success" reply.
 */
package com.dalradex.manager;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class GuqingLand extends SwyFragmentActivity {
	/**
	 * Static so that the static FoodFragment can reach it through getGuqingItemById. It is cleared
	 * and refilled on each onCreate, so edits from an earlier visit that were not saved never
	 * carry over.
	 */
	private static List<guqingItem> guqinglist = new ArrayList<guqingItem>();
	
    /**
     * idlist, namelist and showstringlist are filled together by loadFoodTypesDatas, so one index
     * names the same food type in all three lists and in the row view's id.
     */
    private List<Integer> idlist = new ArrayList<Integer>(); 
    private List<String> namelist = new ArrayList<String>();
    private List<String> showstringlist = new ArrayList<String>();
    /**
     * Index into idlist of the highlighted type row, or -1 when there are no types.
     */
    private int _currentitemindex = -1;
    
    private LinearLayout   main_listLayout = null;  
    private CheckBox cb_guqingall = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.guqing_land);
		setTitle("沽清(即暂停菜品销售)");
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		//填充当前所有的菜品的沽清信息
		guqinglist.clear();
		boolean allguqing = true;
		for (FoodItem foodItem : GlobalVar.foodItems) {
			guqingItem anItem = new guqingItem();
			anItem.foodid = foodItem.getId();
			anItem.guqing = foodItem.isGuqing();
			guqinglist.add(anItem);
			
			// Starts true and is ANDed with each flag, so the select-all box is checked only when
			// every food is paused. With no foods at all it stays true and the box starts checked.
			allguqing = allguqing & anItem.guqing;
		}
		
		main_listLayout = (LinearLayout) findViewById(R.id.ftypes_list_layout);	
		
		//沽清全部/全不沽清
		cb_guqingall = (CheckBox)findViewById(R.id.cb_guqingall);
		cb_guqingall.setChecked(allguqing);
		// The listener is attached after the setChecked call above, so setting the initial state
		// does not overwrite the per-food flags.
		cb_guqingall.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sets every food, not only the foods of the visible type, then redraws the
				// current type so its checkboxes show the new flags.
				for (guqingItem aItem : guqinglist) {
					aItem.guqing = isChecked;
				}
				
                FoodFragment frag =  (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
            	frag.loadFoodsByFtype();
			}			
		});
		
		// Runs last because it needs main_listLayout and the food fragment, both supplied by the
		// layout set above.
		loadFoodTypesDatas();
	}	

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * 添加一行分类，并在其后添加分割线
	 * @param parentlayout 父布局
	 * @param rownum 行号
	 * @param index 分类在列表中的位置
	 * @param ischoosed 是否为当前选中的分类
	 */
	private void addItemToTablelayout(LinearLayout parentlayout,int rownum, int index,boolean ischoosed){
		View inflaterowview = this.getLayoutInflater().inflate(R.layout.columns_one, null);
		inflaterowview.setClickable(true);
		// The row's view id is its index in idlist; onFtypeItemClickListener reads it back with
		// getId() to know which type was tapped.
		inflaterowview.setId(index);  //避免以下触发onclick事件时找不到对应的id!
		
		inflaterowview.setOnClickListener(new onFtypeItemClickListener());//每次都是不同
		
		TextView tv_showfield = (TextView)inflaterowview.findViewById(R.id.tv_data1);
		tv_showfield.setText(showstringlist.get(index));
		
		// The chosen row gets a steel blue background and red text; every other row uses the
		// selector drawable and white text.
		if (ischoosed) {
			inflaterowview.setBackgroundColor(getResources().getColor(R.color.steelblue));
			tv_showfield.setTextColor(Color.RED);
		} else {
			inflaterowview.setBackground(getResources().getDrawable(R.drawable.tablerowselector));	
			tv_showfield.setTextColor(Color.WHITE);
		}
		
		//将生成的小控件加入到父布局中
		parentlayout.addView(inflaterowview);
		//这里每添加一行都需要添加一条分割线
		View line = new View(this);
		line.setBackgroundColor(Color.DKGRAY);
		// A 1-pixel dark gray divider follows each row, so the parent layout holds two child views
		// per type.
		line.setLayoutParams(new LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, 1));
		parentlayout.addView(line);
	}		
	
    /**
	 * 加载菜品分类列表
	 */
    private void loadFoodTypesDatas(){
    	//清空，再加载
        idlist.clear(); 
        namelist.clear();
        showstringlist.clear();
        for (FtypeItem itemobj : GlobalVar.ftypeItems) {
        	int id =  itemobj.getId();
    		String name = itemobj.getName();
    		showstringlist.add(name);
    		idlist.add(id);
    		namelist.add(name);
        }
        
        // The fragment keeps the selected type id, which is -1 until a type is loaded, so a reload
        // keeps the user's choice while that type still exists.
        FoodFragment frag =  (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
        int ftypeid_sel = frag.getChooseFtypeid();
        
        boolean found = false;
        if (idlist.size() > 0) {
        	for (int index = 0; index < idlist.size(); index++) {       		
				if (ftypeid_sel ==	idlist.get(index)) {
					found = true;
					break;
				}
			}  
        	// Falls back to the first type when the earlier choice is missing. Example: types with
        	// ids 5 and 8 and a fragment still at -1 give ftypeid_sel 5, row 0 highlighted and the
        	// foods of type 5 shown.
        	if (!found) {
        		_currentitemindex = 0;
        		ftypeid_sel = idlist.get(_currentitemindex);
    		}
		} else {
			// With no types, the fragment is asked for type -1 and lists only foods whose type id
			// is -1.
			ftypeid_sel = -1;
			_currentitemindex = -1;
		}
        
  
        //先全部清空      
        main_listLayout.removeAllViews();      
        //再全部添加，选择的后续再点击时进行修改
        int rowno = 0;
        for (int index = 0; index < idlist.size(); index++) {
        	boolean ischoosed = false;
        	if (idlist.get(index) == ftypeid_sel) {
        		ischoosed = true;
			}        	
        	addItemToTablelayout(main_listLayout,rowno++,index,ischoosed);
        	if (ischoosed) {
				_currentitemindex = index;
			}
		} 
        
        // Called on every path, so the food list and the action bar subtitle match the highlighted
        // row.
        frag.loadFoodsByFtype(ftypeid_sel);           
    }   
    
	/**
	 * One instance per row, but every instance tells the tapped row only by its view id.
	 */
	private class onFtypeItemClickListener implements android.view.View.OnClickListener{
     	@Override
  		public void onClick(View v) {
  			_currentitemindex = v.getId();
  			
  			int ftypeid = idlist.get(_currentitemindex);
  			
  			FoodFragment frag =  (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
  			// Loads the foods first; the redraw below repaints all rows, so only the tapped row
  			// keeps the highlight.
  			frag.loadFoodsByFtype(ftypeid);

  	        //然后重新全部刷新一下？
  	        main_listLayout.removeAllViews();
  	 
  	        int rowno = 0;
  	        for (int index = 0; index < idlist.size(); index++) {
  	        	boolean ischoosed = false;
  	        	if (idlist.get(index) == ftypeid) {
  	        		ischoosed = true;
  				}        	
  	        	addItemToTablelayout(main_listLayout,rowno++,index,ischoosed); 
  			}                     
  		}
		
    }   
    
	/***********************************************************************/
	/*******************    菜品列表界面 - Fragment类*******************************/
	/***********************************************************************/
    public static class FoodFragment extends Fragment {   
    	/**
    	 * Id of the type whose foods are shown. It is -1 until loadFoodsByFtype runs, and the
    	 * activity reads it back through getChooseFtypeid.
    	 */
    	private int _ftypeid = -1;
    	
    	private LinearLayout   main_listLayout = null;  
    
    	@Override  
    	public void onActivityCreated(Bundle savedInstanceState) {  
    		super.onActivityCreated(savedInstanceState);  
    	}  
    	
        @Override  
        public void onSaveInstanceState(Bundle outState) {  
            super.onSaveInstanceState(outState);  
        } 
      
    	@Override  
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {  
    	    // 将我们写的Layout作为Fragment的视图 
    		View contentview = inflater.inflate(R.layout.foods, container, false);
    		
    		// Kept so that loadFoodsByFtype can redraw the list; if loadFoodsByFtype runs before
    		// onCreateView, this field is still null.
    		main_listLayout = (LinearLayout) contentview.findViewById(R.id.foods_list_layout);	
    	    return contentview;  
    	}
    	
    	public int getChooseFtypeid(){
    		return _ftypeid;
    	}
    	
    	/**
    	 * Redraws the current type; used after the select-all box changes the flags.
    	 */
    	public void loadFoodsByFtype() {
    		loadFoodsByFtype(_ftypeid);
    	}    
    	   	
    	public void loadFoodsByFtype(int ftypeid) {
    		int count = 0;
    		_ftypeid = ftypeid;
    		//先全部清空      
            main_listLayout.removeAllViews(); 

            // Keeps only the foods of the given type. A food with no entry in guqinglist is shown
            // unchecked, and the subtitle reports the number of matches, zero included.
            for (FoodItem foodItem : GlobalVar.foodItems) {
				if (_ftypeid == foodItem.getFtypeid()) {
					guqingItem theguqingItem = getGuqingItemById(foodItem.getId());
					boolean ischoosed = false;
					if (theguqingItem != null) {
						ischoosed = theguqingItem.guqing;
					}
					addItemToTablelayout(main_listLayout,foodItem,ischoosed);
					count++;
				}
			}
            getActivity().getActionBar().setSubtitle("此分类共 "+ count+ " 份菜品");
    	}
    	
    	private void addItemToTablelayout(LinearLayout parentlayout,FoodItem foodItem,boolean ischoosed){
    		CheckBox tx = new CheckBox(getActivity());
    		tx.setText(foodItem.getName());
    		tx.setPadding(0, 15, 0, 15);
    		tx.setTextColor(Color.WHITE);
    		// The checkbox id is the food id, so the listener can find the matching guqingItem
    		// from the button alone.
    		tx.setId(foodItem.getId());
    		// Set before the listener is attached, so drawing a row never writes back to
    		// guqinglist.
    		tx.setChecked(ischoosed);
    		
    		tx.setOnCheckedChangeListener(new OnCheckedChangeListener(){
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				// Writes the new state straight into the shared list; nothing reaches the
    				// server until the save menu item is used.
    				guqingItem theguqingItem = getGuqingItemById(buttonView.getId());
        			if (theguqingItem != null) {
        				theguqingItem.guqing = isChecked;
    				}        				
    			}   			
        	});
    		parentlayout.addView(tx,new LinearLayout.LayoutParams (
            		LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    		
    		//这里每添加一行都需要添加一条分割线
    		View line = new View(getActivity());
    		line.setBackgroundColor(Color.GRAY);
    		line.setLayoutParams(new LayoutParams(
    				RadioGroup.LayoutParams.MATCH_PARENT, 1));
    		parentlayout.addView(line);
    	}
    }
	
	/**
	 * One food's id and its pending paused flag as edited on this screen.
	 */
	private class guqingItem {
		public int foodid;
		public boolean guqing;
	}
	
	/**
	 * Linear search that returns the first entry with the given id, or null when no entry matches.
	 */
	private static guqingItem getGuqingItemById(int _foodid) {
		for (guqingItem aItem : guqinglist) {
			if (_foodid == aItem.foodid) {
				return aItem;
			}
		}
		
		return null;
	}
	
	private class SaveGuqingTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the string that was sent, so onPostExecute can apply the same value to GlobalVar
		 * after a success.
		 */
		private String  guqingvaluestring = "";
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(GuqingLand.this, "正在保存数据...");
		}
		@Override
		protected void onPostExecute(String value) {
			ProgressDialogUtil.dismiss();
			// Only an exact "success" reply updates the app's food state and closes the screen.
			// Any other reply, null included, shows a failure toast and keeps the edits so the
			// user can retry.
			if (value != null && value.compareTo("success") == 0) {			
				GlobalVar.updateAllFoodGuqingState(guqingvaluestring);
				
				Toast.makeText(GuqingLand.this, "沽清完成", Toast.LENGTH_SHORT).show();
				GuqingLand.this.finish();
				
			} else {
				Toast.makeText(GuqingLand.this, "保存失败?",Toast.LENGTH_LONG).show();			
			}		  
		}
		@Override
		protected String doInBackground(String... params) {				
			guqingvaluestring = params[0];
			// Runs off the main thread. The request carries the operation code, the current phone
			// and the guqing string, which is appended as is.
			return WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_dynamicpage,
					"code=put-guqing&phone=" +  GlobalVar.current_phone 
					+  "&guqing=" + guqingvaluestring);	
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save_item:
				// Builds "id/flag" pairs joined by "//", with flag 1 meaning paused. Example: food
				// 3 paused and food 7 not paused give "3/1//7/0"; an empty list gives an empty
				// string.
				StringBuilder builder1 = new StringBuilder();
				for (guqingItem aItem : guqinglist) {
					if (builder1.length() > 0) {
						builder1.append("//");
					}
					builder1.append(aItem.foodid + "/" + ( aItem.guqing ? "1" : "0"));
				}
				SaveGuqingTask task = new SaveGuqingTask();				
				task.execute( builder1.toString() );	
				return true;
				
			// Cancel falls through to the home case, so both close the screen without saving and
			// drop the edits.
			case  R.id.cancel_item: 	
			case  android.R.id.home:
				finish();
				return true;			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}
}

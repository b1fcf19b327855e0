/*
 * Runs the ordering screen for the currently selected seat: a list of food types beside a grid of
 * dishes for the chosen type or for a text search. A tap on a grid cell goes to ChooseCurrentFood,
 * which either adds a ChooseItem to the shared GlobalVar.chooseItems or opens a set-meal or
 * size/taste panel whose answer returns through onActivityResult under request code 4097.
 * Additions, edits and removals made while the screen stays open end in RefreshChooseMarks, which
 * redraws the grid badges, the subtitle and the total badge. Food types are first loaded when
 * PrepareDataTask posts its result. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, closes the screen when this seat changes state and redraws sold-out marks when
 * they change.
 */
package com.dalradex.fork;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.function.ToggerView;
import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.manager.AUFoodActivity;
import com.dalradex.manager.AUTaochanActivity;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.GlideUtil;
import com.dalradex.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.dalradex.server.WebPostAndroidWorker;

public class PagerGridDianCaiActivity extends SwyFragmentActivity {

	/**
	 * Static so the static nested TitlesFragment and its adapter can read it; it starts at 3 and
	 * is overwritten from preferences in every onCreate.
	 */
	private static int gridNumColumns=3;
	/**
	 * Display mode read from preferences; 1 means the grid shows dish photos, any other value
	 * hides them.
	 */
	private static int _sheet=0;
	/**
	 * Photo height in pixels, derived in onCreate from the grid width, the column count and the
	 * horizontal spacing.
	 */
	private static int photo_gridview_realheight;

	private SearchView mSearchView=null;
	
	private TextView tv_showchoosedButton=null;
	private BadgeView badgemenu=null;
	
    /**
     * Created with the activity; the registerBoradcastReceiver call in onCreate and the unregister
     * in onDestroy must stay paired.
     */
    private ServerBroadcastReceiver mBroadcastReceiver = new ServerBroadcastReceiver();
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.fragment_lister);		

		// GlobalVar.select_seatitem must be set before this activity starts, or getName fails
		// here.
		setTitle(GlobalVar.select_seatitem.getName());
		getActionBar().setDisplayHomeAsUpEnabled(true);

		PreferenceUtils pfs=new PreferenceUtils(PagerGridDianCaiActivity.this);
		_sheet=pfs.readDefaultSheet();
		// Each visit to this screen starts with an empty chosen list.
		GlobalVar.chooseItems.clear();
		
		gridNumColumns=pfs.readFragmentGridColumns();
		int hspacing=(int)getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
		// Example: a grid width of 900, 3 columns and a spacing of 10 give 900/3-10 = 290 pixels
		// per photo.
		photo_gridview_realheight=GlobalVar.gridvew_width/gridNumColumns-hspacing;

		tv_showchoosedButton=(TextView)findViewById(R.id.tv_showchoosed);
		tv_showchoosedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChooseListDialog();
			}
		});
		findViewById(R.id.tv_clearchoosed).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalVar.chooseItems.clear();
				RefreshChooseMarks();
			}
		});
		
		registerBoradcastReceiver();		
		// The background step does nothing, so this only defers loadFoodTypes to onPostExecute on
		// the main thread, after onCreate has returned; loadFoodTypes needs the gridView that
		// TitlesFragment finds in onActivityCreated.
		new PrepareDataTask().execute();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);        
		// Refreshes the counts each time focus returns, for example after a panel or dialog
		// activity closes.
		if (hasFocus){
			updateSubTitle();
		}
	}
	/**
	 * Creates the badge on the chosen-list button once, then shows it only when entries exist and
	 * sets its text to the total portion count. Counts are floats, so entries of 1, 0.5 and 2 give
	 * a badge of 3.5 before getSmartF formats it.
	 */
	private void refreshChooseNumberToggle(){
		if(badgemenu==null){
			badgemenu= new BadgeView(PagerGridDianCaiActivity.this,tv_showchoosedButton);
			badgemenu.setBadgePosition(1);
		}
		// Always true after the block above.
		if(badgemenu!=null){
			if(GlobalVar.chooseItems.size()>0){
				badgemenu.show();
			}
			else{
				badgemenu.hide();
			}
			float tnum=0;
			for(int i=0;i<GlobalVar.chooseItems.size();i++){
				tnum+=GlobalVar.chooseItems.get(i).getCounts();
			}
			badgemenu.setText(""+(GlobalVar.getSmartF(tnum)));
		}
	}
	public void updateSubTitle() {
		// Counts distinct entries, not portions: entries with counts 2 and 3 show 2 here while the
		// badge shows 5.
		getActionBar().setSubtitle("已点"+GlobalVar.chooseItems.size()+"种菜品");
		refreshChooseNumberToggle();
	}
	
	@Override 
    public void onResume() {
        super.onResume();
    }
	@Override 
    protected void onPause() { 
       super.onPause();
    }
	@Override 
    protected void onDestroy() {
        // Must match the registration made in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Reloads types, grid and subtitle on return from another activity, because the editors
    	// reached from here can add or change types and dishes; the titles fragment is assumed to
    	// exist.
    	TitlesFragment titles = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
    	titles.loadFoodTypes();
        updateSubTitle();
    }
    public void ChooseListDialog() {
    	Intent intent=new Intent(this, ChooseListActivity.class);
        // The chosen-list screen answers with result codes 8193, 8200 or 8215, all handled below
        // under request 4097.
        startActivityForResult(intent,4097);
    }
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  { 
    	// Every branch here shares request code 4097 and is told apart only by the result code the
    	// opened activity sets.
    	if (4097 == requestCode && 8193 == resultCode){
    		//选菜过程中返回菜单
    		GlobalVar.chooseItems.clear();
    		finish();
        }
    	else
    	if (4097 == requestCode && 8231 == resultCode){
    		//从套餐选菜操作返回的数据
    		FoodItem fi=(FoodItem)data.getSerializableExtra("fooditem");
    		// The set-meal panel returns the whole FoodItem; it is appended with empty size and
    		// taste strings, matching the lookup key ChooseCurrentFood uses for set meals already
    		// chosen.
    		AppendToChooseList(fi.getId(),fi.getPrice(),"","");
    		AutoChangePracCountWhenNum1(fi.getId(),fi.getPrice(),"","");
        }
    	else
    	if (4097 == requestCode && 8232 == resultCode){
    		//从规格选菜操作返回的数据
    		int foodid=data.getIntExtra("foodid",0);
    		float pfprice=data.getFloatExtra("price",0);//价格由选菜面板传回
    		String tsize=data.getStringExtra("sizemodels");
    		String tastes=data.getStringExtra("tastes");
    		
    		// Dishes that differ in price, size or taste become separate entries, because
    		// AppendToChooseList matches on all four values.
    		AppendToChooseList(foodid,pfprice,tsize,tastes);
    		AutoChangePracCountWhenNum1(foodid,pfprice,tsize,tastes);
        }
    	else
    	if (4097 == requestCode && 8200 == resultCode){
    		//从已点对话框返回的数据，按返回的数量和做法更新已点菜品
    		boolean isdown=data.getBooleanExtra("isdown", false);
    		ChooseItem ci=(ChooseItem)data.getSerializableExtra("choose");
    		// Only results not flagged isdown change the local list.
    		if(!isdown){
    			// The extra is a deserialized copy, so changing it would not touch the shared
    			// list; the matching local entry is looked up by food id, price, sizes and tastes
    			// and updated instead.
    			ChooseItem pci=GlobalVar.getSampleChooseItem(ci.getFoodItem().getId(),ci.getPrice(),
    					ci.getSizemodels(),ci.getTastes(),"");
    			if(pci!=null){
    				pci.setCounts(ci.getCounts());
    				pci.setPratice(ci.getPratice());
    				RefreshChooseMarks();
    			}
    		}
        }
    	else
    	if (4097 == requestCode && 8215 == resultCode){
    		//从已点对话框返回的数据，移除该菜品
    		boolean isdown=data.getBooleanExtra("isdown", false);
    		ChooseItem ci=(ChooseItem)data.getSerializableExtra("choose");
    		if(!isdown){
    			ChooseItem pci=GlobalVar.getSampleChooseItem(ci.getFoodItem().getId(),ci.getPrice(),
    					ci.getSizemodels(),ci.getTastes(),"");
    			if(pci!=null){
        			// Removes the local entry found by the lookup, not the returned copy.
        			GlobalVar.chooseItems.remove(pci);
    				RefreshChooseMarks();
    			}
    		}
        }
        else {
        	// Results of requests started by TitlesFragment (8217, 8226) are passed on through
        	// super.
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
		    	// The Up button goes through the same unsaved-order check as the back key.
		    	quitFanShuActivity();
		        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	/**
	 * Clears the previous results first. An empty query shows type index 0; any other query fills
	 * GlobalVar.findFoodItems and shows index -1. Example: typing "GB" searches for "gb" and
	 * matches a dish whose code is "GB01".
	 */
	public void SearchFoodsByQueryText(String searchtxt){
		GlobalVar.findFoodItems.clear();
		TitlesFragment titles=(TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		if (titles!=null) {
			if(searchtxt.isEmpty()){
				//所有菜品
				titles.showDetails(0);
			}
			else{
				// Code and help code are lowercased like the query. The name is compared as stored.
				String qtxt=searchtxt.toLowerCase(Locale.CHINA);
		    	for(FoodItem fd:GlobalVar.foodItems){
		    		// Type 10000 dishes stay out of the results unless taochanPItem has state 1.
		    		if(10000==fd.getFtypeid() && 1 !=GlobalVar.taochanPItem.getState()){
		    			//套餐没发布， 套餐信息是看不到的，也不能点
		    			continue;    			
		    		}
		    		
		        	if(
		        			("".indexOf(qtxt)!=-1)	||
		        			(fd.getCodeid().toLowerCase(Locale.CHINA).indexOf(qtxt)!=-1)	||
		        			(fd.getName().indexOf(qtxt)!=-1)	||
		        			(fd.getHelpcode().toLowerCase(Locale.CHINA).indexOf(qtxt)!=-1) 	){
		        		GlobalVar.findFoodItems.add(fd);
		        	}
		        }				
		        
				// Index -1 tells showDetails to display findFoodItems instead of a food type.
				titles.showDetails(-1);  //查询结果
			}
		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        
		MenuItem searchItem =menu.findItem(R.id.actionmenu_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener(){
			@Override
			public boolean onClose() {
				// Clears results without reloading the grid; returning false keeps SearchView's
				// own close handling.
				GlobalVar.findFoodItems.clear();
				mSearchView.clearFocus();				
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String newText) {

				// Searches on every keystroke; submit adds nothing and returns false so SearchView
				// handles it as usual.
				SearchFoodsByQueryText(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
		
        return true;
    }    
	private void quitFanShuActivity(){
		// Asks for confirmation only when entries exist; both exits clear the shared list before
		// finishing, and Cancel or an outside touch leaves everything as it was.
		if(GlobalVar.chooseItems.size()>0){
			AlertDialog dialog=new AlertDialog.Builder(PagerGridDianCaiActivity.this,R.style.customDialog)
				.setTitle("你有未下单的菜品，是否退出?")
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						GlobalVar.chooseItems.clear();
				    	finish();
					}})
				.setNegativeButton(R.string.cancel,null)
				.setCancelable(true).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		else{
			GlobalVar.chooseItems.clear();
	    	finish();
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back, Home and Settings keys all go to the quit check and are consumed here.
    	boolean rt=(KeyEvent.KEYCODE_BACK==keyCode)
    			|(KeyEvent.KEYCODE_HOME==keyCode)
    			|(KeyEvent.KEYCODE_SETTINGS==keyCode);
      	if(rt){
    		quitFanShuActivity();
            return true;    		
    	}
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Adds one portion: an entry with the same food, price, sizes and tastes gets its count raised
	 * by 1, otherwise a new entry starts at count 1 with empty practice and state 0. Example:
	 * tapping a plain dish twice gives one entry with count 2, not two entries.
	 */
	public void AppendToChooseList(int foodid,float price,String sizemodels,String tastes){
		FoodItem fooditem=GlobalVar.getFoodItemByid(foodid);

		ChooseItem pci=GlobalVar.getSampleChooseItem(foodid,price,sizemodels,tastes,"");
		if(pci!=null){
			pci.setCounts(pci.getCounts()+1);
		}
		else{
			ChooseItem cif=new ChooseItem();
			cif.setFoodItem(fooditem);
			cif.setCounts(1);
			cif.setPratice("");
			cif.setState(0);
			cif.setPrice(price);
			cif.setSizemodels(sizemodels);
			cif.setTastes(tastes);
			GlobalVar.chooseItems.add(cif);
		}
		RefreshChooseMarks();
	}
	//菜品的份数为1时弹出设置做法对话框
	private void AutoChangePracCountWhenNum1(int foodid,float price,String sizemodels,String tastes){
		PreferenceUtils pfs=new PreferenceUtils(PagerGridDianCaiActivity.this);
		// When the preference is on and the entry's count is exactly 1, that is, it was just
		// created, the practice dialog opens for it; its answer returns under request 4097 as
		// result 8200 or 8215.
		if(pfs.readChooseCountWhenNum1SwitchState()){
			ChooseItem ci=GlobalVar.getSampleChooseItem(foodid,price,sizemodels,tastes,"");
			if(ci!=null && 1==ci.getCounts()){
				Intent intent=new Intent(PagerGridDianCaiActivity.this,PracticeNewDialog.class);
				intent.putExtra("choose", ci);
				intent.putExtra("isdown", false);
				intent.putExtra("itemid", -1);
		        startActivityForResult(intent,4097);				
			}
		}
	}
	public void ChooseCurrentFood(int foodid){
		// The id must belong to a known dish, or the sold-out check fails on a null item.
		FoodItem fooditem=GlobalVar.getFoodItemByid(foodid);
		if(fooditem.isGuqing()){
			//已经沽清了，点不了
			return;
		}
		float price=fooditem.getPrice();
		// Type 10000 dishes open the set-meal panel on the first pick only; later picks add
		// another portion at list price with no panel.
		if(10000== fooditem.getFtypeid()){
			ChooseItem pci=GlobalVar.getSampleChooseItem(fooditem.getId(),price,"","","");
			if(pci==null){
				//表示没有点过
				Intent intent=new Intent(this,ChooseTaochanPanel.class);
				intent.putExtra("fooditem", fooditem);
		        startActivityForResult(intent,4097);
			}
			else{
				//表示点过了
				AppendToChooseList(foodid,price,"","");
				AutoChangePracCountWhenNum1(foodid,price,"","");
			}
		}
		else{
			// Any dish with sizes or tastes always opens the size panel, whose result arrives as
			// 8232.
			if(fooditem.getSizemodels().length()>0||fooditem.getTastes().length()>0){
				//有规格的
				Intent intent=new Intent(this,ChooseGuigePanel.class);
				intent.putExtra("fooditem", fooditem);
		        startActivityForResult(intent,4097);
			}
			else{
				//没有规格的
				AppendToChooseList(foodid,price,"","");
				AutoChangePracCountWhenNum1(foodid,price,"","");
			}
		}
	}
	/**
	 * Removes every entry of the dish whatever its size, taste or price. Matches are gathered
	 * first and removed afterwards, because removing from chooseItems while the for-each loop
	 * walks it would throw ConcurrentModificationException. The grid is redrawn only if something
	 * was removed.
	 */
	public void LoseFromChooseList(int foodid){
		List<ChooseItem> removeList=new ArrayList<ChooseItem>();
		for(ChooseItem cci:GlobalVar.chooseItems){
			if(foodid==cci.getFoodItem().getId()){
				removeList.add(cci);
			}
		}
		if(removeList.size()>0){
			GlobalVar.chooseItems.removeAll(removeList);
			RefreshChooseMarks();
		}
	}
	private void RefreshChooseMarks(){
		//通知点选标记刷新
		TitlesFragment titles = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		titles.refreshGridView();
		//刷新主标题
		updateSubTitle();
	}
	
	//表格模式显示的菜品列表（分类或者查询结果）
	public static class TitlesFragment extends ListFragment {
		/**
		 * The grid lives in the activity layout (gv_pager), not in this fragment's own view, so it
		 * is found through getActivity.
		 */
		private GridView gridView;
		private GridImageAdapter mAdapter;

		/**
		 * The dishes the grid shows; the adapter reads it by position.
		 */
		private List<FoodItem> foodItemList = new ArrayList<FoodItem>();
		/**
		 * Type ids in the same order as the list rows; an admin's trailing "+" row has no entry.
		 */
		private List<Integer> ftypeidlist=new ArrayList<Integer>();
		/**
		 * Selected row index; -1 means search results are shown.
		 */
		int mId=0;

		@Override public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (savedInstanceState != null) {
				// Restores the selection saved in onSaveInstanceState.
				mId = savedInstanceState.getInt("curChoice", 0);
			}
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setVerticalScrollBarEnabled(false);
			getListView().setBackgroundColor(getResources().getColor(R.color.oceanblue));
			
			gridView=(GridView)getActivity().findViewById(R.id.gv_pager);
	    	OnGridViewItemClickListener gridViewListener = new OnGridViewItemClickListener();
	    	gridView.setOnItemClickListener(gridViewListener);
	    	OnGridViewItemLongClickListener ongridViewItemLongClickListener=new OnGridViewItemLongClickListener();
	    	gridView.setOnItemLongClickListener(ongridViewItemLongClickListener);
	    	
		    mAdapter=new GridImageAdapter(getActivity());
	    	gridView.setAdapter(mAdapter);
		}
		public void loadFoodTypes(){
			// Reapplies the column count read from preferences in onCreate.
			gridView.setNumColumns(gridNumColumns);

			ftypeidlist.clear();
			int ftymax=GlobalVar.ftypeItems.size();
			String[] strArray=null;
			// Admins get one extra "+" row after the real types, at index ftymax.
			if(GlobalVar._is_administrator){
				strArray=new String[ftymax+1];
				int i=0;
				for(FtypeItem fty:GlobalVar.ftypeItems){
					strArray[i++]=fty.getName();
					ftypeidlist.add(fty.getId());
				}
				strArray[ftymax]="+";
			}
			else{
				strArray=new String[ftymax];
				int i=0;
				for(FtypeItem fty:GlobalVar.ftypeItems){
					strArray[i++]=fty.getName();
					ftypeidlist.add(fty.getId());
				}
			}

			setListAdapter(new ArrayAdapter<String>(getActivity(),R.layout.simple_list_item_checkable_1,android.R.id.text1,strArray));

			// Keeps -1 for search results and resets any other out-of-range index to 0; example: 4
			// types and a saved index of 5 give 0.
			if(mId<-1||mId>=GlobalVar.ftypeItems.size()){
				mId=0;
			}
			
			showDetails(mId);
		}
		@Override public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", mId);
		}
		//末尾添加菜品系列按钮
		private void addDynamicNewFoodTypeItem(){
			// The type editor's result comes back to this fragment under 8226.
			Intent intent = new Intent(getActivity(), AUFTypeActivity.class);
			intent.putExtra("addorupdate",true);
			startActivityForResult(intent, 8226);
		}
		@Override public void onListItemClick(ListView l, View v, int pos, long id) {
			// Only the admin "+" row has this position, so only admins reach the type editor from
			// here.
			if (pos==GlobalVar.ftypeItems.size()){
				addDynamicNewFoodTypeItem();
			}
			else{
				showDetails(pos);
			}
		}
		/** 显示指定菜品类型的所有菜品*/
		void showDetails(int index) {
			// Rebuilds foodItemList: index -1 copies the search results; any other index keeps the
			// dishes whose type equals ftypeidlist at that index, then appends
			// GlobalVar.addnewFoodItem when it is set. With no types loaded, the grid empties.
			mId=index;
			getListView().setItemChecked(index, true);
			foodItemList.clear();
			if(-1==mId){//表示查询结果
				for(int i=0;i<GlobalVar.findFoodItems.size();i++){
					foodItemList.add(GlobalVar.findFoodItems.get(i));
				}
			}
			else{
				if(GlobalVar.ftypeItems.size()>0){
					int ftypeid=ftypeidlist.get(mId);
					for(FoodItem fd:GlobalVar.foodItems){
		        		if(ftypeid==fd.getFtypeid()){
		        			foodItemList.add(fd);
		        		}
		        	}
					
		        	// Cells whose id is Integer.MAX_VALUE are treated as an add button by the
		        	// click listeners and the adapter.
		        	if(GlobalVar.addnewFoodItem!=null){
						//添加一个最大化菜品gridview项
						foodItemList.add(GlobalVar.addnewFoodItem);
		        	}
				}
			}
			refreshGridView();
		}
		public void refreshGridView(){
			mAdapter.notifyDataSetChanged();
		}
		@Override  
		public void onActivityResult(int requestCode, int resultCode, Intent data)  { 
	         // 8217 follows the dish editors; for 8226, result 1 reloads the type list and result
	         // 2 reloads only the current type's dishes.
	         if(8217==requestCode &&(
	        		 1 ==resultCode||
	        		 1==resultCode) && data!=null){
	        	//重新加载最新的菜品
	        	showDetails(mId);
	         }
	         else
	         if(8226 ==requestCode && 1 ==resultCode){
	        	loadFoodTypes();//添加和删除了菜品分类
	         }
	         else
	         if(8226 ==requestCode && 2==resultCode ){
	        	showDetails(mId);
	         }
		     else{
		    	 super.onActivityResult(requestCode, resultCode, data);
		     }
		} 
		
		//=================================================================================================
		// 菜品表格模式点击处理
		//=================================================================================================
	    public class OnGridViewItemClickListener implements AdapterView.OnItemClickListener{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id){
				// The adapter's getItemId returns the position, so id indexes foodItemList
				// directly.
				FoodItem fi=(FoodItem) foodItemList.get((int)id);
				int fID=fi.getId();
				// The add cell opens the set-meal editor for type 10000 and the dish editor for
				// any other type, passing the current type id; both answer under 8217.
				if(Integer.MAX_VALUE==fID){
					//选中了最大化添加按钮
					int ftid=ftypeidlist.get(mId);//得到菜品分类id
					if(10000==ftid){
						Intent intent = new Intent(getActivity(), AUTaochanActivity.class);
						intent.putExtra("addorupdate",true);
						intent.putExtra("ftypeid",ftid);
						startActivityForResult(intent, 8217);
						
					}
					else{
						Intent intent = new Intent(getActivity(), AUFoodActivity.class);
						intent.putExtra("addorupdate",true);
						intent.putExtra("ftypeid",ftid);
						startActivityForResult(intent, 8217);
					}
				}
				else{
					// Without a selected seat, taps on dishes are ignored.
					if(GlobalVar.select_seatitem==null){
						//座位对象为空则返回
						return;
					}
					// Relies on this fragment being hosted by PagerGridDianCaiActivity.
					PagerGridDianCaiActivity otherbaseActivity= (PagerGridDianCaiActivity) getActivity();
					otherbaseActivity.ChooseCurrentFood(fID);
				}
			}
	    }
	    public class OnGridViewItemLongClickListener implements AdapterView.OnItemLongClickListener{
	    	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id){
				// Long-pressing a dish drops all of its chosen entries; returning true stops a
				// normal click from following.
				FoodItem fi=(FoodItem) foodItemList.get((int)id);
				int fID=fi.getId();
				if(Integer.MAX_VALUE==fID){
					//最大化的添加按钮不用处理
					return true;
				}
				else{
					if(GlobalVar.select_seatitem==null){
						//座位对象为空则返回
						return true;
					}
					//取消已点中的此菜品
					PagerGridDianCaiActivity otherbaseActivity= (PagerGridDianCaiActivity) getActivity();
					otherbaseActivity.LoseFromChooseList(fID);
					
					return true;
				}
			}
	    }
		//=================================================================================================
		// 菜品表格模式
		//=================================================================================================
		/** 菜品表格适配器 */
		private class GridImageAdapter extends BaseAdapter {
			/**
			 * Serves foodItemList by position and caches each cell's child views in a ViewHolder
			 * stored as the view's tag.
			 */
			private final Context mContext;
			private LayoutInflater factory = null;
			class ViewHolder {
				ImageView markImageView;
				LinearLayout llfoodLayout;
				TextView textnameView;
				TextView textpriceView;
				ToggerView toggerView;
			}
			public GridImageAdapter(Context context){
				this.mContext = context;
				factory=LayoutInflater.from(context);
			}
			public int getCount(){
				return foodItemList.size();
			}
			public Object getItem(int position) {
				return foodItemList.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			/**
			 * Returns the tallest dish height in the row of the given position, so every cell in a
			 * row matches it. Example: 3 columns and position 4 give row 1, positions 3 to 5;
			 * heights 0, 120 and 90 give 120. The loop stops at the list end, and WRAP_CONTENT is
			 * returned only when no dish in the row reports a height above it.
			 */
			private int canWrapLine(int position){
	            int colsnum=gridNumColumns;
	            int rownum=position/colsnum;
	            
	            int maxh=ViewGroup.LayoutParams.WRAP_CONTENT;
	            for(int i=0;i<colsnum;i++){
	            	int realrec=rownum*colsnum+i;
	            	if(realrec>=foodItemList.size()){
	            		break;
	            	}

	            	FoodItem fi=foodItemList.get(realrec);
                    int ih=fi.getHeight();
                    if(ih>maxh){
                    	maxh=ih;
                    }
	            }
	            return maxh;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				FoodItem foodItem=(FoodItem) foodItemList.get((int)position);
				ViewHolder holder = null;

                // Recycled views are reused only for ordinary dishes; the add cell is always
                // freshly inflated, and each inflated view records its dish id.
                if (convertView == null || Integer.MAX_VALUE==foodItem.getId()) {
        			convertView=factory.inflate(R.layout.diancai_grid_fragment, null);
        			convertView.setId(foodItem.getId());
        			
                    holder = new ViewHolder();
                    holder.markImageView=(ImageView)convertView.findViewById(R.id.news_picture);
                    holder.llfoodLayout=(LinearLayout)convertView.findViewById(R.id.ll_foodcontent);
            	    holder.toggerView=(ToggerView)holder.llfoodLayout.findViewById(R.id.view_diancai);
                    holder.textnameView=(TextView)holder.llfoodLayout.findViewById(R.id.food_name);
                    holder.textpriceView=(TextView)holder.llfoodLayout.findViewById(R.id.food_price);

                    convertView.setTag(holder);
                }
                else{
                	// A recycled view is relabelled with the id of the dish it now shows.
                	if(convertView.getId()!=foodItem.getId()){
                		convertView.setId(foodItem.getId());
                		Log.d("getViewgetViewgetView", "convertView is okay!");
                	}
                    holder = (ViewHolder) convertView.getTag();
                }
				
				// Type 10000 dishes get the set-meal selector, other positive types the normal
				// selector, and a type of 0 or below a transparent background.
				if(foodItem.getFtypeid()>0){
					if(10000==foodItem.getFtypeid()){
						convertView.setBackgroundResource(R.drawable.popupselector_taochan);
					}
					else{
						convertView.setBackgroundResource(R.drawable.popupselector);
					}
				}
				else{
					convertView.setBackgroundResource(R.color.transparent);
				}
				
				//菜品图片
				ImageView markImageView=holder.markImageView;				
				// In photo mode the image gets the height computed in onCreate.
				if(1==_sheet){//加入图片
					markImageView.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams vp=markImageView.getLayoutParams();
	                vp.height=photo_gridview_realheight;
	                markImageView.setLayoutParams(vp);
				}
				else{
					markImageView.setVisibility(View.GONE);
				}
				
				//菜品充满包含判断
				LinearLayout llfoodLayout=holder.llfoodLayout;
				int rh=canWrapLine(position);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rh);
				llfoodLayout.setLayoutParams(lp);
				llfoodLayout.setBackgroundResource(R.color.transparent);
				
				//菜名
				TextView textnameView=holder.textnameView;
	            textnameView.setText(foodItem.getName());
	            
	            //价格
	            String dspstr="";
	            int fcolor=Color.WHITE;
	            // Label precedence: sold-out first, then the number of sizes decoded from the
	            // dish, otherwise price per unit.
	            if(foodItem.isGuqing()){
	            	fcolor=Color.RED;
	            	dspstr="[沽清]";
	            }
	            else if(foodItem.getSizemodels().length()>0){
	            	List<?> dds=GlobalVar.DecodeSizeModels(foodItem.getSizemodels());
	            	fcolor=Color.YELLOW;
	            	dspstr="["+dds.size()+"种规格"+"]";
	            }
	            else{
	            	dspstr="￥"+(GlobalVar.getSmartF(foodItem.getPrice()))+"/"+foodItem.getUnit();
	            }
	            TextView textpriceView=holder.textpriceView;
	            textpriceView.setTextColor(fcolor);
	            textpriceView.setText(dspstr);
	            
	            //点菜显示
	            ToggerView toggerView=holder.toggerView;
	            // The badge is created once per ToggerView and stays on it, so recycled cells
	            // reuse it.
	            if(toggerView.getBadge()==null){
	            	BadgeView bdgview=new BadgeView(getActivity(),toggerView);
	            	bdgview.setBadgePosition(5);
	            	bdgview.setTextSize(12);
	            	bdgview.setText("");
	            	toggerView.setBadge(bdgview);
	            }

	            // Total portions of this dish across all its chosen entries; the badge and toggle
	            // hide when it is 0.
	            float fcs=GlobalVar.hadChoosedCounts(foodItem.getId());
	            if(fcs>0){
	            	toggerView.getBadge().setText(GlobalVar.getSmartF(fcs));
	            	toggerView.getBadge().show();	            	
	            	toggerView.setVisibility(View.VISIBLE);
	            }
	            else{
	            	toggerView.getBadge().setText("");
	            	toggerView.getBadge().hide();
	            	toggerView.setVisibility(View.GONE);
	            }
	            
	            //表格块模式下菜品的信息
				if(foodItem.getId()==Integer.MAX_VALUE){
					textnameView.setText("");
					textpriceView.setText("");
					if(1==_sheet){
						markImageView.setImageBitmap(null);
						markImageView.setBackgroundResource(R.drawable.dyaddmax);
					}
					else{
						llfoodLayout.setBackgroundResource(R.drawable.dyaddmin);
					}
				}
				else{
					if(1==_sheet){//加载图片
						// The photo URL is built from the server address, the current phone value
						// and the dish id; GlideUtil loads it into the cell.
						String pp=WebPostAndroidWorker._webserver_address + "/photos/p"+GlobalVar.current_phone+"/food"+foodItem.getId()+".png";
						markImageView.setBackgroundResource(R.color.transparent);
						GlideUtil.loadImage(mContext, pp, markImageView);
					}
				}	

				return convertView;
			}
		}
	}
	//=================================================================================================
	//======后台任务完成后加载菜品分类=================================================================
	//=================================================================================================
	private class PrepareDataTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * No background work; the result is ignored in onPostExecute.
		 */
		@Override protected Integer doInBackground(Void... params) {
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			TitlesFragment titles=(TitlesFragment)getSupportFragmentManager().findFragmentById(R.id.titles);
			// The fragment may not be found, in which case nothing loads.
			if(titles!=null){
				titles.loadFoodTypes();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	//======广播处理====================================================================================
    private class ServerBroadcastReceiver extends BroadcastReceiver{
        @Override 
        public void onReceive(Context context, Intent intent) { 
           // A state change for this seat clears the chosen list and closes the screen; a missing
           // seat extra gives -1.
           if(intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange")==0){
        	   int seatid=intent.getIntExtra("maybeseatid", -1);
        	   if(GlobalVar.select_seatitem.getId()==seatid){
        		   //自己的桌台变了，主动退出
        		   GlobalVar.chooseItems.clear();
        		   finish();
        	   }
           }
           else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.guqingchange")==0){
        	   String serverGuqing=intent.getStringExtra("guqing");
        	   // Applies the sold-out data sent with the broadcast, then redraws the grid so
        	   // labels and colours update.
        	   GlobalVar.updateAllFoodGuqingState(serverGuqing);
        	   
               FragmentManager fManager = getSupportFragmentManager();
        	   TitlesFragment fragment = (TitlesFragment) fManager.findFragmentById(R.id.titles);
        	   fragment.refreshGridView();
           }
        } 
    }
    public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter(); 
        myIntentFilter.addAction("com.dalradex.broadcast.msg.statechange"); 
        myIntentFilter.addAction("com.dalradex.broadcast.msg.guqingchange"); 
        // Registered as not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this,mBroadcastReceiver,myIntentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}

/*
 * Runs the food-ordering screen: a category list beside a grid of foods, both feeding the shared
 * selection list in GlobalVar.chooseItems. A grid tap goes to ChooseCurrentFood, which either adds
 * a unit through AppendToChooseList or opens a picker activity. The picker's result comes back
 * through onActivityResult under request code 4097 and then updates the list and redraws. The
 * nested TitlesFragment owns the category list and grid adapter, and reads static layout settings
 * that refreshUiSize loads from preferences. On the main device the screen also shows badges for
 * offline printers and for a pending order count, refreshed by a background task and by broadcasts
 * received while the activity is alive.
 */
package com.dalradex.fork;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.dalradex.alipush.ActivityCollector;
import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.function.ToggerView;
import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.manager.AUFoodActivity;
import com.dalradex.manager.AUTaochanActivity;
import com.dalradex.manager.GuqingLand;
import com.dalradex.manager.MainManager;
import com.dalradex.print.AllPrintersState;
import com.dalradex.print.BluetoothPrinterConnect;
import com.dalradex.report.QueryBillActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.GlideUtil;
import com.dalradex.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KcsMainActivity extends SwyFragmentActivity {

    public static final String TAG = "KcsMainActivity";
    private SearchView mSearchView = null;
    /**
     * Display mode read from preferences: 1 shows a photo above each grid cell, and any other
     * value hides photos. It is static so the nested fragment and adapter can read it.
     */
    private static int                 _sheet                    	= 0;
	/**
	 * Grid column count. It is the divisor in refreshUiSize, so a stored value of 0 would throw
	 * ArithmeticException there. canWrapLine also uses it to group adapter positions into rows.
	 */
	private static int 		gridNumColumns              = 3;
	/**
	 * Photo height in pixels: grid width divided by the column count, minus the horizontal
	 * spacing. For example 900 / 3 - 10 = 290.
	 */
	private static int 		photo_gridview_realheight;
	private TextView            btn_showBill                = null;
	private Button              btn_querybill               = null;
	private Button              btn_guqing                  = null;
	private Button              btn_clearundownfood			= null;
	/**
	 * Badge on the show-bill button holding the total units selected.
	 */
	private BadgeView choosebadgemenu = null;
	/**
	 * Count of offline printers. It is created only on the main device in LoadDatasForUi and stays
	 * null otherwise, so bluetoothcloudPrinterStateChange returns early.
	 */
	private BadgeView printerbadgemenu = null;
	/**
	 * Pending-order counter, created only on the main device. RefreshXiadanTask skips the update
	 * while it is null.
	 */
	private BadgeView xdcounterbadgemenu = null;
	/**
	 * Registered in onCreate through registerBoradcastReceiver and unregistered in onDestroy, so
	 * it only receives broadcasts while this activity exists.
	 */
	private ServerBroadcastReceiver     mBroadcastReceiver        = new ServerBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全屏设置
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.kcsmain);
        setTitle("小调羹点餐");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
        if(GlobalVar._is_maindevice) {
            actionBar.setLogo(R.drawable.zhuji);
        }else{
            actionBar.setLogo(R.drawable.fenji);
        }

		// chooseItems is static, so any selection left from an earlier instance is dropped before
		// the screen starts.
		GlobalVar.chooseItems.clear();
		
		// Must run before any grid cell is drawn, because the adapter reads _sheet, gridNumColumns
		// and photo_gridview_realheight directly.
		refreshUiSize();
        
        btn_showBill = (TextView) findViewById(R.id.btn_showbill);
        btn_showBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ChooseListDialog();
			}
		});
        choosebadgemenu = new BadgeView(this, btn_showBill);
        choosebadgemenu.setBadgePosition(2);
        
        btn_querybill = (Button) findViewById(R.id.btn_querybill);
        btn_querybill.setOnClickListener(new onWorkButtonClickListener());
        
        btn_guqing = (Button) findViewById(R.id.btn_guqing);
        btn_guqing.setOnClickListener(new onWorkButtonClickListener());
        
        btn_clearundownfood = (Button) findViewById(R.id.btn_clearundownfood);
        btn_clearundownfood.setOnClickListener(new onWorkButtonClickListener());
        
        // Starts on seat id -1000. ChooseListDialog treats that id as the case that opens
        // ChooseListActivity instead of ShowBillActivity.
        GlobalVar.select_seatitem = GlobalVar.getSeatItemByid(-1000);
        setTitle(GlobalVar.select_seatitem.getName());
        
        unEnableFuwuyuanControls();
        
        registerBoradcastReceiver();
        
        
        // A secondary device warns when the main device's login state is anything other than
        // exactly "on". The dialog is informational only.
        if(!GlobalVar._is_maindevice && 0 != GlobalVar.mainpos_login_state.compareTo("on")) {
        	AlertDialog dlg = new AlertDialog.Builder(KcsMainActivity.this,R.style.customDialog)
			.setTitle("主机离线")
			.setMessage(getResources().getString(R.string.mainposloginoffpromit))
			.setCancelable(true)
			.setPositiveButton(R.string.okay, null)
			.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
        }
        
        // Runs LoadDatasForUi one second later on the main thread, after onCreate has returned. It
        // calls loadFoodTypes, which needs the grid that TitlesFragment sets up in
        // onActivityCreated.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LoadDatasForUi();
			}
		}, 1000);
        
	}
	
	/**
	 * Shows the tip dialog while the stored flag is true. Only the neutral button writes false, so
	 * closing or cancelling leaves the tip to show again next time.
	 */
	private void FriendlyPromit() {
		final PreferenceUtils pfUtil = new PreferenceUtils(this);
		if(pfUtil.readShowMeAgin()) {
			AlertDialog dlg = new AlertDialog.Builder(this,R.style.customDialog)
					.setTitle("友情提示")
					.setMessage(getResources().getString(R.string.firendlypromitcontents))
					.setCancelable(true)
					.setNegativeButton(R.string.close, null)
					.setNeutralButton(R.string.notshowmeagin,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pfUtil.saveShowMeAgin(false);
						}
					})
					.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}

	/**
	 * Only non-administrator staff with staff_type 1 lose the sold-out and bill-query buttons.
	 * Every other account keeps them.
	 */
	private void unEnableFuwuyuanControls() {
		if(!GlobalVar._is_administrator) {
			if(1 == GlobalVar.staff_type) {
				btn_guqing.setVisibility(View.GONE);
				btn_querybill.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reloads the display mode and column count and recomputes the photo height. It is called
	 * again after the 8196 result so preference changes made elsewhere take effect.
	 */
	private void refreshUiSize() {
		PreferenceUtils pfUtil = new PreferenceUtils(this);
		_sheet = pfUtil.readDefaultSheet();
		gridNumColumns = pfUtil.readFragmentGridColumns();
        int v = getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
        photo_gridview_realheight = GlobalVar.gridvew_width / gridNumColumns - v;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example when a child activity or dialog closes, redraws the grid
		// and the selection badge, so counts changed elsewhere appear.
		if(hasFocus) {
			Log.d(TAG,"onWindowFocusChanged, so refresh all ui");
			updateTitleSelect();
		}
    }

	/**
	 * The badge shows the sum of counts across all selected lines, not the number of lines. For
	 * example, lines with counts 2 and 1.5 give getSmartF(3.5). It returns early until the badge
	 * exists.
	 */
	private void refreshChooseNumberToggle() {
		if(null == choosebadgemenu) {
			return;
		}
		if (GlobalVar.chooseItems.size() > 0) {
			choosebadgemenu.show();
		} else {
			choosebadgemenu.hide();
		}
		float total = 0;
		for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
			total += GlobalVar.chooseItems.get(i).getCounts();
		}

		choosebadgemenu.setText(GlobalVar.getSmartF(total));
	}
	
	/**
	 * Redraws the grid from the current foodItemList and recomputes the selection badge. It does
	 * not rebuild the list itself.
	 */
	public void updateTitleSelect() {
		Log.d(TAG,"refreshGridView and choosenumbertoggle refresh");
		TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		titleFrag.refreshGridView();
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
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another activity re-fetches the pending-order count.
		refreshXiadanBills();
	}
	
	private void refreshXiadanBills() {
		// Only the main device tracks pending orders. The request runs in doInBackground and the
		// badge update runs in onPostExecute.
		if(GlobalVar._is_maindevice) {
			Log.d(TAG,"RefreshXiadanTask called");
			RefreshXiadanTask task = new RefreshXiadanTask();
			task.execute();
		}
	}

	/**
	 * ActivityCollector reports whether a BluetoothPrinterConnect screen is already open; if it
	 * is, no second one is stacked. Otherwise it opens the connection screen for the given printer
	 * id.
	 */
	private void checkLinkBluetoothPrinter(int _bprinterid) {
		if(ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)) {
			return;
		}
		Intent intent = new Intent(this, BluetoothPrinterConnect.class);
		intent.putExtra("bprinterid", _bprinterid);
    	startActivity(intent);
	}

	/**
	 * Counts entries in both printer lists whose getOnline() is not 1. For example, one offline
	 * entry in bprinterItems plus one in yprinterItems shows the badge with "2"; a count of 0
	 * hides it.
	 */
	private void bluetoothcloudPrinterStateChange()		{
		if(false == GlobalVar._is_maindevice)	{
			return;
		}
		if(null == printerbadgemenu)	{
			return ;
		}
		int unonlineprner = 0;
		for (int i = 0; i < GlobalVar.bprinterItems.size(); i++) {
			if(1 != GlobalVar.bprinterItems.get(i).getOnline()) {
				unonlineprner++; 
			}
		}
		for (int i = 0; i < GlobalVar.yprinterItems.size(); i++) {
			if(1 != GlobalVar.yprinterItems.get(i).getOnline()) {
				unonlineprner++; 
			}
		}
		
		if(unonlineprner > 0) {
			printerbadgemenu.show();
		}else{
			printerbadgemenu.hide();
		}
		printerbadgemenu.setText(String.valueOf(unonlineprner));
    }
	
	private void LoadDatasForUi() {
		boolean hasdlg = false;
		// With no foods loaded, categories are not loaded; a dialog asks the user to add foods
		// instead.
		if(GlobalVar.foodItems.size() <= 0) {
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage("你的菜品数据为空，无法点菜，请去「后台-菜品」中添加吧!")
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, null)
			.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();

	        WindowManager.LayoutParams attrib = dlg.getWindow().getAttributes();
	        // The dialog is sized after show() to a third of screen_width, for example 1920 / 3 =
	        // 640 pixels.
	        attrib.width = GlobalVar.screen_width / 3;
	        attrib.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        dlg.getWindow().setAttributes(attrib);
			
		}else{
			TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
	        if(null != titleFrag) {
	        	titleFrag.loadFoodTypes();
	        }
		}
		
		if(GlobalVar._is_maindevice) {
			tryPrinterStateTask();
			View view = findViewById(R.id.downloaddata_item);
			if(null != view) {
				// The counter badge is created before refreshXiadanBills so the task's
				// onPostExecute finds it non-null.
				xdcounterbadgemenu = new BadgeView(this, view);
				xdcounterbadgemenu.setBadgePosition(4);
			}
			
			refreshXiadanBills();
			
			view = findViewById(R.id.printerstate_item);
			if(null != view) {
				// The printer badge must exist before bluetoothcloudPrinterStateChange runs, since
				// that method returns early while it is null.
				printerbadgemenu = new BadgeView(this, view);
				printerbadgemenu.setBadgePosition(4);
			}
			
			bluetoothcloudPrinterStateChange();
		}

	    // Asks for BLUETOOTH_CONNECT only on the main device, when there are entries in
	    // bprinterItems and the permission check fails. The dialog cannot be cancelled, so the
	    // user must grant or refuse.
	    if(	true == GlobalVar._is_maindevice
		&& GlobalVar.bprinterItems.size() > 0
		&& !DevicePermissionUtil.checkHadBluetoothPermission(this)
		) {
			
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("蓝牙使用授权")
			.setMessage(getResources().getString(R.string.unbluetoothpermission))
			.setCancelable(false)
			.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(KcsMainActivity.this,new String[]{
						"android.permission.BLUETOOTH_CONNECT"
			        }, 0);
				}
			})
			.setNegativeButton(R.string.unagree,null)
			.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
			// hasdlg keeps the administrator tip from appearing on top of the permission dialog.
			hasdlg = true;
		}
	    
	    if (!hasdlg) {
			if(GlobalVar._is_administrator) {
				FriendlyPromit();
			}
		}
	}
	
	/**
	 * Runs connectToDevice_XY on each bprinterItems entry, then judmentPrinterState on each
	 * yprinterItems entry, one after another on a new thread so these calls stay off the main
	 * thread.
	 */
	private void tryPrinterStateTask() {
		new Thread(new Runnable() {
        	public void run() {
        		for (BPrinterItem printerItem : GlobalVar.bprinterItems) {
        			printerItem.connectToDevice_XY();
        		}
        		for (YPrinterItem printerItem : GlobalVar.yprinterItems) {
        			printerItem.judmentPrinterState();
        		}
        	}
        }).start();
	}
	
	/**
	 * Seat id -1000 opens ChooseListActivity and any other seat opens ShowBillActivity. Both use
	 * request 4097, so their results arrive in onActivityResult.
	 */
	public void ChooseListDialog() {
		if(GlobalVar.select_seatitem.getId() == -1000) {
			Intent intent = new Intent(this,ChooseListActivity.class);
			startActivityForResult(intent, 4097);	
		}else{
			Intent intent = new Intent(this,ShowBillActivity.class);
			startActivityForResult(intent, 4097);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every handled case requires request 4097, which this screen uses for all its child
		// activities; the result code chooses the action. The 8196, 8231, 8232, 8200 and 8215
		// branches read extras from data without a null check.
		if(    4097 == requestCode
			&& 8196 == resultCode
				) {
			 // With "quit" true the login is cleared and brokenThisProgram is called. Otherwise
			 // the title, sizes, category list and grid are all rebuilt.
			 boolean isquit = data.getBooleanExtra("quit",false);
			 if(isquit) {
				 GlobalVar.applicationContext.clearLoginAccount();
				 GlobalVar.applicationContext.brokenThisProgram();
			 }else{
				 setTitle(GlobalVar.select_seatitem.getName());

				 refreshUiSize();
			        
				 TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
				 titleFrag.loadFoodTypes();
					updateTitleSelect();
			 }
		}
		else if (    4097 == requestCode
				&& 8240 == resultCode
				) {
			GlobalVar.applicationContext.brokenThisProgram();
		}
		else if (4097 == requestCode
				&& R.layout.askseat == resultCode) {
			GlobalVar.applicationContext.brokenThisProgram();
		}
		else if (4097 == requestCode
				&& R.layout.askdlg == resultCode) {
			// Sends the whole task to the background without finishing this activity.
			moveTaskToBack(true);
		}
		else if (4097 == requestCode
				&& 8231 == resultCode) {
			// Adds one unit of the returned food at its base price, with empty spec and taste
			// strings.
			FoodItem foodItem = (FoodItem) data.getSerializableExtra("fooditem");
			AppendToChooseList(foodItem.getId(),foodItem.getPrice(),"","");
			AutoChangePracCountWhenNum1(foodItem.getId(),foodItem.getPrice(),"","");
		}
		else if (4097 == requestCode
				&& 8232 == resultCode) {
			// Missing extras default to food id 0 and price 0. The spec and taste strings become
			// part of the line's identity in AppendToChooseList.
			int foodid = data.getIntExtra("foodid", 0);
			float price = data.getFloatExtra("price",0);
			String specific = data.getStringExtra("sizemodels");
			String taste = data.getStringExtra("tastes");
			AppendToChooseList(foodid,price,specific,taste);
			AutoChangePracCountWhenNum1(foodid,price,specific,taste);
		}
		else if (4097 == requestCode
				&& 8200 == resultCode) {
			// When "isdown" is false, the line matching the returned item's food id, price,
			// sizemodels and tastes takes the returned count and practice. No match means no
			// change.
			boolean foruncommitted = data.getBooleanExtra("isdown", false);
			ChooseItem userChoosedItem = (ChooseItem) data.getSerializableExtra("choose");
			if(!foruncommitted) {
				ChooseItem selectChoosedItem = null;
				selectChoosedItem = GlobalVar.getSampleChooseItem(userChoosedItem.getFoodItem().getId()
							, userChoosedItem.getPrice()
							, userChoosedItem.getSizemodels()
							, userChoosedItem.getTastes(), "");
				if(null != selectChoosedItem) {
					selectChoosedItem.setCounts(userChoosedItem.getCounts());
					selectChoosedItem.setPratice(userChoosedItem.getPratice());
					updateTitleSelect();
				}
			}
		}
		else if (4097 == requestCode
				&& 8215 == resultCode) {
			// Same matching as the 8200 case, but the matching line is removed.
			boolean foruncommitted = data.getBooleanExtra("isdown", false);
			ChooseItem userChoosedItem = (ChooseItem) data.getSerializableExtra("choose");
			if(!foruncommitted) {
				ChooseItem selectChoosedItem = null;
				selectChoosedItem = GlobalVar.getSampleChooseItem(userChoosedItem.getFoodItem().getId()
							, userChoosedItem.getPrice()
							, userChoosedItem.getSizemodels()
							, userChoosedItem.getTastes(), "");
				if(null != selectChoosedItem) {
					GlobalVar.chooseItems.remove(selectChoosedItem);
					updateTitleSelect();
				}
			}
		}
		else if (4097 == requestCode
				&& 8195 == resultCode) {
			// Drops every selected line.
			GlobalVar.chooseItems.clear();
		}
		else{
            super.onActivityResult(requestCode,resultCode,data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kc_menu, menu);
		
		MenuItem menuItem = menu.findItem(R.id.actionmenu_search);
		mSearchView = (SearchView) menuItem.getActionView();
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search box empties the result list.
				GlobalVar.findFoodItems.clear();
				mSearchView.clearFocus();
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke reruns the search, so results follow the text as it is typed.
				SearchFoodsByQueryText(newText);
				return false;
			}
		});
        if(!GlobalVar._is_maindevice) {
        	// A secondary device hides the kc_menu items at positions 1 and 2.
        	menu.getItem(1).setVisible(false);
        	menu.getItem(2).setVisible(false);
        }
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.printerstate_item:
			Intent intent = new Intent(this, AllPrintersState.class);
			this.startActivity(intent);	
            break;
            
		case R.id.downloaddata_item:
			startActivity(new Intent(this, XcxXiadanForm.class));
			break;
			
		case R.id.mainmanger_item:
			// Started for result 4097, so MainManager's result codes, such as 8196, go through
			// onActivityResult above.
			Intent intentM = new Intent(this, MainManager.class);
			startActivityForResult(intentM,4097);
			break;
		}
		// super is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty query returns to the first category. Otherwise it collects every food whose code,
	 * help code or name contains the query and shows them as pseudo-category -1. For example, "AB"
	 * becomes "ab" and matches code "xab12".
	 */
	public void SearchFoodsByQueryText(String querytext) {
		GlobalVar.findFoodItems.clear();
		
		TitlesFragment titlefrag = (TitlesFragment)
				getSupportFragmentManager().findFragmentById(R.id.titles);
		if(null != titlefrag) {
			if (querytext.isEmpty()) {
				titlefrag.showDetails(0);
			} else {
				// Code and help code are lowercased like the query; the name is matched as stored.
				querytext = querytext.toLowerCase(Locale.CHINA);
				for (FoodItem item : GlobalVar.foodItems) {
					// Foods in type 10000 are left out of search results unless taochanPItem's
					// state is 1.
					if( 10000 == item.getFtypeid()
							&& 1 != GlobalVar.taochanPItem.getState()
							) continue;
					
					int codeidpos 		= "".indexOf(querytext);
					int pos 			= item.getCodeid().toLowerCase(Locale.CHINA).indexOf(querytext);
					int namepos 		= item.getName().indexOf(querytext);
					int helpcodepos 	= item.getHelpcode().toLowerCase(Locale.CHINA).indexOf(querytext);
					if(    -1 != codeidpos
						|| -1 != pos 
						|| -1 != namepos
						|| -1 != helpcodepos
						) {
						GlobalVar.findFoodItems.add(item);
					}
				}
				
				// Index -1 tells showDetails to show findFoodItems instead of a category.
				titlefrag.showDetails(-1);
			}
		}
	}

	/**
	 * Owns the category list and the food grid. The grid shows foodItemList for row mId, and mId
	 * -1 means search results. For administrators, the row one past the last category is the "+"
	 * entry.
	 */
	public static class TitlesFragment extends ListFragment {
		private GridView gridView;
		private List<FoodItem> foodItemList = new ArrayList<>();
		private List<Integer> ftypeidlist = new ArrayList<>();
	    private GridImageAdapter mAdapter;
	    /**
	     * Selected row, saved as "curChoice" and restored on recreation.
	     */
	    int mId = 0;
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			if (savedInstanceState != null) {
				mId = savedInstanceState.getInt("curChoice", 0);
			}

			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setVerticalScrollBarEnabled(false);
			getListView().setBackgroundColor(getResources().getColor(R.color.oceanblue));

			// The grid is looked up in the activity's layout, not the fragment's own view, so it
			// has to exist in kcsmain.
			gridView = (GridView) getActivity().findViewById(R.id.gv_pager);
			gridView.setOnItemClickListener(new OnGridViewItemClickListener());
			gridView.setOnItemLongClickListener(new OnGridViewItemLongClickListener());
			
			mAdapter = new GridImageAdapter(getActivity());
	        gridView.setAdapter(mAdapter);
		}
		
		/**
		 * ftypeidlist runs parallel to the list rows: row i maps to ftypeItems entry i's id. For
		 * example, 3 categories show 4 rows to an administrator, and row 3 is "+".
		 */
		public void loadFoodTypes() {
			gridView.setNumColumns(gridNumColumns);
			
			String[] fooditemArray;
			ftypeidlist.clear();
			if(GlobalVar._is_administrator) {
				fooditemArray = new String[GlobalVar.ftypeItems.size() + 1];
				int loop = 0;
				for (FtypeItem item : GlobalVar.ftypeItems) {
					fooditemArray[loop] = item.getName();
					ftypeidlist.add(item.getId());
					loop++;
				}
				fooditemArray[GlobalVar.ftypeItems.size()] = "+";
			}else{
				fooditemArray = new String[GlobalVar.ftypeItems.size()];
				int loop = 0;
				for (FtypeItem item : GlobalVar.ftypeItems) {
					fooditemArray[loop] = item.getName();
					ftypeidlist.add(item.getId());
					loop++;
				}
			}
			setListAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.simple_list_item_checkable_1,
					android.R.id.text1, fooditemArray));
			// Resets a stale selection to the first row, for example mId 7 with 5 categories
			// becomes 0. With no categories it becomes 0 and showDetails loads no foods.
			if(-1 > mId || mId >= GlobalVar.ftypeItems.size()) {
				mId = 0;
			}
			showDetails(mId);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", mId);
		}

		private void addDynamicNewFoodTypeItem() {
			Intent intent = new Intent(getActivity(),AUFTypeActivity.class);
			intent.putExtra("addorupdate", true);
			// Result 1 for 8226 reloads the category list; result 2 only redraws the current one.
			startActivityForResult(intent,8226);
		}

		@Override
		public void onListItemClick(ListView l, View v, int index, long id) {
			// The "+" row's index equals the category count, and only the administrator list has
			// that row.
			if(index == GlobalVar.ftypeItems.size()) {
				addDynamicNewFoodTypeItem();
				return;
			}
			showDetails(index);
		}
		/**
		 * Rebuilds foodItemList from scratch each call. Index -1 copies search results; otherwise
		 * it keeps foods whose type id equals ftypeidlist[index] and appends addnewFoodItem when
		 * set.
		 */
		void showDetails(int index) {
			mId = index;

			getListView().setItemChecked(mId, true);
			
			foodItemList.clear();
			if (-1 == mId) {
				for (int i = 0; i < GlobalVar.findFoodItems.size(); i++) {
					foodItemList.add(GlobalVar.findFoodItems.get(i));
				}
			} else if (GlobalVar.ftypeItems.size() > 0) {
				int _curFtypeId = ftypeidlist.get(mId);
				for (FoodItem item : GlobalVar.foodItems) {
					if (_curFtypeId == item.getFtypeid()) {
						foodItemList.add(item);
					}
				}
				if (null != GlobalVar.addnewFoodItem) {
					foodItemList.add(GlobalVar.addnewFoodItem);
				}
			}
			refreshGridView();
		}

		public void refreshGridView() {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Result 1 with data from an add-food screen redraws the current category.
			if(    8217 == requestCode 
				&& 1 == resultCode
				&& null != data
					) {
				showDetails(mId);
			}else if( 8226 == requestCode 
					&& 1 == resultCode
					) {
				loadFoodTypes();
			}else if( 8226 == requestCode 
					&& 2 == resultCode
					) {
				showDetails(mId);
			}else{
            super.onActivityResult(requestCode,resultCode,data);
			}
		}

		public class OnGridViewItemClickListener implements
				GridView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemId returns the position, so id is the index into foodItemList.
				FoodItem fitem = foodItemList.get((int) id);
				int foodid = fitem.getId();
				// A cell whose food id is Integer.MAX_VALUE opens an add screen instead of
				// selecting. Type 10000 opens AUTaochanActivity, any other type opens
				// AUFoodActivity with the current type id.
				if(Integer.MAX_VALUE == foodid) {
					if(10000 == ftypeidlist.get(mId)) {
						Intent intent = new Intent(getActivity(),AUTaochanActivity.class);
						intent.putExtra("addorupdate", true);
						intent.putExtra("ftypeid", 10000);
						// Started from the fragment, so result 8217 is delivered to the fragment's
						// onActivityResult.
						startActivityForResult(intent,8217);
					}else{
						Intent intent = new Intent(getActivity(),AUFoodActivity.class);
						intent.putExtra("addorupdate", true);
						intent.putExtra("ftypeid", (int) ftypeidlist.get(mId));
						startActivityForResult(intent,8217);
					}
					
					return;
				}
				((KcsMainActivity)getActivity()).ChooseCurrentFood(foodid);
	        }
		}
		
		/**
		 * A long press removes every selected line of that food, whatever its price or spec.
		 * Returning true consumes the press so no click follows.
		 */
		public class OnGridViewItemLongClickListener implements
		GridView.OnItemLongClickListener {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				FoodItem fitem = foodItemList.get((int) id);
				int foodid = fitem.getId();
	            if(Integer.MAX_VALUE != foodid) {
	            	if(GlobalVar.select_seatitem == null) {
	            		return true;
	    			}
	            	((KcsMainActivity)getActivity()).LoseFromChooseList(foodid);
	            }
				return true;
			}
		}

		private class GridImageAdapter extends BaseAdapter {
			private LayoutInflater 		factory 		= null;
			private final Context 			mContext;
			
			public GridImageAdapter(Context context) {
				mContext = context;
				factory = LayoutInflater.from(mContext);
			}
			
			@Override
			public int getCount() {
				return foodItemList.size();
			}

			@Override
			public Object getItem(int position) {
				return foodItemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			class ViewHolder {
				ImageView 					markImageView;
				LinearLayout 				llfoodLayout;
				ToggerView 					toggerView;
				TextView 					textnameView;
				TextView 					textpriceView;
			}
			
			// 取同一行中最高的菜品高度
			private int canWrapLine(int position) {
				// Starts from WRAP_CONTENT (-2), so the returned height is at least that. For
				// example, with 3 columns position 4 falls in row 1, checking positions 3 to 5.
				// Heights 120, 0 and 150 give 150.
				int maxheight = WindowManager.LayoutParams.WRAP_CONTENT;
				int index = position / gridNumColumns;
				for (int i = 0; i < gridNumColumns; i++) {
					int pos = index * gridNumColumns + i;
					// The last row may be short, so the scan stops at the end of the list.
					if(pos >= foodItemList.size()) {
						break;
					}
					int _height = foodItemList.get(pos).getHeight();
					if(_height > maxheight) {
						maxheight = _height;
					}
				}
				return maxheight;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FoodItem fooditem = foodItemList.get(position);
				ViewHolder holder;
				// The add cell always gets a freshly inflated view, even when a recycled one is
				// offered. The view id is set to the food id.
				if (convertView== null
					|| Integer.MAX_VALUE == fooditem.getId()
						) {
					convertView = factory.inflate(R.layout.diancai_grid_fragment, null);
					convertView.setId(fooditem.getId());
					holder = new ViewHolder();
					holder.markImageView = (ImageView) convertView.findViewById(R.id.news_picture);
					holder.llfoodLayout = (LinearLayout) convertView.findViewById(R.id.ll_foodcontent);
					holder.toggerView = (ToggerView) holder.llfoodLayout.findViewById(R.id.view_diancai);
					holder.textnameView = (TextView) holder.llfoodLayout.findViewById(R.id.food_name);
					holder.textpriceView = (TextView) holder.llfoodLayout.findViewById(R.id.food_price);
					convertView.setTag(holder);
				} else {
					if (convertView.getId() != fooditem.getId()) {
						convertView.setId(fooditem.getId());
						Log.d("getViewgetViewgetView", "convertView is okay!");
					}
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Type 10000 gets its own selector, other positive types the normal one, and types
				// 0 or below a transparent background.
				if(fooditem.getFtypeid() > 0) {
					if(10000 == fooditem.getFtypeid()) {
						convertView.setBackgroundResource(R.drawable.popupselector_taochan);
					}else{
						convertView.setBackgroundResource(R.drawable.popupselector);
					}
				}else{
					convertView.setBackgroundResource(R.color.transparent);
				}
				
				ImageView 			markImageView 		= holder.markImageView;
				LinearLayout 		llfoodLayout 		= holder.llfoodLayout;
				ToggerView 			toggerView 			= holder.toggerView;
				TextView 			textnameView 		= holder.textnameView;
				TextView 			textpriceView 		= holder.textpriceView;
                
				if(_sheet == 1) {
					markImageView.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams markLayoutParams = markImageView.getLayoutParams();
					markLayoutParams.height = photo_gridview_realheight;
					markImageView.setLayoutParams(markLayoutParams);
				}else{
					markImageView.setVisibility(View.GONE);
				}
				
				// Every cell in a row takes the row's tallest height, so cells in the same row
				// line up.
				llfoodLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
						,canWrapLine(position)));
				llfoodLayout.setBackgroundResource(R.color.transparent);
				
				textnameView.setText(fooditem.getName());
				int color = Color.WHITE;
				String priceStr;
				// A sold-out food shows red text, a food with size models shows the model count in
				// yellow, and any other food shows price per unit in white.
				if(fooditem.isGuqing()) {
					color = Color.RED;
					priceStr = "[沽清]";	
				}else{
					if(fooditem.getSizemodels().length() > 0) {
						List<?> szmodels = GlobalVar.DecodeSizeModels(fooditem.getSizemodels());
						color = Color.YELLOW;
						priceStr = "["+szmodels.size()+"种规格]";
					}else{
						priceStr = "￥"+GlobalVar.getSmartF(fooditem.getPrice()) + "/" + fooditem.getUnit();
					}
				}
                
				textpriceView.setTextColor(color);
				textpriceView.setText(priceStr);
				
                // Each ToggerView gets one badge, created on first use and kept on the view, so
                // recycled views reuse it.
                if(null == toggerView.getBadge()) {
                	BadgeView badgemenu = new BadgeView(getActivity(), toggerView);
                	badgemenu.setBadgePosition(5);
                	badgemenu.setTextSize(12);
                	badgemenu.setText("");
                	toggerView.setBadge(badgemenu);
                }
                // The badge and toggle appear only when this food has a selected count above 0;
                // otherwise both are hidden.
                float _count = GlobalVar.hadChoosedCounts(fooditem.getId());
                if (_count > 0) {
                	 toggerView.getBadge().setText(GlobalVar.getSmartF(_count));
                	 toggerView.getBadge().show();
                     toggerView.setVisibility(View.VISIBLE);
                } else {
                	 toggerView.getBadge().setText("");
                	 toggerView.getBadge().hide();
                	 toggerView.setVisibility(View.GONE);
                }

				// load photo
				if(Integer.MAX_VALUE == fooditem.getId()) {
					textnameView.setText("");
					textpriceView.setText("");
					
					if(_sheet == 1) {
						markImageView.setImageBitmap(null);
						markImageView.setBackgroundResource(R.drawable.dyaddmax);
					}else{
						llfoodLayout.setBackgroundResource(R.drawable.dyaddmin);
					}
				}else{
					if(_sheet == 1) {
						// The photo URL is built from the server address, the current phone and
						// the food id.
						String _url = WebPostAndroidWorker._webserver_address + "/photos/p"+GlobalVar.current_phone + "/food"+fooditem.getId()+".png";
						markImageView.setBackgroundResource(R.color.transparent);
						GlideUtil.loadImage(mContext, _url, markImageView);
					}
				}
				return convertView;
			}
			
		}
	}

	/**
	 * The back key opens this prompt with request 4097. A result of R.layout.askdlg moves the task
	 * back, and R.layout.askseat calls brokenThisProgram.
	 */
	private void quitFanShuActivity() {
		Intent intent = new Intent(this, AskingDialog.class);
		intent.putExtra("onlyshow", false);
		intent.putExtra("content", "关闭程序或退到后台？");
		startActivityForResult(intent,4097);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so the activity is never finished by the key itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitFanShuActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A line is identified by food id, price, spec and taste, with "" for the last match argument.
	 * A match gains one unit; otherwise a new line starts at count 1 with state 0 and an empty
	 * practice. Tapping a plain food twice gives one line with count 2.
	 */
	public void AppendToChooseList(int foodid,float price,String specfic,String taste) {
		FoodItem fooditem  = GlobalVar.getFoodItemByid(foodid);
		ChooseItem selectChoosedItem = GlobalVar.getSampleChooseItem(foodid,price,specfic,taste,"");
        if(null != selectChoosedItem) {
      	  selectChoosedItem.setCounts(selectChoosedItem.getCounts() + 1);
        }else{
      	  	ChooseItem userChoosedItem = new ChooseItem();
			userChoosedItem.setFoodItem(fooditem);
			userChoosedItem.setCounts(1);
			userChoosedItem.setPratice("");
			userChoosedItem.setState(0);
			userChoosedItem.setPrice(price);
			userChoosedItem.setSizemodels(specfic);
			userChoosedItem.setTastes(taste);
			GlobalVar.chooseItems.add(userChoosedItem);
        }
        updateTitleSelect();
	}
	
	/**
	 * 选一份，修一种作法
	 */
	private void AutoChangePracCountWhenNum1(int foodid,float price,String specfic,String taste) {
		PreferenceUtils pfUtils = new PreferenceUtils(this);
		if(pfUtils.readChooseCountWhenNum1SwitchState()) {
			ChooseItem selectChoosedItem = GlobalVar.getSampleChooseItem(foodid,price,specfic,taste,"");
			if(selectChoosedItem != null) {
				if(1 == selectChoosedItem.getCounts()) {
					Intent intent = new Intent(this, PracticeNewDialog.class);
					intent.putExtra("choose", selectChoosedItem);
					intent.putExtra("isdown", false);
					intent.putExtra("itemid", -1);
					startActivityForResult(intent,4097);
				}
			}
        }
	}

	/**
	 * 用户点选菜品
	 */
	public void ChooseCurrentFood(int foodid) {
		FoodItem fooditem  = GlobalVar.getFoodItemByid(foodid);
		if(fooditem.isGuqing()) {
			return;
		}
		float price = fooditem.getPrice();
        // For type 10000, the first pick with no matching line at base price opens
        // ChooseTaochanPanel. Later picks add another unit directly.
        if(10000 == fooditem.getFtypeid()) {
        	ChooseItem selectChoosedItem = null;
			selectChoosedItem = GlobalVar.getSampleChooseItem(fooditem.getId()
					,price,"","","");
        	if(selectChoosedItem==null) {
        		Intent intent = new Intent(this, ChooseTaochanPanel.class);
         		intent.putExtra("fooditem", fooditem);
         		startActivityForResult(intent,4097);
			}else{
				AppendToChooseList(foodid,price,"","");
				AutoChangePracCountWhenNum1(foodid,price,"","");
			}
        }else{
        	// A food with size models or tastes goes through ChooseGuigePanel. Any other food is
        	// added directly at its base price.
        	if(fooditem.getSizemodels().length() > 0 || fooditem.getTastes().length() > 0) {
        		Intent intent = new Intent(this, ChooseGuigePanel.class);
         		intent.putExtra("fooditem", fooditem);
         		startActivityForResult(intent,4097);
        	}else{
        		AppendToChooseList(foodid,price,"","");
    			AutoChangePracCountWhenNum1(foodid,price,"","");
        	}
        }
	}

	/**
	* 不想要这个菜啦! 统统删掉
	*/
	public void LoseFromChooseList(int foodid) {
		// Matches are collected first and removed afterwards, because removing from chooseItems
		// during the for-each loop would throw ConcurrentModificationException.
		List<ChooseItem> toremove = new ArrayList<>();
		for (ChooseItem choosedItem : GlobalVar.chooseItems) {
			if(foodid == choosedItem.getFoodItem().getId()) {
				toremove.add(choosedItem);
			}
		}
		int c = toremove.size();
		if(c > 0) {
			boolean isdel = GlobalVar.chooseItems.removeAll(toremove);
			if(isdel) {
				updateTitleSelect();
			}
		}
	}
	
	/**
	 * Empties the selection and redraws right away.
	 */
	void clearUnDownFoodList() {
		GlobalVar.chooseItems.clear();
		updateTitleSelect();
	}
	
	/**
	 * One listener type serves all three buttons, telling them apart by view identity.
	 */
	private class onWorkButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == btn_clearundownfood) {
				clearUnDownFoodList();
			}else if(v == btn_guqing) {
				Intent intent = new Intent(KcsMainActivity.this,GuqingLand.class);
				startActivityForResult(intent, 4097);
			}else if(v == btn_querybill) {
				Intent intent = new Intent(KcsMainActivity.this, QueryBillActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Fetches the pending-order count from the server and shows it on xdcounterbadgemenu.
	 */
	private class RefreshXiadanTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String counter) {
			int num = 0;
			// A null, empty or non-numeric reply counts as 0, which hides the badge. For example,
			// "3" shows 3.
			if(null != counter && counter.length() > 0) {
				try {
					num = Integer.parseInt(counter);
				} catch (Exception e) {
				}
			}
			if(null == xdcounterbadgemenu) {
				return ;
			}
			if (num > 0) {
				xdcounterbadgemenu.show();
			} else {
				xdcounterbadgemenu.hide();
			}
			xdcounterbadgemenu.setText(String.valueOf(num));
		}

		@Override
		protected String doInBackground(String... name) {
			String _url = WebPostAndroidWorker.weburl_xcxxiadanpage;
			// The request body is a form string with the action code and the current phone.
			String jsondata = "code=get-xcxxiadan-counts&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(_url, jsondata);
		}
	}
	
	public void registerBoradcastReceiver(){
		IntentFilter filter = new IntentFilter();
    	filter.addAction("com.dalradex.broadcast.msg.tryconnectprinter");
    	filter.addAction("com.dalradex.broadcast.msg.printerstatechange");
    	filter.addAction("com.dalradex.broadcast.msg.mainposstate");
    	filter.addAction("com.dalradex.broadcast.msg.guqingchange");
    	filter.addAction("com.dalradex.broadcast.msg.staffpermission");
		filter.addAction("com.dalradex.broadcast.msg.xiadandownbill");
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Dispatches on the action string; compareTo returning 0 means an exact match.
	 */
	private class ServerBroadcastReceiver extends BroadcastReceiver 	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().compareTo("com.dalradex.broadcast.msg.tryconnectprinter") == 0) {
				// Only the main device reacts. A missing printer id arrives as -1.
				if(GlobalVar._is_maindevice) {
					int _bprinterid = intent.getIntExtra("bprinterid", -1);
					checkLinkBluetoothPrinter(_bprinterid);
				}
			}else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.printerstatechange") == 0) {
				bluetoothcloudPrinterStateChange();
			}else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.mainposstate") == 0) {
				String content = intent.getStringExtra("content");
				Toast.makeText(GlobalVar.applicationContext, content, Toast.LENGTH_LONG).show();
			}else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.guqingchange") == 0) {
				String guqing = intent.getStringExtra("guqing");
				// Applies the received sold-out data to all foods, then redraws the grid so prices
				// show the sold-out mark.
				GlobalVar.updateAllFoodGuqingState(guqing);
				TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
				titleFrag.refreshGridView();
			}else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.staffpermission") == 0) {
				String staffcontent = intent.getStringExtra("staffcontent");
				// Shows the received staff text in a ToastDialog activity.
				Intent intent_ = new Intent(KcsMainActivity.this,ToastDialog.class);
				intent_.putExtra("content", staffcontent);
				startActivity(intent_);
			}
			else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.xiadandownbill") == 0) {
				// A downloaded order triggers a fresh count fetch, on the main device only.
				refreshXiadanBills();
			}
		}
	}

}

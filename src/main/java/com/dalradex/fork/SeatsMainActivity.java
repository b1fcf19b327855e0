/*
 * Shows the restaurant seat grid for one floor and keeps each seat's state in step with the
 * server. Floors from GlobalVar.floorItems fill the action bar drop-down, and picking one filters
 * GlobalVar.seatItems into the seatItems list the grid adapter draws. Seat state is pulled by
 * SyncSeatStateTask at startup, on restart, on certain broadcasts and every minute from a timer,
 * and each run writes into the shared GlobalVar seat objects. A tap on a seat asks the server
 * whether it is free or used, then either offers to open it or goes to its bill. Results from the
 * launched screens come back through onActivityResult, which closes, swaps or merges seats,
 * reloads the lists, or exits.
 */
package com.dalradex.fork;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.readystatesoftware.viewbadger.BadgeView;
import com.dalradex.alipush.ActivityCollector;
import com.dalradex.alipush.SwyActivity;
import com.dalradex.function.FloorAdapter;
import com.dalradex.manager.AUFloorActivity;
import com.dalradex.manager.AUSeatActivity;
import com.dalradex.manager.MainManager;
import com.dalradex.print.AllPrintersState;
import com.dalradex.print.BluetoothPrinterConnect;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SeatsMainActivity extends SwyActivity {
	public static final String TAG = SeatsMainActivity.class.getSimpleName();
	
	/**
	 * Assigned in onCreate; onActivityResult resets its column count when settings return.
	 */
	private GridView gv_seats = null;  	
	/**
	 * Id of the floor whose seats are shown; -1 means none is chosen yet, and LoadSeatsList then
	 * leaves the grid empty.
	 */
	private int floorid = -1;
	/**
	 * Default only; onCreate and the settings return path overwrite it from preferences, and the
	 * adapter divides the screen width by it to size each cell.
	 */
	private int gridNumColumns = 4;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while this
	 * activity exists.
	 */
	private ServerBroadcastReceiver mbReceiver = new ServerBroadcastReceiver();	
	private SeatGridAdapter mSeatGridAdapter = null;

	/**
	 * Both badges stay null on a non-main device or when the menu item view can't be found, and
	 * every badge update checks for null first.
	 */
	private BadgeView printerbadgemenu = null;
	private BadgeView xdcounterbadgemenu = null;

    
	/**
	 * A daemon timer, so it does not keep the process alive; stopTimerSync cancels it, and a
	 * cancelled Timer can't be scheduled again.
	 */
	private Timer timer = new Timer(true);  
    /**
     * Scheduled by startTimerSync to fire first after 10 seconds and then every 60 seconds.
     */
    private TimerTask task = new  TimerTask(){    
        public void run() {    
        		Log.d(TAG, "......timerTask run......");
            new SyncSeatStateTask().execute(); 
        }    
    };  
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		
		// Full screen and keep-screen-on suit a device left showing the seat board.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);		
		
	 	setContentView(R.layout.seatsmain);
	 	setTitle(R.string.welcome);

 		ActionBar actionbar = getActionBar();
	 	actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	 	actionbar.setDisplayShowCustomEnabled(true);
	 	actionbar.setDisplayShowTitleEnabled(false);
	 	
	 	// The logo tells the operator whether this device is the main device or a secondary one.
	 	if(GlobalVar._is_maindevice)
	 		actionbar.setLogo(R.drawable.zhuji);
	 	else
	 		actionbar.setLogo(R.drawable.fenji);
	 	
		// Column count comes from saved preferences and must be set before the adapter sizes its
		// cells.
		PreferenceUtils psu = new PreferenceUtils(this);
    gridNumColumns = psu.readSeatGridColumns();

    gv_seats = (GridView) findViewById(R.id.gv_seats);	 	            
		gv_seats.setNumColumns(gridNumColumns);
		
	 	mSeatGridAdapter = new SeatGridAdapter(this);    
    gv_seats.setAdapter(mSeatGridAdapter);  
    gv_seats.setOnItemClickListener(new onSeatItemClickListener());  

		registerBoradcastReceiver();	
		
		// A secondary device warns at once when the main device's login state is anything but
		// "on"; the dialog only informs and needs no answer.
		if (!GlobalVar._is_maindevice) {
			if(GlobalVar.mainpos_login_state.compareTo("on") != 0) {
					
				AlertDialog oDialog = (new AlertDialog.Builder(this, R.style.customDialog))
						.setTitle("主机离线")
						.setMessage(getResources().getString(R.string.mainposloginoffpromit))
						.setCancelable(true)
						.setPositiveButton(R.string.okay, null)
					.create();
					  
					oDialog.setCanceledOnTouchOutside(true);
					oDialog.show(); 
			}		
		}
		
		// Loads floors, seats and state, starts the timer and printer checks.
		LoadDatasForUi();
		
		if(GlobalVar._is_maindevice) {
			// Deferred by one second; the menu item views looked up by id may not exist earlier,
			// and if they are still missing the badges simply stay null.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					LoadBadeviews();
				}
			}, 1000);
		}
  }
	
	/**
	 * Toggles the soft keyboard for whichever window has focus, showing it if hidden and hiding it
	 * if shown.
	 */
	public static void chageInputState(Context context) {
		InputMethodManager inputManager = (InputMethodManager)
				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Hides the keyboard tied to the window of the given view; the view must be attached for its
	 * window token to be valid.
	 */
	public static void closeKeyboard(Context context, View editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);	
	}	
	
	/**
	 * Marks the seat free in the shared GlobalVar list; an unknown id does nothing, with no toast.
	 */
	void closeSeat(int closeId, String closeName) {
		SeatItem item = GlobalVar.getSeatItemByid(closeId);
		if(item != null) {
			item.setState(0);			
			if(mSeatGridAdapter != null) {
				mSeatGridAdapter.notifyDataSetChanged();
			}
			
			Toast.makeText(this, "桌位[" + closeName + "]关闭!", Toast.LENGTH_LONG).show();	
		}
	}
	
	/**
	 * Applies only when the source seat is used (1) and the target free (0); the two states then
	 * swap, e.g. from 1 to 0 and to 0 to 1. Any other pair is ignored.
	 */
	void changeSeat(SeatItem from, SeatItem to) {
		if(1 == from.getState() && to.getState() == 0) {
			from.setState(0);
			to.setState(1);
		  if(mSeatGridAdapter != null) {
		  	mSeatGridAdapter.notifyDataSetChanged();
		  }
		
			Toast.makeText(this, "桌位[" + from.getName() + "]与[" + to.getName() + "]交换!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Applies only when both seats are used; the target becomes free while the source stays used,
	 * since its order absorbs the other.
	 */
	void collipseSeat(SeatItem from, SeatItem to) {
		if(1 == from.getState() && 1 == to.getState()) {
			to.setState(0);
		  if(mSeatGridAdapter != null) {
		  	mSeatGridAdapter.notifyDataSetChanged();
		  }
		
			Toast.makeText(this, "桌位[" + to.getName() + "]并入[" + from.getName() + "]!", Toast.LENGTH_LONG).show();
		}		
	}
	
  protected void onActivityResult(int requestCode, int resultCode, Intent data)   
  {   
  	// Every result from screens opened with request 4097 is told apart by result code; each branch
  	// reads its own extras, and data must be non-null for the branches that read it.
  	if(4097 == requestCode && 8195 == resultCode) {
  		int closeId = data.getIntExtra("id", -1);
  		String closeName = data.getStringExtra("name");
  		
  		closeSeat(closeId, closeName);
  	}
  	else if(4097 == requestCode && 8212 == resultCode) {
  		int fromid = data.getIntExtra("fromid", -1);
  		int toid = data.getIntExtra("toid", -1);
  			
  		SeatItem fromItem = GlobalVar.getSeatItemByid(fromid);
  		SeatItem toItem = GlobalVar.getSeatItemByid(toid);
  		
  		if(fromItem != null && toItem != null)
  			changeSeat(fromItem, toItem);
  	}
  	else if(4097 == requestCode && 8225 == resultCode) {
  		int fromid = data.getIntExtra("fromid", -1);
  		int coid = data.getIntExtra("coid", -1);
  		
  		SeatItem fromItem = GlobalVar.getSeatItemByid(fromid);
  		SeatItem coItem = GlobalVar.getSeatItemByid(coid);
  		
  		if(fromItem != null && coItem != null)
  			collipseSeat(fromItem, coItem);  		
  	}
  	else if(4097 == requestCode && 8196 == resultCode) {
  		if (data.getBooleanExtra("quit", false)) {
  			GlobalVar.applicationContext.clearLoginAccount();
  			GlobalVar.applicationContext.brokenThisProgram();
  		}
  		else {
  			PreferenceUtils psu = new PreferenceUtils(this);  
  			gridNumColumns = psu.readSeatGridColumns();
  			gv_seats.setNumColumns(gridNumColumns);
				LoadFloorsList();
  			LoadSeatsList(floorid);
  		}
  	}
  	else if(4097 == requestCode && 8240 == resultCode) {
			GlobalVar.applicationContext.brokenThisProgram();  		
  	}  	
  	else if(4097 == requestCode && R.layout.askseat == resultCode) {
			GlobalVar.applicationContext.brokenThisProgram();
  	}  	
  	else if(4097 == requestCode && R.layout.askdlg == resultCode) {
  		this.moveTaskToBack(true);
  	}
  	else if(requestCode == 8224 && resultCode == 1) {
  		LoadSeatsList(floorid);
  	}
		else if(requestCode == 8227 && resultCode == 1) {
			LoadFloorsList();
		}
  	else if(requestCode == 8227 && resultCode == 2) {
  		selectDropListItem();
  	}
  	else
  		super.onActivityResult(requestCode, resultCode, data);  	
  }     
  
	/**
	 * Opened from the drop-down's extra entry; its result arrives under request 8227.
	 */
	private void addDynamicNewFloorTypeItem() {
		Intent intent = new Intent(this, AUFloorActivity.class);
		intent.putExtra("addorupdate", true);
		startActivityForResult(intent, 8227);
	}
 
	/**
	 * Finds the list index of floorid and selects it; when floorid is -1 or not found, the first
	 * floor (index 0) is chosen.
	 */
	private void selectDropListItem() {
		int selected = 0;
		for (int i = 0; i < GlobalVar.floorItems.size(); i++) {
			FloorItem item = GlobalVar.floorItems.get(i);
			if (item.getId() == floorid) {
				selected = i;
				break;
			}
		}
		ActionBar bar = getActionBar();
		bar.setSelectedNavigationItem(selected);
	}

	 public class OnFloorNavigationListener implements ActionBar.OnNavigationListener {
  	 public boolean onNavigationItemSelected(int itemPosition, long itemId) {		
			Log.d(TAG, "OnFloorNavigationListener");
  		// The index one past the last floor is the add entry that LoadFloorsList appends only for
  		// administrators.
  		if (itemPosition == GlobalVar.floorItems.size()) {// add item
  			addDynamicNewFloorTypeItem();
  		}
  		else {
				// Any other index maps straight to a floor, whose seats then replace the grid
				// contents.
				FloorItem item = GlobalVar.floorItems.get(itemPosition);
				floorid = item.getId();
	  		LoadSeatsList(floorid);
  		}
  		
	  	// Returning false reports the selection as not handled to the action bar.
	  	return false;
  	 }
   }  
	 
		/**
		 * Rebuilds the drop-down from GlobalVar.floorItems each call, with a fresh listener, so
		 * list positions always match floorItems indexes.
		 */
		public void LoadFloorsList() {
			int nFloorCount = GlobalVar.floorItems.size();
			List<String> floorlist = new ArrayList<String>();
	
			for (int i = 0; i < nFloorCount; i++) {
				FloorItem item = GlobalVar.floorItems.get(i);
	
				floorlist.add("厅室： " + item.getName());
			}
			if(GlobalVar._is_administrator)
				floorlist.add("＋添加厅室");
	
			ActionBar actionbar = getActionBar();
			FloorAdapter floorLayoutAdapter = new FloorAdapter(getLayoutInflater(),
					(String[]) floorlist.toArray(new String[floorlist.size()]));
			actionbar.setListNavigationCallbacks(floorLayoutAdapter,
					new OnFloorNavigationListener());
			// Skipped when there are no floors and no add entry, since there is nothing to select.
			if(floorlist.size() > 0)
				selectDropListItem();		
		}	    	 
  	 
		/**
		 * Fills the adapter's list in place: seats on the given floor in GlobalVar order, then the
		 * add-seat tile if one exists. With no floors or id -1 the list stays empty.
		 */
		public void LoadSeatsList(int flooridSelected) {
			seatItems.clear();

			if(GlobalVar.floorItems.size() > 0 && -1 != flooridSelected) {
				for (SeatItem seat : GlobalVar.seatItems) {
					if (flooridSelected == seat.getFloorid())
						seatItems.add(seat);
				}
				if(GlobalVar.addnewSeatItem != null)
					seatItems.add(GlobalVar.addnewSeatItem);
			}
	 	mSeatGridAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Returning to this screen pulls fresh seat state and the order count, since other screens may
	 * have changed them.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart(); 
		
		new SyncSeatStateTask().execute(); 
		refreshXiadanBills();
	}
	     
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only the manager screen is started for a result; the other two items fall through to the
		// superclass.
		if (itemId == R.id.printstate_item)
		{
  		Intent intent = new Intent(this, AllPrintersState.class);
  		startActivity(intent);		
		}
		else if (itemId == R.id.quitdiancai_item)
		{
			Intent intent = new Intent(this, MainManager.class);
			startActivityForResult(intent, 4097);
			return true;
		}
		else if (itemId == R.id.xcxxiadan_item)
		{
  		Intent intent = new Intent(this, XcxXiadanForm.class);
  		startActivity(intent);					
		}
				
		return super.onOptionsItemSelected(item); 
	}
	     
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.seat_menu, menu);
		
		// Secondary devices hide the first two items of the inflated menu by position.
		if(!GlobalVar._is_maindevice) {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
		}
		
		return true;  
	}
	
  public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back doesn't close the activity directly; AskingDialog's answer is handled in
		// onActivityResult under request 4097.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
  		Intent intent = new Intent(this, AskingDialog.class);
  		intent.putExtra("onlyshow", false);
  		intent.putExtra("content", "关闭程序或退到后台？");
  		startActivityForResult(intent, 4097);			
  		
			return true;
		}
				
  	
  	return super.onKeyDown(keyCode, event);
  }
  
	@Override
	protected void onDestroy() {
		// Unregister before the activity goes so the receiver can't run against it afterwards.
		unregisterReceiver(mbReceiver); 
		
		stopTimerSync();	
		
		super.onDestroy();
	}
	
	/**
	 * Used for the seat with id -1000; the seat is passed through GlobalVar rather than through
	 * the intent.
	 */
	public void beginKuaichanWaimai(SeatItem item) {
			GlobalVar.select_seatitem = item;
			startActivityForResult(new Intent(this, KcsMainActivity.class), 4097);		
	}
	
	/**
	 * Looks up the seat by id in GlobalVar.seatItems and stores it as the selected seat; if no
	 * seat matches, no screen is started.
	 */
	public void beginChooseFoods(int seatid, boolean iskuaichan) {
		boolean find = false;
		for(SeatItem item : GlobalVar.seatItems) {
			if(item.getId() == seatid) {
				GlobalVar.select_seatitem = item;
				find = true;
				break;
			}
		}	
		
		if(find) {
		// When iskuaichan is false, the bill screen opens with "gotochoose" set so it goes on to
		// food choice.
		if(iskuaichan) {
			startActivityForResult(new Intent(this, KcsMainActivity.class), 4097);		
		}
		else {
	  	Intent intent = new Intent(this, ShowBillActivity.class);
			intent.putExtra("gotochoose", true);			  	
	  	startActivityForResult(intent, 4097);	
	  }}
	}		
	
	/**
	 * Listens only for this app's own actions; RECEIVER_NOT_EXPORTED keeps other apps from
	 * delivering them.
	 */
	public void registerBoradcastReceiver() {  
    IntentFilter myIntentFilter = new IntentFilter();  
    myIntentFilter.addAction("com.dalradex.broadcast.msg.statechange");
    myIntentFilter.addAction("com.dalradex.broadcast.network.opened");
    myIntentFilter.addAction("com.dalradex.broadcast.msg.tryconnectprinter"); 
    myIntentFilter.addAction("com.dalradex.broadcast.msg.printerstatechange");
    myIntentFilter.addAction("com.dalradex.broadcast.msg.mainposstate");
    myIntentFilter.addAction("com.dalradex.broadcast.msg.guqingchange");
    myIntentFilter.addAction("com.dalradex.broadcast.msg.staffpermission");
		myIntentFilter.addAction("com.dalradex.broadcast.msg.xiadandownbill");
    
    //注册接收    
    ContextCompat.registerReceiver(this, mbReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);  		
	}
	private class ServerBroadcastReceiver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) {  
    	// Actions are matched by exact string equality, and unknown actions are ignored.
    	if(intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange") == 0) {  //状态改变
    		new SyncSeatStateTask().execute(); 
			}
    	else if(intent.getAction().compareTo("com.dalradex.broadcast.network.opened") == 0) { //网络联通   
    		new SyncSeatStateTask().execute(); 
    	}
    	else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.tryconnectprinter") == 0) {
    		if(GlobalVar._is_maindevice) {
    			int bprinterid = intent.getIntExtra("bprinterid", -1);
    			checkLinkBluetoothPrinter(bprinterid);
    		}
    	}
    	else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.printerstatechange") == 0) {
    			bluetoothcloudPrinterStateChange();
    	}
    	else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.mainposstate") == 0) {
    		String content = intent.getStringExtra("content");
    		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();	    		
    	}
			else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.guqingchange") == 0) {
				// The raw string is handed to GlobalVar to update every food's state; it isn't
				// parsed here.
				String guqing = intent.getStringExtra("guqing");
				GlobalVar.updateAllFoodGuqingState(guqing);
			}
			else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.staffpermission") == 0) {
	    	// The message is shown in its own dialog activity rather than a toast.
	    	String staffcontent = intent.getStringExtra("staffcontent");	

	    	Intent staffintent = new Intent(SeatsMainActivity.this,ToastDialog.class);
		  	staffintent.putExtra("content", staffcontent);
		  	startActivity(staffintent);				
			}
    	else if(intent.getAction().compareTo("com.dalradex.broadcast.msg.xiadandownbill") == 0) {
    		refreshXiadanBills();
    	}
		}		
	}   	
	
	/**
	 * Starts the connect screen only when one isn't already open, so repeated broadcasts don't
	 * stack copies.
	 */
	private void checkLinkBluetoothPrinter(int printerid){
		if(!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)) {
  			Intent xintent = new Intent(this, BluetoothPrinterConnect.class); 
  	  	xintent.putExtra("bprinterid", printerid);  	
  			startActivity(xintent);
  		}				
	}
	
	/**
	 * Counts every printer in both lists whose online flag isn't 1, e.g. two Bluetooth printers
	 * with one offline plus one other printer offline gives 2. The badge shows that count and is
	 * hidden at 0.
	 */
	private void bluetoothcloudPrinterStateChange() {
 		if(GlobalVar._is_maindevice) {
	 		if(printerbadgemenu != null) {
	 			int offlineprinter = 0;
	 			for(int i=0; i<GlobalVar.bprinterItems.size(); i++) {
	 				BPrinterItem printer = GlobalVar.bprinterItems.get(i);
	 				
	 				if(printer.getOnline() != 1)
	 					offlineprinter ++;
	 			}
	 			for(int i=0; i<GlobalVar.yprinterItems.size(); i++) {
					YPrinterItem printer = GlobalVar.yprinterItems.get(i);
					if(printer.getOnline() != 1)
						offlineprinter ++;
				}
	 			if(offlineprinter > 0)
	 				printerbadgemenu.show();
	 			else
	 				printerbadgemenu.hide();
	 			
	 			printerbadgemenu.setText(String.valueOf(offlineprinter));
	 		}
 		}		
	}
	
	/**
	 * Updates the first seat with a matching id; ids not in the list are ignored.
	 */
	private void matchStateToSeat(int id, int state, String usedtimes, float usedmoney) {
		for(SeatItem oneseat : GlobalVar.seatItems) {
			if(oneseat.getId() == id) {
				oneseat.setState(state);
				oneseat.setUsedtimes(usedtimes);
				oneseat.setUsedmoneys(usedmoney);
				break;
			}
		}
	}
	
	/**
	 * The dialog appears while the saved flag is true; the neutral button clears the flag so it
	 * never shows again.
	 */
	private void FriendlyPromit() {
		final PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		if(preferenceUtils.readShowMeAgin()) {
			AlertDialog oDialog = (new AlertDialog.Builder(this, R.style.customDialog))
					.setTitle("友情提示")
					.setMessage(getResources().getString(R.string.firendlypromitcontents))
					.setCancelable(true)
					.setNegativeButton(R.string.close, null)
					.setNeutralButton(R.string.notshowmeagin, new DialogInterface.OnClickListener() {
											
						@Override
						public void onClick(DialogInterface dialog, int which) {
							preferenceUtils.saveShowMeAgin(false);
						}
					})
				.create();
				  
			oDialog.setCanceledOnTouchOutside(true);
			oDialog.show(); 
		} 
	}
	
	/**
	 * Floors must load before seats so the drop-down selection and floorid are in place. A first
	 * sync runs at once, before the timer's first tick 10 seconds later.
	 */
	private void LoadDatasForUi() {
	  LoadFloorsList();
	  LoadSeatsList(floorid);		
		
	  SyncSeatStateTask syncState = new SyncSeatStateTask();
	  syncState.execute();   
	  
		startTimerSync();	
		
		// Set when the Bluetooth permission dialog is shown, so the tips dialog doesn't open on
		// top of it.
		boolean bluetestpermission = false;
		if(GlobalVar._is_maindevice) {
			// Printer checks run on the main device, and only when Bluetooth printers are
			// configured is the connect permission requested.
			tryPrinterStateTask();
			if(GlobalVar.bprinterItems.size() > 0) {
				if(!DevicePermissionUtil.checkHadBluetoothPermission(SeatsMainActivity.this)) {
				
					AlertDialog dialog = new AlertDialog.Builder(this)
				  .setTitle("蓝牙使用授权")
				  .setMessage(getResources().getString(R.string.unbluetoothpermission))
				  .setCancelable(false)
				  .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dl, int whichButton)
				  {
						ActivityCompat.requestPermissions(SeatsMainActivity.this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 0);
				  }})
									  
				  .setNegativeButton(R.string.unagree, null)
				  .create();
				  
				  dialog.setCanceledOnTouchOutside(false);
				  dialog.show();	
				  
				  bluetestpermission = true;
				}
			}
		}
		
		
		if(!bluetestpermission) {
			if(GlobalVar._is_administrator)
				FriendlyPromit();
		}	
	}	
	
	/**
	 * Only the main device queries the pending order count; elsewhere the badge isn't created.
	 */
	private void refreshXiadanBills() {
		if (GlobalVar._is_maindevice) {
			new RefreshXiadanTask().execute();
		}
	}

	/**
	 * Each badge attaches to its menu item view only if that view exists; each is refreshed right
	 * after creation.
	 */
	private void LoadBadeviews() {
		View viewmenu = findViewById(R.id.xcxxiadan_item);
		if (viewmenu != null) {
			xdcounterbadgemenu = new BadgeView(this, viewmenu);
			xdcounterbadgemenu.setBadgePosition(4);
		}

		refreshXiadanBills();

		viewmenu = findViewById(R.id.printstate_item);
		if (viewmenu != null) {
			printerbadgemenu = new BadgeView(this, viewmenu);
			printerbadgemenu.setBadgePosition(4);
		}

		bluetoothcloudPrinterStateChange();
	}	
	
  /**
   * Runs all printer checks on one background thread so they don't block the UI thread; each list
   * is processed in order.
   */
  private void tryPrinterStateTask() {
  	
  	new Thread(new Runnable(){
  		@Override  
    public void run() {  
      for(BPrinterItem item : GlobalVar.bprinterItems) {
      	item.connectToDevice_XY();
      }
      for(YPrinterItem item : GlobalVar.yprinterItems) {
  			item.judmentPrinterState();
  		}    	    	
    }   
	}).start();		
  }	
	
	/**
	 * Schedules the shared task once; the null checks guard against missing fields, not against a
	 * second call.
	 */
	private void startTimerSync() {
		if(timer != null && task != null)
      timer.schedule(task, 10000, 60000); 
   }   
	
	private void stopTimerSync() {
		if(timer != null && task != null)
      timer.cancel(); 
	} 	
		
	private class RefreshXiadanTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result_) {
			// A null, empty or non-numeric reply counts as 0 new orders, which hides the badge.
			int newxiadans = 0;
			if (result_ != null && result_.length() > 0) {
				try {
					newxiadans = Integer.parseInt(result_);
				} catch (Exception e) {
					newxiadans = 0;
				}
			}

			if (xdcounterbadgemenu != null) {
				if (newxiadans > 0)
					xdcounterbadgemenu.show();
				else
					xdcounterbadgemenu.hide();

				xdcounterbadgemenu.setText(String.valueOf(newxiadans));
			}
		}

		@Override
		protected String doInBackground(String... p) {
			String urlPath = WebPostAndroidWorker.weburl_xcxxiadanpage;
			// The request is a form-encoded body identifying the account by phone.
			String body = "code=get-xcxxiadan-counts&phone=" + GlobalVar.current_phone;

			return WebPostAndroidWorker.doInBackground(urlPath, body);
		}
	}		
	
	/**
	 * getItemId returns the position, so id indexes seatItems directly.
	 */
	public class onSeatItemClickListener implements AdapterView.OnItemClickListener {  
		@Override  
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  		SeatItem item = seatItems.get((int) id);
			int clickid = item.getId();
 		
			// Integer.MAX_VALUE marks the add-seat tile; the new seat goes to the current floor
			// and the result returns under request 8224.
			if(Integer.MAX_VALUE == clickid) {
				//跳转至添加页面
				Intent intent = new Intent(SeatsMainActivity.this, AUSeatActivity.class);
				intent.putExtra("addorupdate", true); 
				intent.putExtra("floorid", floorid);  		
				startActivityForResult(intent, 8224);				
			}
			else if(-1000 == clickid) {
				beginKuaichanWaimai(item);
			}
			else {
				// Normal seats first ask the server for current state before anything is opened.
				AskOneSeatStateTask oolog = new AskOneSeatStateTask(clickid, item.getName());
				oolog.execute();	
			}
		}
	}		
	
	private class OpenSeatTask extends AsyncTask<String, Void, String>
	{
		/**
		 * The seat id is fixed at construction because doInBackground and onPostExecute both need
		 * it.
		 */
		private int wantopenseatid = -1;
		public OpenSeatTask(int want_openit)
		{
			wantopenseatid = want_openit;
		}
		
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(SeatsMainActivity.this, "正在开台...");
		}
		@Override
		protected void onPostExecute(String result_)
		{
			ProgressDialogUtil.dismiss();
			
			// Only a reply of exactly "okay" counts as success: the seat becomes used with zero
			// time and money, then the bill screen opens for food choice. Any other reply just
			// closes the progress dialog.
			if (result_ != null && result_.compareTo("okay") == 0)
			{
				matchStateToSeat(wantopenseatid, 1, "0分钟", 0);	
				
				if(mSeatGridAdapter != null) {
					mSeatGridAdapter.notifyDataSetChanged();
				}
				
				beginChooseFoods(wantopenseatid, false);
			}
		}
		@Override
		protected void onCancelled()
		{	
			super.onCancelled();
		}
		
	  @Override  
	  protected String doInBackground(String... p) {  
  	  String urlPath = WebPostAndroidWorker.weburl_dynamicpage;
  	  String body = "code=open-seat&phone=" + GlobalVar.current_phone + "&seatid=" + wantopenseatid;
  	  
	    return WebPostAndroidWorker.doInBackground(urlPath, body);
	  }
	}	
	
	private class AskOneSeatStateTask extends AsyncTask<String, Void, String>
	{
		private int wantopenseatid = -1;
		private String seatnameString = "";
		public AskOneSeatStateTask(int want_openit, String seatname)
		{
			wantopenseatid = want_openit;
			seatnameString = seatname;
		}
		
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(SeatsMainActivity.this, "正在打开...");
		}
		@Override
		protected void onPostExecute(String result_)
		{
			ProgressDialogUtil.dismiss();
			
			// "free" offers to open the seat, "used" opens its bill directly, any other reply does
			// nothing; a null reply means the request failed.
			if (result_ != null)
			{
				if(result_.compareTo("free") == 0) {
					new AlertDialog.Builder(SeatsMainActivity.this, R.style.customDialog)				
					.setTitle("桌位 [" + seatnameString + "] 未开台，是否开台？")
					.setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OpenSeatTask oolog = new OpenSeatTask(wantopenseatid);
								oolog.execute();	
							}
						})
					.setNegativeButton(R.string.btnstrcancel, null)
						.create().show();
				}
				else if(result_.compareTo("used") == 0) {
					// The seat must still be in the local list; otherwise the bill screen isn't
					// opened.
					SeatItem item = GlobalVar.getSeatItemByid(wantopenseatid);
					if(item != null) {
				  	Intent intent = new Intent(SeatsMainActivity.this, ShowBillActivity.class);
						intent.putExtra("gotochoose", false);
						
						GlobalVar.select_seatitem = item;
  
				  	startActivityForResult(intent, 4097);
					}
				}
			}
			else {
				Toast.makeText(SeatsMainActivity.this, "访问网络失败?", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onCancelled()
		{	
			super.onCancelled();
		}
		
	  @Override  
	  protected String doInBackground(String... p) {  
  	  String urlPath = WebPostAndroidWorker.weburl_dynamicpage;
  	  String body = "code=ask-openseat&phone=" + GlobalVar.current_phone + "&seatid=" + wantopenseatid;

	    return WebPostAndroidWorker.doInBackground(urlPath, body);
	  }
	}	
	
	/**
	 * The reply is a list of records split by ';', each with four ':'-separated fields: id, state,
	 * used time, used money. For "12:1:35:88.5;13:0::0" seat 12 becomes used with time "35" and
	 * money 88.5, and seat 13 becomes free with empty time. Records without exactly four fields
	 * are skipped.
	 */
	private class SyncSeatStateTask extends AsyncTask<String, Void, String>
	{ 
		@Override  
		protected void onPostExecute(String result_) {  
			if(result_ != null && result_.length() > 0) {
				String[] results = result_.split(";");
				if(results.length > 0) {
					for(int i=0;i<results.length; i++) {
						String[] values = results[i].split(":");	
						if(4==values.length) {
							int id = Integer.parseInt(values[0]);
							int state = Integer.parseInt(values[1]);
							String usedtimes = values[2];
							float usedmoney = Float.parseFloat(values[3]);
							
							matchStateToSeat(id, state, usedtimes, usedmoney);
						}
					}
				}
				
				// The grid is redrawn once after all records, not per seat.
				if(mSeatGridAdapter != null) {
					mSeatGridAdapter.notifyDataSetChanged();
				}
			} 
	  }  
			  
	  @Override  
	  protected String doInBackground(String... p) {  
  	  String urlPath = WebPostAndroidWorker.weburl_dynamicpage;
  	  String body = "code="+ "get-seatstate-full" + "&phone=" + GlobalVar.current_phone;
  	  
	    return WebPostAndroidWorker.doInBackground(urlPath, body);
	  }
	}
	
	/**
	 * Shared by the adapter, the click listener and LoadSeatsList; it holds the same SeatItem
	 * objects as GlobalVar.seatItems, so state updates there show here.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();       
	private class SeatGridAdapter extends BaseAdapter{  
	    private LayoutInflater factory = null;  
	    private Context mContext;  
	   
	    public SeatGridAdapter(Context c) {  
        mContext = c;
        factory = LayoutInflater.from(mContext);  
	    }        
	    
	    public int getCount() {  
	        return seatItems.size();  
	    }        
	    
	    /**
	     * Returns the position itself; callers index seatItems instead.
	     */
	    public Object getItem(int position) {  
	        return position;  
	    }        
	    
	    public long getItemId(int position) {  
	        return position;  
	    } 
	    
	    public View getView(int position, View convertView, ViewGroup parent) { 
	    	SeatItem item = (SeatItem) seatItems.get(position);
	    	
	    	// Recycled views keep their old text and colours, so each field is reset below.
	    	if (convertView == null) {    
	    		convertView = factory.inflate(R.layout.oneseat_layout, null);    
		    }   
		    
        TextView indexTextView_left = (TextView) convertView.findViewById(R.id.tv_seattime);                
        TextView indexTextView = (TextView) convertView.findViewById(R.id.tv_seatname);
        TextView indexTextView_right = (TextView) convertView.findViewById(R.id.tv_seatmoney);
        
        indexTextView_left.setText("");
        indexTextView_right.setText("");
        
        // The add-seat tile shows no name; used seats also show time and money in the side fields.
        if(Integer.MAX_VALUE == item.getId()) {
	        indexTextView.setText("");
        }
        else {
	        indexTextView.setText(item.getName());
	        
	        if(1 == item.getState()) {
	        	indexTextView_left.setText(item.getUsedtimes());
	        	indexTextView_right.setText(item.getUsedmoneys());
	        }
        }
        
		    int padding = (int)getResources().getDimension(R.dimen.seat_top_bottom_padd);
		    // Cells are roughly square: screen width split by the column count plus padding, e.g.
		    // 1080 / 4 = 270 pixels plus padding.
		    int height = (GlobalVar.screen_width/gridNumColumns) + padding;
		    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
		    convertView.setLayoutParams(param);	
		    
        // Background and name colour follow the tile type and state: add tile, used (1), or any
        // other state as free.
        if(Integer.MAX_VALUE == item.getId()) {
		    	convertView.setBackgroundResource(R.drawable.dyaddseat);
        }
        else if(1 == item.getState()) {
        	indexTextView.setTextColor(getResources().getColor(R.color.white));
		    	convertView.setBackgroundResource(R.drawable.seatbutton_selector_used);
		    }
		    else {
        	indexTextView.setTextColor(getResources().getColor(R.color.moji));
		    	convertView.setBackgroundResource(R.drawable.seatbutton_selector_free);
		    } 
		    
		    return convertView;          
	    }
	}   	
	
}

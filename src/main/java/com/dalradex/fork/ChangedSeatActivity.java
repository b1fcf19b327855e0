/*
 * Lets the user pick a free seat to move to, on any floor, and returns its id to the caller. The
 * floors in GlobalVar.floorItems fill an action bar drop-down, and choosing a floor refills the
 * grid from GlobalVar.seatItems with seats whose state is 0, leaving out the seat given as
 * "fromid". Seat states are fetched from the server once at start and again on each state-change
 * or network-opened broadcast. The background task writes the new states into GlobalVar.seatItems
 * and then rebuilds the grid for the current floor. Tapping a free seat finishes with result code
 * 8198 and the chosen id in "toid".
 */
package com.dalradex.fork;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.function.FloorAdapter;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangedSeatActivity extends SwyActivity {
	private GridView gridView = null;
	/**
	 * The floor currently shown; it starts from the "floorid" extra and is replaced each time a
	 * floor is chosen in the drop-down.
	 */
	private int floorid = -1;
	/**
	 * Id of the seat being moved from, taken from the "fromid" extra; it is never offered as a
	 * target.
	 */
	private int _id = -1;
	private int gridNumColumns = 12;
	private SeatGridAdapter seatGridAdapter = null;
	/**
	 * Filtered seats for the current floor that back the grid; the entries are the same objects
	 * held in GlobalVar.seatItems.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(GlobalVar.is_landscape){ //横屏显示
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else { //竖屏显示
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.seatsmain);
		setTitle("换桌");
		
		Intent intent = getIntent();
		floorid = intent.getIntExtra("floorid", -1);
		_id = intent.getIntExtra("fromid", -1);
		
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		
		PreferenceUtils utils = new PreferenceUtils(this);
		gridNumColumns = utils.readSeatGridColumns();
		gridView = (GridView)this.findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());
		
		LoadFloorsList(); //加载楼面列表
		
		// Finds the drop-down position of the requested floor; if no floor matches, index stays 0
		// and the first floor is selected.
		int index = 0;
		for (int i = 0; i < GlobalVar.floorItems.size(); i++) {
			FloorItem fi = GlobalVar.floorItems.get(i);
			if(fi.getId() == floorid){
				index = i;
				break;
			}
		}
		getActionBar().setSelectedNavigationItem(index);
		
		registerBoradcastReceiver(); //广播接收器，广播用于及时更新座位状态
		// Fetches fresh seat states right away rather than waiting for the first broadcast.
		new SyncSeatStateTask().execute(new String[0]);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	public void LoadFloorsList(){
		int len = GlobalVar.floorItems.size();
		String[] texts = new String[len];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "厅室： "+ GlobalVar.floorItems.get(i).getName();
		}
		FloorAdapter floorAdapter = new FloorAdapter(getLayoutInflater(), texts); //应用一个下拉列表适配器
		getActionBar().setListNavigationCallbacks(floorAdapter, new OnFloorNavigationListener());
	}
	
	// 按厅号装载空闲座位（不含当前座位）
	public void LoadSeatsList(final int floorid) {
		seatItems.clear();
		for (SeatItem si : GlobalVar.seatItems) {
			if (floorid == si.getFloorid()) {
				// Keeps only free seats (state 0), and skips the seat being moved from even if it
				// shows as free.
				if(si.getState() == 0 && _id != si.getId()){
					seatItems.add(si);
				}
			}
		}
		seatGridAdapter.notifyDataSetChanged();
	}
	
	public class OnFloorNavigationListener implements ActionBar.OnNavigationListener {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			FloorItem selectedItem = GlobalVar.floorItems.get(itemPosition);
			floorid = selectedItem.getId();
			LoadSeatsList(floorid);
			return false;
		}
	}
	
	public class onSeatItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemId returns the position, so id indexes seatItems the same way the adapter
			// drew it.
			final SeatItem seatItem = seatItems.get((int) id);
			int toid = seatItem.getId();
			
			// A tap succeeds only for a seat still in state 0 whose id is neither -1000 nor the
			// seat being moved from; any other tap does nothing.
			if (seatItem.getState() == 0 && -1000 != toid && _id != toid) {
				Intent intent = new Intent();
				intent.putExtra("toid", toid);
				setResult(8198, intent);
				finish();
			}
		}
	}

	// 座位适配器
	private class SeatGridAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater factory = null;

		public SeatGridAdapter(Context mContext) {
			this.mContext = mContext;
			factory = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return seatItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SeatItem seatItem = seatItems.get(position);
			if (convertView == null) {
				convertView = factory.inflate(R.layout.oneseat_layout, null);
			}
			TextView tv_seattime = (TextView) convertView.findViewById(R.id.tv_seattime);
			TextView tv_seatname = (TextView) convertView.findViewById(R.id.tv_seatname);
			TextView tv_seatmoney = (TextView) convertView.findViewById(R.id.tv_seatmoney);
			tv_seattime.setText("");
			tv_seatmoney.setText("");
			// An entry with id Integer.MAX_VALUE is drawn with no name and its own background
			// instead of the used or free look.
			if (Integer.MAX_VALUE == seatItem.getId()) {
				tv_seatname.setText("");
			} else {
				tv_seatname.setText(seatItem.getName());
			}
			int padding = (int)getResources().getDimension(R.dimen.seat_top_bottom_padd);
			// Row height follows column width. With screen_width 1200, 12 columns and 10px
			// padding, each cell is 1200/12+10 = 110 pixels tall.
			int itemheight = GlobalVar.screen_width / gridNumColumns + padding;
			convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemheight));
			if (Integer.MAX_VALUE == seatItem.getId()) {
				convertView.setBackgroundResource(R.drawable.dyaddseat);
			} else if (1 == seatItem.getState()) {
				tv_seatname.setTextColor(getResources().getColor(R.color.white));
				convertView.setBackgroundResource(R.drawable.seatbutton_selector_used);
			} else {
				tv_seatname.setTextColor(getResources().getColor(R.color.moji));
				convertView.setBackgroundResource(R.drawable.seatbutton_selector_free);
			}
			return convertView;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.mback_item:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.back_menu, menu);
		return true;
	}
	
	/* 消息广播接收器 */
	private RefrshStateBroadcastReceiver mBroadcastReceiver = new RefrshStateBroadcastReceiver();

	/* 广播注册 */
	public void registerBoradcastReceiver() {
		// 1.实例化IntentFilter
		IntentFilter intentFilter = new IntentFilter();
		// 2.设置接收广播的类型
		intentFilter.addAction("com.dalradex.broadcast.msg.statechange");
		intentFilter.addAction("com.dalradex.broadcast.network.opened");
		// 3.动态注册：调用Context的registerReceiver（）方法
		ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/* 广播接收器，收到后重新同步座位状态 */
	private class RefrshStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions trigger the same server resync; any other action is ignored.
			if (intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange") == 0) {
				new SyncSeatStateTask().execute(new String[0]);
			} else if (intent.getAction().compareTo("com.dalradex.broadcast.network.opened") == 0) {
				new SyncSeatStateTask().execute(new String[0]);
			}
		}
	}

	/**
	 * Updates only the first seat in GlobalVar.seatItems whose id matches; an unknown id changes
	 * nothing.
	 */
	private void matchStateToSeat(int _id, int state) {
		for (SeatItem si : GlobalVar.seatItems) {
			if(si.getId() == _id){
				si.setState(state);
				break;
			}
		}
	}
	
	private class SyncSeatStateTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String localurl = WebPostAndroidWorker.weburl_dynamicpage;
			// Asks the server for the seat states of the current phone number through a plain
			// query string.
			String querystring = "code=get-seatstate&phone="+ GlobalVar.current_phone;
			String rvstr = WebPostAndroidWorker.doInBackground(localurl, querystring);
			return rvstr;
		}

		@Override
		protected void onPostExecute(String rvstring) { // 返回格式：id:state:id:state...
			if (null != rvstring && rvstring.length() > 0) {
				// The reply alternates ids and states, so it is read two items at a time. For
				// example, "5:1:7:0" marks seat 5 as state 1 and seat 7 as state 0, after which
				// seat 5 drops out of the free list.
				String[] segs = rvstring.split(":");
				if (segs.length > 0) {
					for (int i = 0; i < segs.length; i += 2) {
						int _id = Integer.parseInt(segs[i]);
						int state = Integer.parseInt(segs[i + 1]);
						matchStateToSeat(_id, state);
					}
				}
				// Rebuilds the grid only when a non-empty reply arrived; a null or empty reply
				// leaves the grid as it was.
				LoadSeatsList(floorid);
			}
		}
	}
}

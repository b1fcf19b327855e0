/*
 * Shows the seats of one floor whose state is 1, lets the user tap one, and returns that seat's id
 * to the caller. The id goes back as the extra "coid" with result code RESULTCODE_COLLIPSESEAT.
 * Floors and seats come from the shared lists in GlobalVar. The action-bar list navigation picks
 * the floor, and LoadSeatsList filters GlobalVar.seatItems into the local seatItems list that the
 * grid adapter reads. SyncSeatStateTask runs at start and on each state-change or network-opened
 * broadcast; it writes the server's seat states into GlobalVar.seatItems and then rebuilds the
 * grid for the current floor.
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

public class CollipseSeatActivity extends SwyActivity {
	private GridView gridView = null;
		
	/**
	 * Floor being shown; it starts from the "floorid" extra (-1 if absent) and is replaced on
	 * every navigation selection, so background syncs reload whichever floor is current.
	 */
	private int floorid = -1;
	/**
	 * Seat id from the "fromid" extra; that seat is kept out of the grid and rejected on click,
	 * and it is -1 when the extra is missing.
	 */
	private int _id = -1;
	/**
	 * Replaced in onCreate by the stored preference; getView divides the screen width by it, so it
	 * must be positive.
	 */
	private int gridNumColumns = 12;
	private SeatGridAdapter seatGridAdapter = null;
	/**
	 * Filtered subset that backs the adapter; a grid position is an index into this list.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();
	private RefrshStateBroadcastReceiver mBroadcastReceiver = new RefrshStateBroadcastReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(GlobalVar.is_landscape) { 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.seatsmain);
		setTitle("并桌");
		
		Intent intent = getIntent();
		floorid = intent.getIntExtra("floorid", -1);
		_id = intent.getIntExtra("fromid", -1);
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		PreferenceUtils pu = new PreferenceUtils(this);
		gridNumColumns = pu.readSeatGridColumns();
		
		gridView = (GridView) findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());
		// The navigation callbacks must be installed before setSelectedNavigationItem below,
		// because that listener is what sets floorid and fills the grid.
		LoadFloorsList();
		// Stays at 0, the first floor, when no floor matches floorid, for example when the extra
		// was -1.
		int pos = 0;
		for(int i = 0; i < GlobalVar.floorItems.size(); ++i) {
			if(GlobalVar.floorItems.get(i).getId() == floorid) {
				pos = i;
				break;
			}
		}
		
		getActionBar().setSelectedNavigationItem(pos);
		// The receiver is registered here and unregistered in onDestroy, so broadcasts only
		// trigger syncs while the activity exists.
		registerBoradcastReceiver();
		new SyncSeatStateTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	public void LoadFloorsList()
	{
		int total = GlobalVar.floorItems.size();
		String mstrNames[] = new String[total];
		for(int i = 0; i < total; ++i)
			mstrNames[i] = "厅室： " + GlobalVar.floorItems.get(i).getName();
		FloorAdapter adapter = new FloorAdapter(getLayoutInflater(), mstrNames);
		getActionBar().setListNavigationCallbacks(adapter, new OnFloorNavigationListener());
	}
   
	public void LoadSeatsList(int floorId) {
		seatItems.clear();
		for(SeatItem si : GlobalVar.seatItems) {
			// Keeps only seats on this floor with state 1 and drops the "fromid" seat; seats are
			// shared objects, not copies made here.
			if(floorId == si.getFloorid() && 1 == si.getState()) {
				if(_id != si.getId()) {
					seatItems.add(si);
				}
			}
		}
		
		seatGridAdapter.notifyDataSetChanged();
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
	
	public class OnFloorNavigationListener implements ActionBar.OnNavigationListener {

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			// itemPosition indexes floorItems directly because LoadFloorsList built the names in
			// the same order.
			FloorItem fi = GlobalVar.floorItems.get(itemPosition);
			CollipseSeatActivity.this.floorid = fi.getId();
			LoadSeatsList(CollipseSeatActivity.this.floorid);
			return false;
		}
	}
	
	public class onSeatItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is the position, since getItemId returns position, so it indexes seatItems.
			SeatItem item = seatItems.get((int)id);
			int coid = item.getId();
			// Repeats the state and "fromid" checks at click time and also ignores a seat whose id
			// is -1000; any other click leaves the activity open.
			if(1 == item.getState() && -1000 != coid && _id != coid) {
				Intent intent = new Intent();
				intent.putExtra("coid", item.getId());
				CollipseSeatActivity.this.setResult(FanShuActivity.RESULTCODE_COLLIPSESEAT, intent);
				CollipseSeatActivity.this.finish();
			}
		}
	}
	
	private class SeatGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater factory = null;
		
		public SeatGridAdapter(Context context) {
			mContext = context;
			factory = LayoutInflater.from(context); 
		}
		
		@Override
		public int getCount() {
			return seatItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the SeatItem; callers read seatItems themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SeatItem item = seatItems.get(position);
			View view = null;
			
			if(convertView == null) view = factory.inflate(R.layout.oneseat_layout, null);
			else view = convertView;
			
			TextView tv_time = (TextView) view.findViewById(R.id.tv_seattime);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_seatname);
			TextView tv_money = (TextView) view.findViewById(R.id.tv_seatmoney);
			tv_time.setText("");
			tv_money.setText("");
			
			// A seat whose id is Integer.MAX_VALUE gets an empty name here and the dyaddseat
			// background below.
			if(Integer.MAX_VALUE == item.getId()) {
				tv_name.setText("");
			} else {
				tv_name.setText(item.getName());
			}
			
			int seat_top_bottom_padd = (int) getResources().getDimension(R.dimen.seat_top_bottom_padd);
			// Height is one column width plus padding, e.g. screen_width 1080 with 12 columns and
			// 20 px padding gives 1080/12+20 = 110 px.
			int currentItemH = GlobalVar.screen_width / gridNumColumns + seat_top_bottom_padd;
			ViewGroup.LayoutParams itemParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, currentItemH);
			view.setLayoutParams(itemParam);

			if(Integer.MAX_VALUE == item.getId()) {
				view.setBackgroundResource(R.drawable.dyaddseat);
			} else {
				if(1 == item.getState()) {
					tv_name.setTextColor(getResources().getColor(R.color.white));
					view.setBackgroundResource(R.drawable.seatbutton_selector_used);
				} else {
					tv_name.setTextColor(getResources().getColor(R.color.moji));
					view.setBackgroundResource(R.drawable.seatbutton_selector_free);
				}
			}
			return view;
		}
	}
	
	private class RefrshStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// compareTo returning 0 means the action equals the string; both registered actions
			// lead to the same re-sync.
			if(intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange") == 0) {
				new SyncSeatStateTask().execute();
			} else if(intent.getAction().compareTo("com.dalradex.broadcast.network.opened") == 0) {
				new SyncSeatStateTask().execute();
			}
		}
	}
	
	/**
	 * Updates only the first seat with a matching id; ids not in GlobalVar.seatItems are ignored.
	 */
	private void matchStateToSeat(int id, int state) {
		for(SeatItem item : GlobalVar.seatItems) {
			if(item.getId() == id) {
				item.setState(state);
				break;
			}
		}
	}
	
	private class SyncSeatStateTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPostExecute(String result) {
			if(result != null && result.length() > 0) {
				// The reply is a colon-separated list of id:state pairs
				String[] items = result.split(":");
				if(items.length > 0) {
					// Steps two at a time, e.g. "12:1:15:0" splits to ["12","1","15","0"] and sets
					// seat 12 to state 1 and seat 15 to state 0.
					for(int i = 0; i < items.length; i += 2) {
						int id = Integer.parseInt(items[i]);
						int state = Integer.parseInt(items[i+1]);
						matchStateToSeat(id, state);
					}
				}
				
				// The grid is rebuilt only when the reply was non-empty; an empty or null reply
				// leaves it as it was.
				CollipseSeatActivity.this.LoadSeatsList(CollipseSeatActivity.this.floorid);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			String urlString = WebPostAndroidWorker.weburl_dynamicpage;
			// The request is tied to the phone in GlobalVar.current_phone.
			String param = "code=get-seatstate&phone=" + GlobalVar.current_phone;
			
			String output = WebPostAndroidWorker.doInBackground(urlString, param);
			return output;
		}
	}
	
	public void registerBoradcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalradex.broadcast.msg.statechange");
        filter.addAction("com.dalradex.broadcast.network.opened");
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts of these actions from reaching the
        // receiver.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}

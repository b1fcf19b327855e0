/*
 * Shows the seats of one floor in a grid, with the floor picked from the action bar's drop-down
 * list. seatItems is the current floor's slice of GlobalVar.seatItems; LoadSeatsList refills it
 * whenever the floor changes or the server's seat states arrive. Tapping a seat in use returns it
 * at once. A free seat is first opened on the server by OpenSeatTask, which returns it on "okay"
 * and otherwise resyncs all states.
 */
package com.dalradex.fork;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.function.FloorAdapter;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/** Picks the seat to order for, by floor, opening a free one (result 8197 with selectid). */
public class ChoosedSeatsActivity extends SwyActivity {
	/**
	 * Stays -1 when the caller passes no floor; then no floor matches and the first floor is
	 * selected.
	 */
	private int floorid = -1;
	private int gridNumColumns = 12;
	private SeatGridAdapter seatGridAdapter = null;
	/**
	 * Holds the same SeatItem objects as GlobalVar.seatItems, so setState on an entry here also
	 * changes the global seat.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape){ //横屏显示
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else { //竖屏显示
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.seatsmain);
		setTitle("选桌");
		floorid = getIntent().getIntExtra("floorid", -1);

		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setDisplayHomeAsUpEnabled(true);

		gridNumColumns = new PreferenceUtils(this).readSeatGridColumns();
		GridView gridView = (GridView) findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());

		String[] texts = new String[GlobalVar.floorItems.size()];
		// Defaults to the first floor; if several floors share floorid, the last match wins.
		int index = 0;
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "厅室： " + GlobalVar.floorItems.get(i).getName();
			if(GlobalVar.floorItems.get(i).getId() == floorid){
				index = i;
			}
		}
		// The grid is filled only from this callback and from SyncSeatStateTask; nothing else in
		// onCreate calls LoadSeatsList.
		bar.setListNavigationCallbacks(new FloorAdapter(getLayoutInflater(), texts), new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				floorid = GlobalVar.floorItems.get(itemPosition).getId();
				LoadSeatsList();
				return false;
			}
		});
		bar.setSelectedNavigationItem(index);

		// Runs after the floor is selected; the states it fetches land in GlobalVar and then
		// refill the current floor.
		new SyncSeatStateTask().execute();
	}

	// 按厅号装载全部座位
	private void LoadSeatsList() {
		seatItems.clear();
		for (SeatItem si : GlobalVar.seatItems) {
			if (floorid == si.getFloorid()) {
				seatItems.add(si);
			}
		}
		seatGridAdapter.notifyDataSetChanged();
	}

	private void returnSeat(int seatid) {
		Intent intent = new Intent();
		intent.putExtra("selectid", seatid);
		setResult(8197, intent);
		finish();
	}

	public class onSeatItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemId returns the position, so id indexes seatItems directly.
			SeatItem seatItem = seatItems.get((int) id);
			// State 1 is a seat in use, drawn with the used background; it is returned without
			// asking the server.
			if (1 == seatItem.getState()) {
				returnSeat(seatItem.getId());
			} else {
				new OpenSeatTask(seatItem).execute();
			}
		}
	}

	// 座位适配器
	private class SeatGridAdapter extends BaseAdapter {
		private LayoutInflater factory = null;

		public SeatGridAdapter(Context mContext) {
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
			TextView tv_seatname = (TextView) convertView.findViewById(R.id.tv_seatname);
			tv_seatname.setText(seatItem.getName());
			int padding = (int)getResources().getDimension(R.dimen.seat_top_bottom_padd);
			// Square cells plus padding: with a screen width of 1200, 12 columns and padding 20,
			// each cell is 1200/12+20 = 120 high. The division is integer division.
			int itemheight = GlobalVar.screen_width / gridNumColumns + padding;
			convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemheight));
			if (1 == seatItem.getState()) {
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
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class OpenSeatTask extends AsyncTask<String, Void, String> {
		private SeatItem seatItem = null;

		public OpenSeatTask(SeatItem item) {
			seatItem = item;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ChoosedSeatsActivity.this, "正在开台...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// Only the exact reply "okay" counts. The seat is marked in use locally before it is
			// returned, so the shared global item already shows it as taken.
			if (result != null && result.compareTo("okay") == 0) {
				seatItem.setState(1);
				returnSeat(seatItem.getId());
			} else {
				Toast.makeText(ChoosedSeatsActivity.this, "开台失败?", Toast.LENGTH_SHORT).show();
				// On failure the states are fetched again, so the grid shows the server's current
				// view.
				new SyncSeatStateTask().execute();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String body = "code=open-seat&phone=" + GlobalVar.current_phone + "&seatid=" + seatItem.getId();
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, body);
		}
	}

	private class SyncSeatStateTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String body = "code=get-seatstate&phone=" + GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, body);
		}

		@Override
		protected void onPostExecute(String result) { // 返回格式：id:state:id:state...
			// A null or empty reply leaves every state and the grid as they were.
			if (result != null && result.length() > 0) {
				String[] segs = result.split(":");
				// The reply is read in pairs: "5:1:7:0:9" sets seat 5 to 1 and seat 7 to 0, and
				// the unpaired "9" is ignored. Ids with no known seat are skipped.
				for (int i = 0; i + 1 < segs.length; i += 2) {
					SeatItem si = GlobalVar.getSeatItemByid(Integer.parseInt(segs[i]));
					if (si != null) {
						si.setState(Integer.parseInt(segs[i + 1]));
					}
				}
				LoadSeatsList();
			}
		}
	}
}

/*
 * Lets the user pick a floor in a list and then a seat in SeatFragment, and opens
 * PrintQrcodeActivity for that seat. The activity builds one row per entry of GlobalVar.floorItems
 * and highlights the chosen floor. It then asks the fragment to list the seats whose floor id
 * matches. Floor rows carry their list index as view id and seat rows carry the seat id, and the
 * click listeners read those ids back. The fragment holds the chosen floor id, which
 * loadSeatTypesDatas reads so a still-present floor stays selected.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.SeatItem;

import java.util.ArrayList;
import java.util.List;

public class QrcodeActivity extends SwyFragmentActivity {
	/**
	 * Parallel to namelist and showstringlist: index i in each describes the same floor, and that
	 * index is also the floor row's view id.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	private List<String> showstringlist = new ArrayList<String>();

	private LinearLayout main_listLayout = null;
	/**
	 * Index of the highlighted floor row, or -1 when there are no floors.
	 */
	private int _currentitemindex=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.qrcode);
		this.setTitle("桌位二维码");
		ActionBar actionBar = this.getActionBar();
		// The mask limits the change to the home-as-up bit, and the value is the current options
		// XOR that bit, so the bit is flipped. The up arrow then routes to the android.R.id.home
		// case in onOptionsItemSelected.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		main_listLayout = (LinearLayout) findViewById(R.id.stypes_list_layout);

		TextView tv1 = (TextView) findViewById(R.id.tv_data1);
		tv1.setTextColor(Color.YELLOW);
		tv1.setText("桌位名称");
		
		tv1 = (TextView) findViewById(R.id.tv_data2);
		tv1.setTextColor(Color.YELLOW);
		tv1.setText("坐位数");

		loadSeatTypesDatas();
	}
	
	/**
	 * Rebuilds the floor column and then reloads the seat list. The fragment's current floor is
	 * kept if it still exists; otherwise the first floor is chosen. For floor ids [7, 9] and a
	 * fragment holding 4, floor 7 is selected. With no floors the id stays -1, and the fragment is
	 * still asked to load floor -1.
	 */
	private void loadSeatTypesDatas() {
		idlist.clear();
		namelist.clear();
		showstringlist.clear();
		for (FloorItem item : GlobalVar.floorItems) {
			int id = item.getId();
			String name = item.getName();
			showstringlist.add(name);
			idlist.add(id);
			namelist.add(name);
		}

		// Assumes a SeatFragment sits under this id in the layout set in onCreate. Its view must
		// already exist, because loadSeatsByFloor clears its list.
		SeatFragment fragment = (SeatFragment) this
				.getSupportFragmentManager().findFragmentById(R.id.seatfragment);
		int choosedfloorid = fragment.getChooseFloorid();
		int tochoosefloorid = -1;
		if (idlist.size() > 0) {
			boolean havechoosed = false;
			for (int b = 0; b < idlist.size(); b++) {
				if (choosedfloorid == idlist.get(b)) {
					havechoosed = true;
					break;
				}
			}
			if (!havechoosed)
				tochoosefloorid = idlist.get(0);
			else
				tochoosefloorid = choosedfloorid;
		}
		else _currentitemindex=-1;
		
		// Rows are recreated rather than updated, so every call redraws the whole column and
		// recomputes the highlighted index.
		main_listLayout.removeAllViews();
		int x = 0;
		for (int a = 0; a < idlist.size(); a++) {
			boolean choosed = false;
			if (idlist.get(a).intValue() == tochoosefloorid)
				choosed = true;

			addItemToTablelayout(main_listLayout, x++, a,
					choosed);
			
			if (choosed) _currentitemindex=a;
		}
		
		//将数据切换到对应的seat fragment上
		fragment.loadSeatsByFloor(tochoosefloorid);
	}
	
	/**
	 * Adds one floor row and a 1 px divider. The row id is dataindex, which
	 * onFloorItemClickListener uses to index idlist. The selected row gets a solid colour, and the
	 * others get a selector drawable.
	 */
	private void addItemToTablelayout(LinearLayout layout, int layoutindex,
			int dataindex, boolean choosed) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.columns_one, null);
		view.setClickable(true);
		view.setId(dataindex);
		view.setOnClickListener(new onFloorItemClickListener());

		TextView tv_data1 = (TextView) view.findViewById(R.id.tv_data1);
		tv_data1.setText(showstringlist.get(dataindex));
		
		if (choosed){
			view.setBackgroundColor(this.getResources().getColor(R.color.steelblue));
			tv_data1.setTextColor(Color.WHITE);
		}
		else {
			view.setBackground(this.getResources().getDrawable(R.drawable.tablerowselector));
			tv_data1.setTextColor(Color.BLACK);
		}

		layout.addView(view);

		View fillline = new View(this);
		fillline.setBackgroundColor(Color.DKGRAY);
		fillline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		layout.addView(fillline);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(mi);
	}

	private class onFloorItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The view id is the list index assigned when the row was built, so it matches idlist
			// only while that list is unchanged since then.
			_currentitemindex=v.getId();
			int choosedfloorid = idlist.get(_currentitemindex);
			// 将数据切换到对应的seat fragment上
			SeatFragment fragment = (SeatFragment) QrcodeActivity.this
					.getSupportFragmentManager().findFragmentById(R.id.seatfragment);
			fragment.loadSeatsByFloor(choosedfloorid);
			
			// All rows are rebuilt so the highlight moves to the tapped floor.
			main_listLayout.removeAllViews();
			int x = 0;
			for (int a = 0; a < idlist.size(); a++) {
				boolean choosed = false;
				if (idlist.get(a).intValue() == choosedfloorid)
					choosed = true;

				addItemToTablelayout(main_listLayout, x++, a,
						choosed);

			}
		}
	}
	
	/**
	 * Lists the seats of one floor and opens the QR screen for a tapped seat. Its view must be
	 * created before loadSeatsByFloor runs, since that method uses the list layout and inflater
	 * captured in onCreateView.
	 */
	public static class SeatFragment extends Fragment{
		/**
		 * Floor currently shown; -1 until the activity first picks one.
		 */
		private int _floorid=-1;
		private LayoutInflater layoutInflater;
		private LinearLayout main_listLayout = null;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			layoutInflater=inflater;
			View myview = inflater.inflate(R.layout.foods, container, false);
			main_listLayout = (LinearLayout) myview.findViewById(R.id.foods_list_layout);
			
			return myview;
		}

		public int getChooseFloorid() {
			return _floorid;
		}
		
		
		public void loadSeatsByFloor() {
			loadSeatsByFloor(_floorid);
		}
		
		/**
		 * Stores the floor id first, so getChooseFloorid reports it. Then it lists only the
		 * GlobalVar.seatItems entries on that floor, in their list order.
		 */
		public void loadSeatsByFloor(int tofloorid) {
			_floorid=tofloorid;
			main_listLayout.removeAllViews();
			
			for (SeatItem item : GlobalVar.seatItems) {
				if (_floorid==item.getFloorid())
				addItemToTablelayout(main_listLayout, item);
			}
		}
		
		private class onSeatItemClickListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				// The row id is the seat id set in addItemToTablelayout, and PrintQrcodeActivity
				// looks the seat up by it.
				int seatid=v.getId();
				//打开该桌位的二维码页面
				Intent intent=new Intent(SeatFragment.this.getActivity(), PrintQrcodeActivity.class);
				intent.putExtra("seatid", seatid);
				SeatFragment.this.startActivity(intent);
			}
		}
		
		/**
		 * Inflates a two-column row with the seat name and its seat count, then adds a 1 px grey
		 * divider.
		 */
		private void addItemToTablelayout(LinearLayout layout, SeatItem item) {
			View view = layoutInflater.inflate(R.layout.columns_two, null);
			view.setId(item.getId());
			view.setClickable(true);
			view.setOnClickListener(new onSeatItemClickListener());

			TextView tv_data1 = (TextView) view.findViewById(R.id.tv_data1);
			tv_data1.setText(item.getName());
			TextView tv_data2 = (TextView) view.findViewById(R.id.tv_data2);
			tv_data2.setText(String.valueOf(item.getSites()));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(view, lp);

			View fillline = new View(this.getActivity());
			fillline.setBackgroundColor(Color.GRAY);
			fillline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					1));
			layout.addView(fillline);
		}
	}

}

package com.dalradex.print;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.dalradex.alipush.SwyListActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.YPrinterItem;

import java.util.ArrayList;

/** Each printer and whether it is on line. */
public class AllPrintersState extends SwyListActivity {
	private ArrayAdapter<String> mAdapter = null;
	private ArrayList<String> showstringlist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("打印机状态");
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showstringlist);
		setListAdapter(mAdapter);
		loadPrinterStates();
		new CheckPrintersTask().execute();
	}

	private void loadPrinterStates() {
		showstringlist.clear();
		for (BPrinterItem item : GlobalVar.bprinterItems) {
			showstringlist.add("[蓝牙] " + item.getName() + "\t" + (1 == item.getOnline() ? "在线" : "离线"));
		}
		for (YPrinterItem item : GlobalVar.yprinterItems) {
			showstringlist.add("[云打] " + item.getName() + "\t" + (1 == item.getOnline() ? "在线" : "离线"));
		}
		mAdapter.notifyDataSetChanged();
	}

	//连接蓝牙打印机，查询云打印机
	private class CheckPrintersTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			for (BPrinterItem item : GlobalVar.bprinterItems) {
				item.connectToDevice_XY();
			}
			for (YPrinterItem item : GlobalVar.yprinterItems) {
				item.judmentPrinterState();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadPrinterStates();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}

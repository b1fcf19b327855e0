/*
 * Lists every dish type in GlobalVar.ftypeItems except id 10000, with each row showing the type's
 * name and its kitchen and pass-dish printer names. Tapping a row opens AUFTypeActivity in update
 * mode for that type. When it returns RESULT_FTYPE_OKAY, loadFtypePrinters rebuilds the rows.
 * showstringlist and idlist are filled in step, so a row's list position is also its index into
 * idlist.
 */
package com.dalradex.print;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dalradex.alipush.SwyListActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.PrinterStruct;

import java.util.ArrayList;
import java.util.List;

/** The kitchen and pass-dish printers of each dish type; AUFTypeActivity edits one type's. */
public class FTypePrinterSetActivity extends SwyListActivity {
	public static final int REQUESTCODE_FTYPE = 0;
	public static final int RESULT_FTYPE_OKAY = 1;

	private ArrayAdapter<String> mAdapter = null;
	private ArrayList<String> showstringlist = new ArrayList<String>();
	/**
	 * Type ids in row order, read by position in the item click handler.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();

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
		setTitle("菜类打印机设定");
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showstringlist);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				Intent intent = new Intent(FTypePrinterSetActivity.this, AUFTypeActivity.class);
				intent.putExtra("addorupdate", false);
				// Relies on idlist matching the adapter's rows one for one.
				intent.putExtra("ftypeid", idlist.get(position).intValue());
				startActivityForResult(intent, REQUESTCODE_FTYPE);
			}
		});
		loadFtypePrinters();
	}

	//套餐的打印机另有设定，不在此列
	private void loadFtypePrinters() {
		List<PrinterStruct.PrinterItem> printerItems = new PrinterStruct(false).getPrinterItems();
		// Both lists are cleared together, so a reload after an edit does not duplicate rows.
		showstringlist.clear();
		idlist.clear();
		for (FtypeItem fi : GlobalVar.ftypeItems) {
			// This check runs before either list grows, so skipping the type leaves the two lists
			// aligned.
			if (10000 == fi.getId()) {
				continue;
			}
			idlist.add(fi.getId());
			showstringlist.add(fi.getName() + "\n厨房打印机：" + getPrinterName(printerItems, fi.getPrinttype(), fi.getPrinterid())
					+ "\n传菜打印机：" + getPrinterName(printerItems, fi.getChuancaiptype(), fi.getChuancaipid()));
		}
		// The adapter wraps showstringlist itself, so the change in place has to be announced.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A printer matches only when both its type and its id agree. The id is compared as text:
	 * pi.id 3 matches "3" but not "03". With no match, including a null printerid, the method
	 * returns "无".
	 */
	private String getPrinterName(List<PrinterStruct.PrinterItem> printerItems, int type, String printerid) {
		for (PrinterStruct.PrinterItem pi : printerItems) {
			if (pi.type == type && String.valueOf(pi.id).equals(printerid)) {
				return pi.name;
			}
		}
		return "无";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results, such as a cancel, leave the current rows as they are.
		if (REQUESTCODE_FTYPE == requestCode && RESULT_FTYPE_OKAY == resultCode) {
			loadFtypePrinters();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

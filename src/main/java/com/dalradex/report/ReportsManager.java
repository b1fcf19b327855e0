/*
 * A full-screen activity whose action-bar tabs each stand for one sales report. Each chosen report
 * replaces the one before it in the content area. Today's and yesterday's reports open at once.
 * The four period reports first open ChooseDtDialog with the tab's position as request code, and
 * the reply then picks the report and its title by that code. The orientation follows
 * GlobalVar.is_landscape, read once at creation.
 */
package com.dalradex.report;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.utils.ChooseDtDialog;

/** Hosts the sales reports: today's, yesterday's, and those of a period chosen in ChooseDtDialog. */
public class ReportsManager extends SwyFragmentActivity implements ActionBar.TabListener {
	/**
	 * A tab's index here is both its position and, for indices 2 to 5, the request code sent to
	 * ChooseDtDialog, so the order must match the switch in onActivityResult.
	 */
	private static final String[] TABS = {"今日销售", "昨日销售", "时段销售", "菜品销售", "菜品排行", "套餐销售"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(GlobalVar.is_landscape){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitle("销售报表");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for(String title : TABS){
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	// today and yesterday show at once; the other reports ask for their period first (again on a second tap)
	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		int position = tab.getPosition();
		if(position < 2){
			// Positions 0 and 1 map straight to today and yesterday inside the fragment.
			showReport(QueryTodayYesterdayFragment.newInstance(position));
		}else{
			// The tab position is passed as the request code, so the result can tell which period
			// report to build.
			startActivityForResult(new Intent(this, ChooseDtDialog.class), position);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		// Tapping a period tab again reopens the period picker; the instant reports are not
		// refreshed.
		if(tab.getPosition() >= 2){
			onTabSelected(tab, ft);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this result code carries a period; any other result, such as backing out of the
		// dialog, keeps the current report on screen.
		if(8243 == resultCode){
			String startdt = data.getStringExtra("startdt");
			String stopdt = data.getStringExtra("stopdt");
			// The request code doubles as the index of the report title, for example 4 gives the
			// dish-ranking tab's text.
			String title = TABS[requestCode];
			switch(requestCode){
				case 2:
					showReport(QueryBettwenTimesFragment.newInstance(startdt, stopdt, title));
					break;
				case 3:
					showReport(QueryFoodsBettwenTimesFragment.newInstance(startdt, stopdt, title));
					break;
				case 4:
					showReport(QueryFoodsSortCountsBettwenTimesFragment.newInstance(startdt, stopdt, title));
					break;
				case 5:
					showReport(QueryTaochansBettwenTimesFragment.newInstance(startdt, stopdt, title));
					break;
			}
		}
	}

	private void showReport(Fragment fragment) {
		// Replacing the content view drops the previous report fragment, so only one report is
		// shown at a time.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// The Up arrow closes the reports and goes back to the screen that opened them.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}

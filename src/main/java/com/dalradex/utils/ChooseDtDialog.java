/*
 * Activity shown as a dialog for choosing a start and a stop date-time. Dates default to yesterday
 * and today, and times default to the business hours stored in PreferenceUtils. Each of the four
 * buttons opens a picker that rewrites its text and the matching field. OK joins each date and
 * time, converts them with DateConvertUtil, rejects a start later than the stop, saves the chosen
 * hours back to preferences, and returns both strings under result code 8243. Touches outside the
 * window and the Back, Home and Settings keys do not close it; only OK or Cancel do.
 */
package com.dalradex.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChooseDtDialog extends SwyActivity {
	private String querystartString = null,querystopString = null,
			querystarttimeString = null,querystoptimeString = null;
	private int starthour, startminute, stophour, stopminute;
	private Button okayButton, cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_dt);
		this.setFinishOnTouchOutside(false);//点击屏幕外不退出
		LinearLayout llmain = findViewById(R.id.ll_mainchoosedt);
		//调整视口宽度
		int sw = (int)getResources().getDimension(R.dimen.popupdialog_width);
		int viewwidth = Math.round(GlobalVar.screen_width * 0.75f);
		if(sw > viewwidth) {
			ViewGroup.LayoutParams llmainParams = llmain.getLayoutParams();
			llmainParams.width = viewwidth;
			llmain.setLayoutParams(llmainParams);
		}

		// 启动时获取当前日期，并显示
		Calendar ca = Calendar.getInstance(Locale.CHINA);
		final int mYear = ca.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added for display; it is subtracted again when a
		// picker is opened.
		final int mMonth = ca.get(Calendar.MONTH) + 1; // 获取当前月份
		final int mDay = ca.get(Calendar.DAY_OF_MONTH);// 获得天
		Date nt = ca.getTime();
		// The stop date defaults to today and the start date to the day before.
		nt = DateConvertUtil.moveDays(nt, -1);//昨天
		ca.setTime(nt);
		final int bYear = ca.get(Calendar.YEAR);
		final int bMonth = ca.get(Calendar.MONTH) + 1; // 获取昨天的月份
		final int bDay = ca.get(Calendar.DAY_OF_MONTH);// 获得天

		PreferenceUtils preferenceUtils = new PreferenceUtils(ChooseDtDialog.this);
		// These four values seed both the time button labels and the initial picker positions.
		starthour = preferenceUtils.readBusinessHour1();
		startminute = preferenceUtils.readBusinessMinute1();
		stophour = preferenceUtils.readBusinessHour2();
		stopminute = preferenceUtils.readBusinessMinute2();

		final Button bt_startdt = findViewById(R.id.bt_choosestartdt);
		// Dates are built without zero padding, for example 2-5 rather than 02-05, so parsing is
		// left to DateConvertUtil.
		querystartString = bYear + "-" + bMonth + "-" + bDay;
		bt_startdt.setText(querystartString);
		bt_startdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ChooseDtDialog.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								// 更新按钮上的日期
								querystartString = year + "-" + (monthOfYear + 1) + "-"
										+ dayOfMonth;
								bt_startdt.setText(querystartString);
							}
						}, bYear, bMonth - 1, bDay).show();
			}
		});

		final Button bt_starttime = findViewById(R.id.bt_choosestarttime);
		// Times are unpadded too: 9 and 5 become "9:5:0".
		querystarttimeString = starthour + ":" + startminute + ":0";
		bt_starttime.setText(querystarttimeString);
		bt_starttime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(ChooseDtDialog.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						querystarttimeString = hourOfDay + ":" + minute + ":0";
						bt_starttime.setText(querystarttimeString);
						// Storing the hour and minute lets the picker reopen on the last choice
						// and lets OK save it.
						starthour = hourOfDay;
						startminute = minute;
					}
				},starthour,startminute, true).show();
			}
		});

		final Button bt_stopdt = findViewById(R.id.bt_choosestopdt);
		querystopString = mYear + "-" + mMonth + "-" + mDay;
		bt_stopdt.setText(querystopString);
		bt_stopdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ChooseDtDialog.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								// 更新按钮上的日期
								querystopString = year + "-" + (monthOfYear + 1) + "-"
										+ dayOfMonth;
								bt_stopdt.setText(querystopString);
							}
						}, mYear, mMonth - 1, mDay).show();
			}
		});

		final Button bt_stoptime = findViewById(R.id.bt_choosestoptime);
		querystoptimeString = stophour + ":" + stopminute + ":0";
		bt_stoptime.setText(querystoptimeString);
		bt_stoptime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(ChooseDtDialog.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						querystoptimeString = hourOfDay + ":" + minute + ":0";
						bt_stoptime.setText(querystoptimeString);
						stophour = hourOfDay;
						stopminute = minute;
					}
				},stophour,stopminute, true).show();
			}
		});

		okayButton = findViewById(R.id.bt_okay);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(querystartString == null || querystopString == null
						|| querystarttimeString == null || querystoptimeString == null){
					Toast.makeText(ChooseDtDialog.this, "四个数据都要选择!", Toast.LENGTH_SHORT).show();
					return;
				}

				String startdt = querystartString +" "+querystarttimeString;
				String stopdt = querystopString +" "+querystoptimeString;
				try {
					// Any parse failure jumps to the empty catch below, so the dialog stays open
					// with no message.
					final String startfs = DateConvertUtil.getFormatStringFromDataStr(startdt);
					final String stopfs = DateConvertUtil.getFormatStringFromDataStr(stopdt);

					//验证
					if(startfs.compareTo(stopfs) > 0) {
						Toast.makeText(ChooseDtDialog.this,"开始时间不能大于结束时间!", Toast.LENGTH_SHORT).show();
						return;
					}

					// Preferences are written only after validation passes, so a rejected range or
					// Cancel leaves the stored hours unchanged.
					PreferenceUtils preferenceUtils = new PreferenceUtils(ChooseDtDialog.this);
					preferenceUtils.saveBusinessHour1(starthour);
					preferenceUtils.saveBusinessMinute1(startminute);
					preferenceUtils.saveBusinessHour2(stophour);
					preferenceUtils.saveBusinessMinute2(stopminute);

					Intent intent = new Intent();
					intent.putExtra("startdt", startfs);
					intent.putExtra("stopdt", stopfs);
					// The caller must check for result code 8243 and read the "startdt" and
					// "stopdt" extras.
					setResult(8243, intent);
					finish();
				} catch (Exception e) {

				}
			}
		});

		cancelButton = findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No result is set here, so the caller receives the default RESULT_CANCELED.
				finish();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back, Home and Settings are consumed, so only the two buttons can close the dialog.
		handled |= keyCode == KeyEvent.KEYCODE_BACK;
		handled |= keyCode == KeyEvent.KEYCODE_HOME;
		handled |= keyCode == KeyEvent.KEYCODE_SETTINGS;
		if (handled) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }
}

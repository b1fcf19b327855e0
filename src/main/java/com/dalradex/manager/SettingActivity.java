package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.utils.PreferenceUtils;

/*
 * 本机设置：点菜单显示方式、快餐牌号、快餐名称、打印份数、打印和点菜开关、后台密码、横竖屏
 */
public class SettingActivity extends SwyActivity {
	private RadioGroup rg_defaultsheet = null;
	private RadioGroup rg_paihaotype = null;
	private EditText et_kcaliasname = null;
	private EditText et_kitchenpapers = null;
	private EditText et_billpapers = null;
	private CheckBox cb_kcprintkitchen = null;
	private CheckBox cb_kitchenprintbyone = null;
	private CheckBox cb_choosecountwhennum1 = null;
	private CheckBox cb_passwordenterback = null;
	private CheckBox cb_landscape = null;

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
		setContentView(R.layout.setting);
		setTitle("设置");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		rg_defaultsheet = (RadioGroup) findViewById(R.id.rg_defaultsheet);
		rg_paihaotype = (RadioGroup) findViewById(R.id.rg_paihaotype);
		et_kcaliasname = (EditText) findViewById(R.id.et_kcaliasname);
		et_kitchenpapers = (EditText) findViewById(R.id.et_kitchenpapers);
		et_billpapers = (EditText) findViewById(R.id.et_billpapers);
		cb_kcprintkitchen = (CheckBox) findViewById(R.id.cb_kcprintkitchen);
		cb_kitchenprintbyone = (CheckBox) findViewById(R.id.cb_kitchenprintbyone);
		cb_choosecountwhennum1 = (CheckBox) findViewById(R.id.cb_choosecountwhennum1);
		cb_passwordenterback = (CheckBox) findViewById(R.id.cb_passwordenterback);
		cb_landscape = (CheckBox) findViewById(R.id.cb_landscape);

		// 显示本机当前的设置
		PreferenceUtils pfutils = new PreferenceUtils(this);
		rg_defaultsheet.check(pfutils.readDefaultSheet() == 1 ? R.id.rb_sheetphoto : R.id.rb_sheetlist);
		rg_paihaotype.check(pfutils.readPaihaoType() == 2 ? R.id.rb_paihaohand : R.id.rb_paihaoauto);
		et_kcaliasname.setText(pfutils.readKuaichanAliasName());
		et_kitchenpapers.setText(String.valueOf(pfutils.readKitchenPrintPapers()));
		et_billpapers.setText(String.valueOf(pfutils.readPaybillPrintPapers()));
		cb_kcprintkitchen.setChecked(pfutils.readKcPrintKitchenSwitchState());
		cb_kitchenprintbyone.setChecked(pfutils.readKitchenPrintByOneSwitchState());
		cb_choosecountwhennum1.setChecked(pfutils.readChooseCountWhenNum1SwitchState());
		cb_passwordenterback.setChecked(pfutils.readUsedPasswordWhenEnterBackSwitchState());
		cb_landscape.setChecked(pfutils.readScreenDirection(GlobalVar.is_landscape));

		// 终端点菜宝权限保存在服务器上，只有管理员可以设置
		View bt_gotopowers = findViewById(R.id.bt_gotopowers);
		if (GlobalVar._is_administrator) {
			bt_gotopowers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingActivity.this, PowersActivity.class));
				}
			});
		} else {
			bt_gotopowers.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancel_item:
			finish();
			break;
		case R.id.save_item:
			saveSettings();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveSettings() {
		int kitchenpapers = readPapers(et_kitchenpapers);
		int billpapers = readPapers(et_billpapers);
		if (kitchenpapers < 1 || billpapers < 1) {
			Toast.makeText(this, "打印份数至少1份!", Toast.LENGTH_SHORT).show();
			return;
		}
		PreferenceUtils pfutils = new PreferenceUtils(this);
		pfutils.saveDefaultSheet(rg_defaultsheet.getCheckedRadioButtonId() == R.id.rb_sheetphoto ? 1 : 0);
		pfutils.savePaihaoType(rg_paihaotype.getCheckedRadioButtonId() == R.id.rb_paihaohand ? 2 : 1);
		pfutils.saveKuaichanAliasName(GlobalVar.clearSpecialSymbols(et_kcaliasname.getText().toString().trim()));
		pfutils.saveKitchenPrintPapers(kitchenpapers);
		pfutils.savePaybillPrintPapers(billpapers);
		pfutils.saveKcPrintKitchenSwitchState(cb_kcprintkitchen.isChecked());
		pfutils.saveKitchenPrintByOneSwitchState(cb_kitchenprintbyone.isChecked());
		pfutils.saveChooseCountWhenNum1SwitchState(cb_choosecountwhennum1.isChecked());
		pfutils.saveUsedPasswordWhenEnterBackSwitchState(cb_passwordenterback.isChecked());
		pfutils.saveScreenDirection(cb_landscape.isChecked());
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
		finish();
	}

	private int readPapers(EditText et) {
		String papers = et.getText().toString().trim();
		return papers.length() > 0 ? Integer.parseInt(papers) : 0;
	}
}

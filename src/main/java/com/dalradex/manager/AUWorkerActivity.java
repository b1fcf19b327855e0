/*
 * Shows a form for adding a new employee or editing an existing one, chosen by the "addorupdate"
 * intent extra, and saves it to the server. In edit mode the passed WorkerItem fills the form
 * first. The Done menu item checks the form, builds a form-encoded request and runs it on
 * AUWorkerToServerTask. If the reply parses as JSON, the task rebuilds a WorkerItem from it and
 * returns that item to the caller with result code 1 for add or 2 for update.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.WorkerItem;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 员工的新增和修改功能，如果addorupdate == true
 * 则为增加员工的新增方式，否则为更新员工的信息
 */
public class AUWorkerActivity extends SwyActivity {
	/**
	 * True means add mode and false means edit mode. It defaults to true when the extra is
	 * missing.
	 */
	private boolean addorupdate = true;
	/**
	 * In edit mode this holds the item passed in, whose id slotupdate sends. After a successful
	 * save it holds the item rebuilt from the server reply, which finishThisActivity returns.
	 */
	private WorkerItem _workeritem = null;
	
	private EditText editphoneText = null;
	private CheckBox checkBox = null;
	private Spinner spinneropertype = null;
	private EditText editpasswordText = null;
	private EditText editnameText = null;
	private Spinner spinnersex = null;
	private Button birthdayButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		Intent i = getIntent();
		addorupdate = i.getBooleanExtra("addorupdate", true);
		
		if ( !addorupdate ) {// 如果是更新员工信息的话，需要参数
			// 传递过来的员工信息
			_workeritem = (WorkerItem) i.getSerializableExtra("workeritem");
		}
		
		if ( GlobalVar.is_landscape ) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.setContentView(R.layout.add_worker_lan);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setContentView(R.layout.add_worker);
		}
		
		if ( addorupdate ) {
			this.setTitle("添加员工");
		} else {
			this.setTitle("修改员工");
		}
		
		ActionBar actionBar = this.getActionBar();
		// Only the home-as-up bit is in the mask, so it is set to the flipped current value. When
		// the bit starts off, the Up arrow is turned on.
		actionBar.setDisplayOptions(
				actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		
		// 电话号码文本编辑
		editphoneText = (EditText) findViewById(R.id.edit_personnelphone);
		editphoneText.setSelectAllOnFocus(true);
		
		// 操作员选项
		checkBox = (CheckBox) findViewById(R.id.cb_isoperator);
		// 操作员类型
		spinneropertype = (Spinner) findViewById(R.id.sp_opertype);
		ArrayAdapter<String> aridr = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				this.getResources().getStringArray(R.array.operator_type));
		aridr.setDropDownViewResource(R.layout.dropdown_stytle);
		spinneropertype.setAdapter(aridr);
		
		// 密码
		editpasswordText = (EditText) findViewById(R.id.edit_personnelpassword);
		editpasswordText.setSelectAllOnFocus(true);
		
		// 名字
		editnameText = (EditText) findViewById(R.id.edit_personnelname);
		editnameText.setSelectAllOnFocus(true);
		
		// 性别
		spinnersex = (Spinner) findViewById(R.id.sp_personnelsex);
		ArrayAdapter<String> sexadapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				this.getResources().getStringArray(R.array.sexarrs2));
		sexadapter.setDropDownViewResource(R.layout.dropdown_stytle);
		spinnersex.setAdapter(sexadapter);
		
		// 出生年月
		birthdayButton = (Button) findViewById(R.id.btn_choosebirthday);
		
		//===============================================================
		
		// 勾选操作员时显示操作员类型，否则隐藏
		checkBox.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( isChecked ) {// 操作员
					spinneropertype.setVisibility(View.VISIBLE);
				} else {
					spinneropertype.setVisibility(View.GONE);
				}
			}
		});
		
		// 缺省出生年月在对话框显示的时候显示正确
		birthdayButton.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String birthday = birthdayButton.getText().toString();
				// These are the dialog defaults when no birthday has been chosen yet. They give 1
				// January 1980.
				int year = 1980;
				int month = 1; // 1-12
				int day = 1;
				// The button text must be empty or in the y-m-d form that onDateSet writes, or the
				// split and parse will not succeed. The month is read as 1 to 12.
				if ( 0 < birthday.length() ) {
					// 假设日期的格式为为yyyy-mm-dd，无需考虑locale
					String[] bday = birthday.split("-");
					year = Integer.parseInt(bday[0]);
					month = Integer.parseInt(bday[1]);
					day = Integer.parseInt(bday[2]);
				}
				new DatePickerDialog(
						AUWorkerActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(
									DatePicker view,
									int year,
									int monthOfYear,
									int dayOfMonth) {
								// 保存为年-月-日格式，月份从0开始需加1
								String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
								birthdayButton.setText(date);
							}}
						, year, month - 1, day).show();
			}
			
		});
		
		// 当是更新员工信息的时候，需要从传递的员工信息中将数据读出并通知显示
		if ( !addorupdate ) {
			// This runs after the checkbox listener is registered, so setting the checkbox here
			// also updates the type spinner's visibility.
			readWorkerDetailsForUpdate();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.donecancel_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	// 保存成功后将员工信息返回给父Activity并关闭
	private void finishThisActivity() {
		Intent i = new Intent();
		// Both branches send the item rebuilt from the server reply. Only the result code differs:
		// 1 after an add and 2 after an update.
		if ( addorupdate ) {
			i.putExtra("workeritem", _workeritem);
			this.setResult(1, i);
		} else {
			i.putExtra("workeritem", _workeritem);
			this.setResult(2, i);
		}
		this.finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Home and Cancel close the screen without setting a result.
		case android.R.id.home:
		case R.id.cancel_item:
			this.finish();
			break;
		// Done sends the form in add mode as an insert and in edit mode as an update.
		case R.id.done_item:
			if ( addorupdate )
				slotokay();
			else
				slotupdate();
			break;
		default:
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private boolean slotokay() {
		// 手机号码文本编辑
		String personnelphone = editphoneText.getText().toString();
		// The phone number must be exactly 11 characters. Anything else stops the save with a
		// toast and sends no request.
		if ( personnelphone.length() != 11 ) {
			Toast.makeText(this, "手机号码不对", Toast.LENGTH_LONG).show();
			return false;
		}
		// 操作员
		boolean isOperator = checkBox.isChecked();
		int intisoperator = 0;
		if ( isOperator ) intisoperator = 1;
		// 密码
		String password = editpasswordText.getText().toString();
		// 名字
		String name = editnameText.getText().toString();
		//　疑似非法字符过滤
		name = GlobalVar.clearSpecialSymbols(name);
		// The name is checked after clearSpecialSymbols, so a name that becomes empty there is
		// rejected too.
		if ( 0 >= name.length() ) {
			Toast.makeText(this, "请输入员工姓名", Toast.LENGTH_LONG).show();
			return false;
		}
		// 性别
		int sex = spinnersex.getSelectedItemPosition();
		// 出生年月
		String birthday = birthdayButton.getText().toString();
		
		// 非操作员的类型为-1
		int iopertype = -1;
		// The spinner position is sent as the operator type only when the checkbox is ticked.
		// Otherwise the type is -1.
		if ( 1 == intisoperator )
			iopertype = spinneropertype.getSelectedItemPosition();
		
		String url = "code=insert-worker";
		url += "&phone=" + GlobalVar.current_phone;
		url += "&personnelphone=" + personnelphone;
		url += "&type=" + iopertype;
		url += "&isoperator=" + intisoperator;
		// The password and name are passed through encodeUtf8 before being added. The phone
		// numbers and birthday are added as they are.
		url += "&password=" + GlobalVar.encodeUtf8(password);
		url += "&name=" + GlobalVar.encodeUtf8(name);
		url += "&sex=" + sex;
		url += "&birthday=" + birthday;
		url += "&info=";
		new AUWorkerToServerTask().execute(url);
		return false;
	}
	
	// 向服务器提交更新员工信息的请求
	private boolean slotupdate() {
		// 手机号码文本编辑
		String personnelphone = editphoneText.getText().toString();
		if ( personnelphone.length() != 11 ) {
			Toast.makeText(this, "手机号码不对", Toast.LENGTH_LONG).show();
			return false;
		}
		// 操作员
		boolean isOperator = checkBox.isChecked();
		int intisoperator = 0;
		if ( isOperator ) intisoperator = 1;
		// 密码
		String password = editpasswordText.getText().toString();
		// 名字
		String name = editnameText.getText().toString();
		//　疑似非法字符过滤
		name = GlobalVar.clearSpecialSymbols(name);
		if ( 0 >= name.length() ) {
			Toast.makeText(this, "请输入员工姓名", Toast.LENGTH_LONG).show();
			return false;
		}
		// 性别
		int sex = spinnersex.getSelectedItemPosition();
		// 出生年月
		String birthday = birthdayButton.getText().toString();
		
		// 非操作员的类型为-1
		int iopertype = -1;
		if ( 1 == intisoperator )
			iopertype = spinneropertype.getSelectedItemPosition();
		
		String url = "code=update-worker";
		url += "&phone=" + GlobalVar.current_phone;
		// This needs _workeritem to be set, which happens only when edit mode received a
		// "workeritem" extra. The update request also has no info field, unlike the insert.
		url += "&workerid=" + _workeritem.getId();
		url += "&personnelphone=" + personnelphone;
		url += "&type=" + iopertype;
		url += "&isoperator=" + intisoperator;
		url += "&password=" + GlobalVar.encodeUtf8(password);
		url += "&name=" + GlobalVar.encodeUtf8(name);
		url += "&sex=" + sex;
		url += "&birthday=" + birthday;
		new AUWorkerToServerTask().execute(url);
		return false;
	}
	
	// 将传递过来的要修改的员工信息内容读出来放到界面对应的控件上
	private void readWorkerDetailsForUpdate() {
		// With no item passed in, the form stays blank.
		if ( null != _workeritem ) {
			String personnelphone = _workeritem.getPhone();
			String password = _workeritem.getPassword();
			int intisoperator = _workeritem.getIsoperator();
			int operatortype = _workeritem.getType();
			String name = _workeritem.getName();
			int sex = _workeritem.getSex();
			String birthday = _workeritem.getBirthday();
			
			// 显示到界面
			editphoneText.setText(personnelphone);
			checkBox.setChecked(1 == intisoperator);
			editpasswordText.setText(password);
			editnameText.setText(name);
			// The stored sex value is used directly as the spinner position.
			spinnersex.setSelection(sex);
			birthdayButton.setText(birthday);
			if ( 1 == intisoperator ) {
				spinneropertype.setVisibility(View.VISIBLE);
				// Only operator types 0 and 1 are applied to the spinner. Any other value leaves
				// its current selection unchanged.
				if ( 0 <= operatortype && 1 >= operatortype )
					spinneropertype.setSelection(operatortype);
			}
		}
	}
	
	// 由pad端向服务器提交新增或修改员工信息的web请求
	private class AUWorkerToServerTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(AUWorkerActivity.this, "正在保存数据...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// A null or empty reply is shown as a failure that suggests the employee number
			// already exists. The screen stays open so the form can be corrected.
			if ( null == result || 0 >= result.length() ) {
				Toast.makeText(AUWorkerActivity.this,
						"数据保存失败?此员工号已存在", Toast.LENGTH_LONG).show();
				return;
			}
			
			try {
				// new the JsonObject of result
				JSONTokener json = new JSONTokener(result);
				// If the reply is not a JSON object, or any field below is missing or of the wrong
				// type, an exception is thrown. It is caught below, shows a generic failure toast
				// and leaves the screen open.
				JSONObject jsonobj = (JSONObject) json.nextValue();
				
				// json内容还原成实际内容
				int idint = jsonobj.getInt("id");
				String phone = jsonobj.getString("phone");
				int isoperator = jsonobj.getInt("isoperator");
				String password = jsonobj.getString("password");
				int type = jsonobj.getInt("type");
				String name = jsonobj.getString("name");
				int sex = jsonobj.getInt("sex");
				String birthday = jsonobj.getString("birthday");
				String info = jsonobj.getString("info");
				
				WorkerItem workeritem = new WorkerItem();
				workeritem.setId(idint);
				workeritem.setPhone(phone);
				workeritem.setIsoperator(isoperator);
				workeritem.setPassword(password);
				workeritem.setType(type);
				workeritem.setName(name);
				workeritem.setSex(sex);
				workeritem.setBirthday(birthday);
				workeritem.setInfo(info);
				
				// The new item replaces the current one only after every field parsed.
				_workeritem = workeritem;
			} catch (Exception e) {
				Toast.makeText(AUWorkerActivity.this,
						"数据保存失败", Toast.LENGTH_LONG).show();
				return;
			}
			
			finishThisActivity();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both insert and update requests go to the worker page URL. Only the "code" parameter
			// tells them apart.
			return WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_workerpage,
					params[0]);
		}
	}
}

package com.dalradex.print;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalradex.alipush.SwyListActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;

/** The cloud printers: add, edit, delete. */
public class CloudPrintersActivity extends SwyListActivity {
	private ArrayAdapter<String> mAdapter = null;
	private ArrayList<String> showstringlist = new ArrayList<String>();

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
		setTitle("云打印机");
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showstringlist);
		setListAdapter(mAdapter);
		//点击弹出 修改、删除 选择框
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				final YPrinterItem item = GlobalVar.yprinterItems.get(position);
				new AlertDialog.Builder(CloudPrintersActivity.this)
						.setItems(R.array.show_delete_update3, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (0 == which)
									editPrinter(item);
								else
									deletePrinter(item);
							}
						}).create().show();
			}
		});
		loadPrinters();
	}

	private void loadPrinters() {
		showstringlist.clear();
		for (YPrinterItem item : GlobalVar.yprinterItems) {
			showstringlist.add(item.getName() + "\t[" + item.getSn() + ", " + item.getWidth() + "毫米]");
		}
		mAdapter.notifyDataSetChanged();
	}

	//添加(item为null)或修改云打印机
	private void editPrinter(final YPrinterItem item) {
		final View view = getLayoutInflater().inflate(R.layout.yprinter_edit, null);
		final EditText et_name = (EditText) view.findViewById(R.id.et_yprintername);
		final EditText et_sn = (EditText) view.findViewById(R.id.et_yprintersn);
		final EditText et_key = (EditText) view.findViewById(R.id.et_yprinterkey);
		final EditText et_ppai = (EditText) view.findViewById(R.id.et_yprinterppai);
		final RadioButton rb_width80 = (RadioButton) view.findViewById(R.id.rb_width80);
		if (item != null) {
			et_name.setText(item.getName());
			et_sn.setText(item.getSn());
			et_key.setText(item.getKey());
			et_ppai.setText(item.getPpai());
			rb_width80.setChecked(80 == item.getWidth());
		}
		new AlertDialog.Builder(this)
				.setTitle(item == null ? "添加云打印机" : "修改云打印机")
				.setView(view)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString().trim());
						String sn = GlobalVar.clearSpecialSymbols(et_sn.getText().toString().trim());
						String key = GlobalVar.clearSpecialSymbols(et_key.getText().toString().trim());
						if (name.length() == 0 || sn.length() == 0 || key.length() == 0) {
							Toast.makeText(CloudPrintersActivity.this, "请输入打印机名称、编号和识别码", Toast.LENGTH_LONG).show();
							return;
						}
						String postdata = "&phone=" + GlobalVar.current_phone + "&name=" + GlobalVar.encodeUtf8(name)
								+ "&sn=" + GlobalVar.encodeUtf8(sn) + "&key=" + GlobalVar.encodeUtf8(key)
								+ "&ppai=" + GlobalVar.encodeUtf8(GlobalVar.clearSpecialSymbols(et_ppai.getText().toString().trim()))
								+ "&width=" + (rb_width80.isChecked() ? 80 : 58) + "&info=";
						if (item == null)
							new AUYPrinterToServerTask().execute("code=insert-yprinter" + postdata);
						else
							new AUYPrinterToServerTask().execute("code=update-yprinter&yprinterid=" + item.getId() + postdata);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	private void deletePrinter(final YPrinterItem item) {
		new AlertDialog.Builder(this)
				.setTitle("你是否确定删除 [" + item.getName() + "] 此云打印机?")
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DelYPrinterToServerTask(item).execute();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.getItem(0).setTitle("添加云打印机");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.addtion_item) {
			editPrinter(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class AUYPrinterToServerTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(CloudPrintersActivity.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			try {
				JSONObject jsonObj = (JSONObject) new JSONTokener(result).nextValue();
				YPrinterItem yPrinterItem = new YPrinterItem();
				yPrinterItem.setId(jsonObj.getInt("id"));
				yPrinterItem.setName(jsonObj.getString("name"));
				yPrinterItem.setSn(jsonObj.getString("sn"));
				yPrinterItem.setKey(jsonObj.getString("key"));
				yPrinterItem.setPpai(jsonObj.getString("ppai"));
				yPrinterItem.setWidth(jsonObj.getInt("width"));
				yPrinterItem.setInfo(jsonObj.getString("info"));
				YPrinterItem current = GlobalVar.getYPrinterItemByPrinterId(yPrinterItem.getId());
				if (current != null) {
					current.cloneFrom(yPrinterItem);
				} else {
					GlobalVar.yprinterItems.add(yPrinterItem);
				}
				loadPrinters();
			} catch (Exception e) {
				Toast.makeText(CloudPrintersActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);
		}
	}

	private class DelYPrinterToServerTask extends AsyncTask<Void, Void, String> {
		private YPrinterItem _item = null;

		public DelYPrinterToServerTask(YPrinterItem item) {
			_item = item;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(CloudPrintersActivity.this, "正在删除数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if ("success".equals(result)) {
				GlobalVar.yprinterItems.remove(_item);
				loadPrinters();
			} else {
				Toast.makeText(CloudPrintersActivity.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,
					"code=delete-yprinter&phone=" + GlobalVar.current_phone + "&yprinterid=" + _item.getId());
		}
	}
}

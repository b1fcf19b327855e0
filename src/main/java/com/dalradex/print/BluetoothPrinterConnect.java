package com.dalradex.print;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.BPrinterItem;

/** Connects again to a Bluetooth printer that dropped (extra bprinterid). */
public class BluetoothPrinterConnect extends SwyActivity {
	private BPrinterItem bprinterItem = null;
	private TextView tv_connectstate = null;
	private Button bt_retryconnect = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bprinter_connect);
		setTitle("连接蓝牙打印机");
		setFinishOnTouchOutside(false);

		bprinterItem = GlobalVar.getBPrinterItemByPrinterId(getIntent().getIntExtra("bprinterid", -1));
		if (null == bprinterItem) {
			finish();
			return;
		}
		tv_connectstate = (TextView) findViewById(R.id.tv_connectstate);
		bt_retryconnect = (Button) findViewById(R.id.bt_retryconnect);
		bt_retryconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoConnectPrinter();
			}
		});
		//放弃后不再提示连接此打印机，直到它再次连上
		findViewById(R.id.bt_giveupconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bprinterItem.closeEmit();
				finish();
			}
		});
		gotoConnectPrinter();
	}

	private void gotoConnectPrinter() {
		tv_connectstate.setText("正在连接蓝牙打印机[" + bprinterItem.getName() + "]...");
		bt_retryconnect.setEnabled(false);
		new ConnectPrinterTask().execute();
	}

	private class ConnectPrinterTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return bprinterItem.connectToDevice_XY();
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			if (connected) {
				Toast.makeText(BluetoothPrinterConnect.this, "蓝牙打印机[" + bprinterItem.getName() + "]已连接", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				tv_connectstate.setText("蓝牙打印机[" + bprinterItem.getName() + "]连接失败，请检查打印机是否打开");
				bt_retryconnect.setEnabled(true);
			}
		}
	}
}

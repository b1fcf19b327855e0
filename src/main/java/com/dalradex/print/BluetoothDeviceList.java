package com.dalradex.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.R;

import java.util.ArrayList;

/** The paired and found Bluetooth devices (RESULT_OK with btaddress). */
public class BluetoothDeviceList extends SwyActivity {
	private static final String SCAN_PERMISSION = "android.permission.BLUETOOTH_SCAN";

	private BluetoothAdapter mBtAdapter = null;
	private boolean scanning = false;
	private ArrayAdapter<String> mAdapter = null;
	private ArrayList<String> addresslist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_devices);
		setTitle("选择蓝牙打印机");
		setResult(Activity.RESULT_CANCELED);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lv = (ListView) findViewById(R.id.lv_btdevices);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				stopScan();
				Intent intent = new Intent();
				intent.putExtra("btaddress", addresslist.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.bt_scandevices).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S // BLUETOOTH_SCAN exists from Android 12
						|| ActivityCompat.checkSelfPermission(BluetoothDeviceList.this, SCAN_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
					startScan();
				} else {
					ActivityCompat.requestPermissions(BluetoothDeviceList.this, new String[]{SCAN_PERMISSION}, 126);
				}
			}
		});

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		//已配对的设备
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
	}

	private void addDevice(BluetoothDevice device) {
		if (!addresslist.contains(device.getAddress())) {
			addresslist.add(device.getAddress());
			mAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private void startScan() {
		scanning = mBtAdapter.startDiscovery();
	}

	private void stopScan() {
		if (scanning) {
			mBtAdapter.cancelDiscovery();
			scanning = false;
		}
	}

	//搜索到的设备
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (126 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startScan();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopScan();
		unregisterReceiver(mReceiver);
	}
}

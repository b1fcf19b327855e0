package com.dalradex.print;

import com.dalradex.alipush.SwyActivity;

/** The paired and found Bluetooth devices (RESULT_OK with btaddress). */
public class BluetoothDeviceList extends SwyActivity {
}

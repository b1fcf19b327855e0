package com.dalradex.print;

import com.dalradex.alipush.SwyActivity;

/** Connects again to a Bluetooth printer that dropped (extra bprinterid). */
public class BluetoothPrinterConnect extends SwyActivity {
}

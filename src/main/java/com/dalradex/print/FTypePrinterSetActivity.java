package com.dalradex.print;

import com.dalradex.alipush.SwyActivity;

/** The kitchen and pass-dish printers of each dish type. */
public class FTypePrinterSetActivity extends SwyActivity {
}

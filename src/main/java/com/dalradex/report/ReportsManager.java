package com.dalradex.report;

import com.dalradex.alipush.SwyFragmentActivity;

/** Hosts the sales report fragments. */
public class ReportsManager extends SwyFragmentActivity {
}

package com.dalradex.manager;

import com.dalradex.alipush.SwyActivity;

/** Edits the scan-to-order opening hours (result 8230 with begintime and endtime). */
public class WorkTimesForm extends SwyActivity {
}

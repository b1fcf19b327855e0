package com.dalradex.print;

import com.dalradex.alipush.SwyActivity;

/** The cloud printers: add, edit, delete. */
public class CloudPrintersActivity extends SwyActivity {
}

package com.dalradex.print;

import com.dalradex.alipush.SwyActivity;

/** Each printer and whether it is on line. */
public class AllPrintersState extends SwyActivity {
}

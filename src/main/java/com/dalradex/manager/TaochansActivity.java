package com.dalradex.manager;

import com.dalradex.alipush.SwyActivity;

/** The list of set meals (dish type 10000). */
public class TaochansActivity extends SwyActivity {
}

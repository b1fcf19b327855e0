package com.dalradex.manager;

import com.dalradex.alipush.SwyActivity;

/** Adds or edits a set meal and its dishes (result 1 added, 2 updated). */
public class AUTaochanActivity extends SwyActivity {
}

package com.dalradex.manager;

import com.dalradex.alipush.SwyActivity;

/** The device's local settings that PreferenceUtils keeps. */
public class SettingActivity extends SwyActivity {
}

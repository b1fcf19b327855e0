package com.dalradex.alipush;

import android.app.Activity;
import android.os.Bundle;

/** Base of the app's screens that are an android.app.Activity (the screens use its ActionBar): each keeps itself in ActivityCollector. */
public class SwyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}

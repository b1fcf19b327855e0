package com.dalradex.alipush;

import android.app.ListActivity;
import android.os.Bundle;

/** Base of the app's screens that are an android.app.ListActivity: each keeps itself in ActivityCollector. */
public class SwyListActivity extends ListActivity {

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

package com.dalradex.alipush;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;

/** Base of the app's screens that are an androidx FragmentActivity: each keeps itself in ActivityCollector. */
public class SwyFragmentActivity extends FragmentActivity {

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

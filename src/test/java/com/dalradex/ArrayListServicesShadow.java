package com.dalradex;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's ActivityManager lists the running services in an ArrayList, which the app's
 * BackFogetUtil casts to; Robolectric's shadow lists them in another List. This one hands back
 * an ArrayList, as a device does. Named in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ArrayListServicesShadow extends ShadowActivityManager {

    @Override
    @Implementation
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        return new ArrayList<ActivityManager.RunningServiceInfo>(super.getRunningServices(maxNum));
    }
}

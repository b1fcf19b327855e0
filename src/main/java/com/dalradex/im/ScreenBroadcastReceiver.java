package com.dalradex.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the screen's on, off and unlock broadcasts to a ScreenStateListener. */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    private final ScreenStateListener listener;

    public ScreenBroadcastReceiver(ScreenStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            listener.onScreenOff();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            listener.onUserPresent();
        }
    }
}

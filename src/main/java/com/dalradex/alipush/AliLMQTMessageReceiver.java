package com.dalradex.alipush;

import android.content.Context;

/** Receives the account's push messages over MQTT. */
public class AliLMQTMessageReceiver {

    public static void Go(Context context) {
    }

    public static boolean IsCollect() {
        return false;
    }

    public static void Reconnect(Context context) {
    }

    public static void Drop() {
    }
}

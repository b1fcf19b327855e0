/*
 * Holds at most one MQTT client in a static field: Go builds it, Drop tears it down, Reconnect
 * revives it and IsCollect reports on it, all synchronized on the class. Go always drops the old
 * client first, then starts an asynchronous connect with clean sessions and automatic reconnect.
 * The callback subscribes again on every completed connection. Each payload is decoded on Paho's
 * thread and posted to the main looper, where dispatch parses and routes it in arrival order.
 */
package com.dalradex.alipush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalradex.fork.BusinessToast;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.MainDeviceToast;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.PreferenceUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Receives the account's push messages over MQTT (Paho's plain client: its Android service needs
 * the old support library). The broker is the Java system property "fork.mqtt", by default port
 * 1883 on the server's host; the topic is "fork/" + the account's phone. Each message is a JSON
 * object {"action": ..., extras}: "maindevice" and "business" open MainDeviceToast and
 * BusinessToast, any other action is broadcast as com.dalradex.broadcast.msg.<action> with the
 * extras, and "xiadandownbill" also announces the new order ("xx") on the main device.
 */
public class AliLMQTMessageReceiver {

    private static final String TAG = "AliLMQTMessageReceiver";
    /**
     * Null while no client exists; it is set only after connect() returns without throwing, so a
     * failed Go leaves it null.
     */
    private static MqttAsyncClient client = null;

    public static synchronized void Go(Context context) {
        final Context app = context.getApplicationContext();
        // A second Go replaces the running client instead of adding another client with the same
        // id beside it.
        Drop();
        String broker = System.getProperty("fork.mqtt",
                "tcp://" + URI.create(WebPostAndroidWorker._webserver_address).getHost() + ":1883");
        // The topic is fixed when the client is built, so the callback keeps using this phone
        // until Go runs again.
        final String topic = "fork/" + new PreferenceUtils(app).getAccountPhone();
        // Posting through the main looper runs dispatch, and the GlobalVar flags it reads, on the
        // main thread, one message at a time in arrival order.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // The client id is the same on every Go for this installation; dispatch compares
            // "alideviceid" against this same "android-" form.
            final MqttAsyncClient mqtt = new MqttAsyncClient(broker, "android-" + InstallationUtils.Id(app), new MemoryPersistence());
            mqtt.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    try {
                        // QoS 1 is delivery at least once, so the same message can arrive twice.
                        mqtt.subscribe(topic, 1);
                    } catch (MqttException e) {
                        Log.e(TAG, "subscribe " + topic, e);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.e(TAG, "connection lost", cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A payload that is not a JSON object, or lacks a key that
                                // dispatch reads with getString, ends in the JSONException logged
                                // below.
                                dispatch(app, new JSONObject(text));
                            } catch (JSONException e) {
                                Log.e(TAG, "bad message " + text, e);
                            }
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session keeps nothing on the broker between connections; MemoryPersistence
            // likewise keeps nothing on the device.
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            // connect() only starts the connection, so IsCollect can still be false right after Go
            // returns.
            mqtt.connect(options);
            client = mqtt;
        } catch (MqttException e) {
            Log.e(TAG, "connect " + broker, e);
        }
    }

    public static synchronized boolean IsCollect() {
        return client != null && client.isConnected();
    }

    /**
     * With no client it builds one. Otherwise it asks Paho to reconnect, and if that throws it
     * rebuilds from scratch. The nested Go is allowed because the class lock is reentrant.
     */
    public static synchronized void Reconnect(Context context) {
        if (client == null) {
            Go(context);
            return;
        }
        try {
            client.reconnect();
        } catch (MqttException e) {
            Go(context);
        }
    }

    public static synchronized void Drop() {
        if (client != null) {
            try {
                // No quiesce time, and at most 1000 ms to wait for the disconnect.
                client.disconnectForcibly(0, 1000);
            } catch (MqttException e) {
                // was not connected
            }
            try {
                client.close(true);
            } catch (MqttException e) {
                Log.e(TAG, "drop", e);
            }
            // Cleared even when close failed, so the next Go or Reconnect starts fresh.
            client = null;
        }
    }

    /**
     * getString throws JSONException when a key is missing, so a "maindevice" message without
     * "alideviceid" shows nothing.
     */
    private static void dispatch(Context context, JSONObject message) throws JSONException {
        String action = message.getString("action");
        if (action.equals("maindevice")) {
            // the device that took the role quits by itself (MainManager)
            if (!message.getString("alideviceid").equals("android-" + InstallationUtils.Id(context))) {
                start(context, new Intent(context, MainDeviceToast.class)
                        .putExtra("maindevicename", message.getString("maindevicename")));
            }
        } else if (action.equals("business")) {
            start(context, new Intent(context, BusinessToast.class)
                    .putExtra("businessname", message.getString("businessname")));
        } else if (!action.equals("staffpermission") || !GlobalVar._is_administrator) {
            // the terminals' permissions bind the staff, not the boss who sets them
            Intent intent = new Intent("com.dalradex.broadcast.msg." + action);
            // Every key is copied, "action" too. Integers stay ints and any other value becomes
            // its toString: {"action":"a","n":3,"m":1.5} gives n as int 3 and m as "1.5".
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = message.get(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else {
                    intent.putExtra(key, value.toString());
                }
            }
            context.sendBroadcast(intent);
            // only the main device prints the orders (the sub devices have no print queues)
            if (action.equals("xiadandownbill") && GlobalVar._is_maindevice) {
                // This runs after the broadcast is sent, so a missing "xx" throws only after the
                // other screens already got the message.
                AliLMQTNotification.ShowNotification(context, "新订单", "您有新的小程序订单，请查看", message.getString("xx"));
            }
        }
    }

    private static void start(Context context, Intent intent) {
        // The context is the application context, and starting a screen from outside an activity
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

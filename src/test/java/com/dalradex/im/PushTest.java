package com.dalradex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalradex.CloudTest;
import com.dalradex.alipush.AliLMQTMessageReceiver;
import com.dalradex.fork.BusinessToast;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.ImXdDialog;
import com.dalradex.fork.MainDeviceToast;
import com.dalradex.fork.Orders;
import com.dalradex.fork.R;
import com.dalradex.fork.SeatsMainActivity;
import com.dalradex.fork.ToastDialog;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.InstallationUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

public class PushTest extends CloudTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropTheConnection() {
        // Runs after every test, so the connection that loggedIn opened does not carry over into
        // the next test.
        AliLMQTMessageReceiver.Drop();
    }

    /** Logs in, opens the main screen and runs the push service that the login starts, subscribed. */
    private SeatsMainActivity loggedIn() throws Exception {
        MqttBroker.running();
        // Read before the login: the broker lives for the whole JVM, so only a count above this
        // one proves that this login subscribed.
        int before = MqttBroker.subscriptions();
        SeatsMainActivity seats = follow(behindLogin(BOSS, true, true, "seat"), SeatsMainActivity.class);
        // The login must have started JWebSocketClientService. Robolectric does not run a started
        // service on its own, so it is built from that intent and created by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(JWebSocketClientService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(JWebSocketClientService.class, service).create();
        // Waits for the receiver to report it is connected and for the broker to have taken the
        // new subscription, so a push published later is not lost.
        waitUntil(() -> AliLMQTMessageReceiver.IsCollect() && MqttBroker.subscriptions() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return seats;
    }

    private void inTheBackground() {
        // Reports the app's own process as cached instead of in the foreground to any code that
        // asks ActivityManager for running processes.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[] {app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
    }

    private Intent nextStartedByTheApp() throws Exception {
        // An array holds the result because the lambda cannot assign a local. Each poll takes the
        // next started activity off the queue and keeps the first one found.
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void aChangeOfTheBusinessModeElsewhereReachesThisDevice() throws Exception {
        loggedIn();
        WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,
                "code=update-businessmodel&phone=" + BOSS + "&businessmodel=kc&password=" + BOSS_PASSWORD);
        Intent toast = nextStartedByTheApp();
        assertEquals(BusinessToast.class.getName(), toast.getComponent().getClassName());
        assertEquals("kc", toast.getStringExtra("businessname"));
    }

    @Test
    public void aNewOrderCountsOnTheMenuAndInTheBackgroundItsNotificationOpensItForPrinting() throws Exception {
        SeatsMainActivity seats = loggedIn();
        View anchor = seats.findViewById(R.id.xcxxiadan_item);
        final View badge = ((ViewGroup) anchor.getParent()).getChildAt(1);
        Orders.place("A01", "1/2/ /0/38/ /微辣", 76, 0);
        // its push, not only a count that the screen asked for itself, has come before the app goes to the background
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.dalradex.broadcast.msg.xiadandownbill".equals(sent.getAction())));
        // In the foreground, the new order only updates the badge to 1, and no notification is
        // posted.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && texts(badge).equals("1\n"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        inTheBackground();
        // With the process cached, the second order must post exactly one notification. Its
        // content intent opens ImXdDialog with A2's dish line.
        Orders.place("A02", "3/1/ /0/12/ / ", 12, 0);
        waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent xx = shadowOf(notification.contentIntent).getSavedIntent();
        ImXdDialog dialog = open(xx, ImXdDialog.class);
        String details = texts(dialog.findViewById(R.id.tv_imdlgcontent));
        assertTrue(details, details.contains("桌位：A2") && details.contains("拍黄瓜->12.0*1.0份"));

        // Made before the print tap; exactly the one job for A02 is expected from it.
        Orders.KitchenJobs kitchen = new Orders.KitchenJobs();
        dialog.findViewById(R.id.bt_imdlg_print).performClick();
        assertEquals(Collections.singletonList("A02 0: 3/1/ /0/12/ / "), kitchen.jobs);
    }

    @Test
    public void eachMessageReachesTheDevicesItConcerns() throws Exception {
        loggedIn();
        // A separate client on the broker's address, publishing as the server side would.
        MqttClient server = new MqttClient(System.getProperty("fork.mqtt"), "test-publisher", new MemoryPersistence());
        server.connect();
        // The device's own id, in the form that the first maindevice message names.
        String own = "android-" + InstallationUtils.Id(app);
        publish(server, "{action:'maindevice',maindevicename:'Tab A',alideviceid:'" + own + "'}");
        publish(server, "{action:'maindevice',maindevicename:'Tab B',alideviceid:'android-1'}");
        Intent toast = nextStartedByTheApp();
        assertEquals(MainDeviceToast.class.getName(), toast.getComponent().getClassName());
        // The first started activity names Tab B, so the message naming this device itself started
        // nothing.
        assertEquals("Tab B", toast.getStringExtra("maindevicename"));

        // the boss's device is bound by no terminal permission; a staff's sub device is
        shadowOf(app).clearBroadcastIntents();
        publish(server, "{action:'staffpermission',staffcontent:'权限变更'}");
        publish(server, "{action:'statechange',maybeseatid:3}");
        waitUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.dalradex.broadcast.msg.statechange", state.getAction());
        assertEquals(3, state.getIntExtra("maybeseatid", -1));
        // Only the statechange broadcast was sent, carrying seat 3, so the staffpermission message
        // before it produced no broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // From here the device acts as a staff member's sub device.
        GlobalVar._is_administrator = false;
        GlobalVar._is_maindevice = false;
        inTheBackground();
        // With the process cached, this order push must leave no notification, as asserted below,
        // while the permission change now starts ToastDialog with its content.
        publish(server, "{action:'xiadandownbill',xx:'{}'}");
        publish(server, "{action:'staffpermission',staffcontent:'权限变更'}");
        toast = nextStartedByTheApp();
        assertEquals(ToastDialog.class.getName(), toast.getComponent().getClassName());
        assertEquals("权限变更", toast.getStringExtra("content"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        server.disconnect();
        server.close();
    }

    private static void publish(MqttClient server, String message) throws Exception {
        // Parsing through JSONObject turns the single-quoted shorthand into standard JSON. Each
        // message goes to the boss's topic at QoS 1 and is not retained.
        server.publish("fork/" + BOSS, new JSONObject(message).toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }
}

package com.dalradex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.LogoActivity;
import com.dalradex.im.JWebSocketClientService;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.CloudServer;

/**
 * Base of the tests that run the app's screens against the cloud server's stand-in. The
 * stand-in runs in this process on a free port, and the app's server setting points at it;
 * each test starts from the stand-in's sample account (stubs/standin/account.json).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {

    protected static final String BOSS = "13800000001";
    protected static final String BOSS_PASSWORD = "123456";
    protected static final String CASHIER = "13800000002";
    protected static final String STAFF_PASSWORD = "654321";

    protected static CloudServer server;

    @Before
    public void startFromTheSampleAccount() throws Exception {
        synchronized (CloudTest.class) {
            if (server == null) {
                server = new CloudServer(0);
                server.start();
                System.setProperty("fork.server", server.address());
            }
        }
        server.load(new String(Files.readAllBytes(Paths.get("stubs/standin/account.json")), StandardCharsets.UTF_8));
        GlobalVar.chooseItems.clear();
        GlobalVar.select_seatitem = null;
        GlobalVar.is_landscape = false;
    }

    /**
     * Lets the test's posts to the stand-in end within the test: a reply handled after it would
     * lay out its old screens while the next test sets up.
     */
    @After
    public void letThePostsEnd() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            quiet = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof WebPostAndroidWorker) ? 0 : quiet + 1;
        }
    }

    /** Runs the main looper's due work until the condition holds, while background work goes on. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the background work that the screens start (posts to the stand-in) to end. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and returns the intent it started. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the system would. */
    protected static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull(intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the activity to start the expected one, and starts it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return open(nextStarted(from), expected);
    }

    /**
     * What a successful login sets (the login itself ends at the expiry check), then the app's
     * own account load from LogoActivity, which opens the main screen for the business mode.
     */
    protected static LogoActivity behindLogin(String phone, boolean administrator, boolean mainDevice, String model)
            throws Exception {
        GlobalVar.current_phone = BOSS;
        GlobalVar.staff_phone = phone;
        GlobalVar._is_administrator = administrator;
        GlobalVar._is_maindevice = mainDevice;
        GlobalVar.mainpos_login_state = "on";
        GlobalVar.business_model = model;
        GlobalVar.staff_name = administrator ? "管理员" : "小王";
        GlobalVar.staff_type = 0;
        PreferenceUtils preferences = new PreferenceUtils(RuntimeEnvironment.getApplication());
        preferences.setHadAskingAccepteUserPermission();
        preferences.saveLastLogoPhone(phone);
        // the login screen reads the saved password at its start, before the login saves it
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        preferences.saveLastLogoPhonePassword(administrator ? BOSS_PASSWORD : STAFF_PASSWORD);
        preferences.saveIsMainDevice(mainDevice);
        preferences.setMqttDevice(true);
        preferences.setAccountPhone(BOSS);

        Method load = LogoActivity.class.getDeclaredMethod("gotoSyncAllDatas");
        load.setAccessible(true);
        load.invoke(logo);
        return logo;
    }

    /**
     * Lists the push service as running, as it is after a login: quitting then stops it and
     * waits on WaitQuitDialog before it ends the process, which the tests never let happen.
     */
    protected static void pushServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), JWebSocketClientService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    /** Clicks the item of a list or grid that shows the text. */
    protected static void clickItem(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            if (texts(item).contains(text)) {
                list.performItemClick(item, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no item shows " + text);
    }

    /** The latest dialog while it shows, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the AlertDialog on top, once the "please wait" one has gone. */
    protected static void press(int whichButton) {
        try {
            waitUntil(() -> dialog() instanceof AlertDialog);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ((AlertDialog) dialog()).getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All the texts that an activity's screen shows. */
    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** All the texts that a view and its children show. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }
}

/*
 * Checks three background paths under Robolectric: a connectivity broadcast that makes the open
 * seat screen sync again, a crash or a confirmed quit that both start WaitQuitDialog, and the
 * upgrade check that downloads a newer APK and asks to install it. The main looper is paused, so
 * each test moves time itself with idle or idleFor. Starts made by the application rather than by
 * an activity are read through nextStartedByTheApp.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dalradex.CloudTest;
import com.dalradex.im.JWebSocketClientService;
import com.dalradex.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's background parts: the network coming back, quitting and a crash, the upgrade. */
public class BackgroundTest extends CloudTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls until the application shadow records a start. getNextStartedActivity removes what it
     * returns, so the intent is kept in a one-element array, which the lambda may write to where
     * it could not assign a local.
     */
    private Intent nextStartedByTheApp() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void whenTheNetworkIsBackTheOpenScreenReloads() throws Exception {
        final List<String> tasks = new CopyOnWriteArrayList<String>();
        // Routes each AsyncTask through this executor to log which class launched it. this$0 is
        // the field javac gives a non-static inner class for its enclosing instance, so a task
        // without one fails the test. The task then runs on the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            try {
                Field outer = task.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                tasks.add(outer.get(task).getClass().getSimpleName());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        LogoActivity logo = behindLogin(BOSS, true, true, "seat");
        follow(logo, SeatsMainActivity.class);
        // the login screen listens for the network from its start on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // Dropping the tasks logged while the screen loaded means the check below passes only for
        // a sync started by the broadcast.
        tasks.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接已正常!", ShadowToast.getTextOfLatestToast());
        assertTrue(tasks.toString(), tasks.contains("SyncSeatStateTask"));
    }

    @Test
    public void quittingAndACrashLogOutStopThePushServiceAndEndAfterTheWaitDialog() throws Exception {
        pushServiceRunning();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("崩溃");
        });
        crash.start();
        crash.join();
        // The uncaught exception reaches the thread's default handler, which starts the wait
        // dialog. The join above makes sure that has happened before polling.
        assertEquals(WaitQuitDialog.class.getName(), nextStartedByTheApp().getComponent().getClassName());
        // The crash also schedules main-looper work exactly 5050 ms after the current uptime.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 5050),
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());

        SeatsMainActivity seats = follow(behindLogin(BOSS, true, true, "seat"), SeatsMainActivity.class);
        seats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent ask = nextStarted(seats);
        AskingDialog asking = open(ask, AskingDialog.class);
        asking.findViewById(R.id.bt_askdlg_cancel).performClick();
        // The dialog's result is handed to the seat screen by hand. As the checks below show,
        // cancel is the button that goes on to quit.
        shadowOf(seats).receiveResult(ask, shadowOf(asking).getResultCode(), shadowOf(asking).getResultIntent());
        assertEquals(WaitQuitDialog.class.getName(), nextStartedByTheApp().getComponent().getClassName());
        assertEquals("off", server.accounts.get(BOSS).getString("oneposstate"));
        assertFalse(new PreferenceUtils(app).isMqttDevice());
        assertEquals(JWebSocketClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOnTheServerIsDownloadedAndInstalled() throws Exception {
        // 1.10 comes after 1.9, though it sorts before it as text
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        server.settings.put("version", "1.10");
        // Marking the permission request as accepted lets the logo screen go on to the version
        // check.
        new PreferenceUtils(app).setHadAskingAccepteUserPermission();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("请升级，最新版本：1.10"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Nothing is served at the APK path yet, so the first download fails with the server's
        // 404.
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("下载软件失败? - 服务器返回 404"));

        byte[] apk = "新版本".getBytes("utf-8");
        server.files.put("/apk/fork.apk", apk);
        // With the file now served, the login-help link and its dialog's neutral button start the
        // download again.
        logo.findViewById(R.id.tv_loginhelp).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent install = nextStarted(logo);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.dalradex.fork.fileprovider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "ForkPhoneNetMe1.10.apk").toPath()));
    }
}

package com.dalradex.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.dalradex.CloudTest;
import com.dalradex.fork.R;

import org.robolectric.Robolectric;

/** The back office's tests: each job starts from MainManager's tiles, as the boss on the main device. */
public abstract class BackOfficeCase extends CloudTest {

    /** The back office's tile grid, opened after the account load that follows the boss's login. */
    protected static MainManager bossManager() throws Exception {
        nextStarted(behindLogin(BOSS, true, true, "seat"));
        return Robolectric.buildActivity(MainManager.class).setup().get();
    }

    /** Clicks the tile and starts the screen it opens. */
    protected static <T extends Activity> T tile(MainManager manager, String title, Class<T> screen) throws Exception {
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), title);
        return follow(manager, screen);
    }

    /** Hands the finished child's result to the parent that started it with that intent. */
    protected static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected static String shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static String dialogText() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
    }
}

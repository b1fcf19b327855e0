package com.dalradex.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalradex.CloudTest;
import com.dalradex.fork.KcsMainActivity;
import com.dalradex.fork.R;
import com.dalradex.fork.SeatsMainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

/** The back office's screens, reached as the boss on the main device from the main screen's menu. */
public abstract class BackOfficeTest extends CloudTest {

    /** The main screen of the business mode ("seat" or "kc"), behind the boss's login. */
    protected static Activity mainScreen(String model) throws Exception {
        Class<? extends Activity> screen = "seat".equals(model) ? SeatsMainActivity.class : KcsMainActivity.class;
        return follow(behindLogin(BOSS, true, true, model), screen);
    }

    /** The fast-food screen once its dishes are loaded (a second after it starts). */
    protected static KcsMainActivity fastFood() throws Exception {
        KcsMainActivity kcs = (KcsMainActivity) mainScreen("kc");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return kcs;
    }

    /** A paired Bluetooth printer "厨房" (id 7) in the account, for the account load to list. */
    protected static void addBluetoothPrinter() throws Exception {
        server.accounts.get(BOSS).getJSONArray("bprinters").put(new JSONObject().put("id", 7).put("name", "厨房")
                .put("address", "00:11:22:33:44:55").put("ispair", 1).put("type", 0).put("online", 1).put("info", ""));
    }

    /** The back office's tile grid, opened after the account load that follows the boss's login. */
    protected static MainManager bossManager() throws Exception {
        nextStarted(behindLogin(BOSS, true, true, "seat"));
        return Robolectric.buildActivity(MainManager.class).setup().get();
    }

    /** MainManager, from the main screen's menu. */
    protected static MainManager backOffice(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(main instanceof SeatsMainActivity ? R.id.quitdiancai_item : R.id.mainmanger_item);
        return follow(main, MainManager.class);
    }

    /** Clicks a tile of MainManager and opens the screen that it starts. */
    protected static <T extends Activity> T tile(MainManager manager, String title, Class<T> screen) throws Exception {
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), title);
        return follow(manager, screen);
    }

    /** The first text view under root whose text starts with the text, or null. */
    protected static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row (the nearest clickable view) that shows the text. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("nothing shows " + text);
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button of the row that shows the text, by its description (置顶, 上移, 下移). */
    protected static void clickRowButton(View root, String text, String description) {
        ArrayList<View> buttons = new ArrayList<View>();
        ((View) find(root, text).getParent()).findViewsWithText(buttons, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
    }

    /** Clicks the ordering grid's last tile, the "+" that adds a dish to the type shown. */
    protected static void clickAddTile(GridView grid) {
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, grid.getAdapter().getItemId(last));
    }

    /** Whether a tile of the ordering grid shows the text. */
    protected static boolean gridShows(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks an item of the list dialog on top. */
    protected static void pick(String item) {
        clickItem(((AlertDialog) dialog()).getListView(), item);
    }

    /** The texts that the dialog on top shows. */
    protected static String dialogTexts() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
    }

    /** Types into the text field of the dialog on top and presses its OK button. */
    protected static void typeInDialog(String text) {
        typeIn(dialog().getWindow().getDecorView(), text);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean typeIn(View view, String text) {
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (typeIn(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }


    /** Waits for the child screen to finish and hands its result to the parent, as the system would. */
    protected static void returnResult(final Activity parent, Intent started, final Activity child) throws Exception {
        waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the staff list of the boss's back office, from adding a worker through to that worker's
 * own login. Helpers fill the worker form, pick an option from the dialog a list row opens,
 * flatten the list to text and find a worker in the fake server's account by phone. The login
 * helper clears the saved phone, starts the login screen, waits for its server check and returns
 * whatever prompt follows the Enter tap. Each test can then end by checking how the login screen
 * answers a new worker.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalradex.fork.LogoActivity;
import com.dalradex.fork.R;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StaffTest extends BackOfficeTest {

    private static void fill(AUWorkerActivity form, String phone, String password, String name) {
        ((EditText) form.findViewById(R.id.edit_personnelphone)).setText(phone);
        ((EditText) form.findViewById(R.id.edit_personnelpassword)).setText(password);
        ((EditText) form.findViewById(R.id.edit_personnelname)).setText(name);
    }

    /**
     * Taps the row showing the text and chooses option which in the AlertDialog that opens. It
     * then idles the main looper so anything the choice posts has run before the caller looks.
     */
    private static void choose(WorkersManage workers, String row, int which) {
        clickItem(workers.getListView(), row);
        shadowOf((AlertDialog) dialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts each adapter item's toString on its own line, so a test can check for a row with
     * contains.
     */
    private static String rows(WorkersManage workers) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < workers.getListAdapter().getCount(); i++) {
            rows.append(workers.getListAdapter().getItem(i)).append('\n');
        }
        return rows.toString();
    }

    /**
     * Searches the account's workers array by phone and returns null when none matches; the delete
     * check relies on that null.
     */
    private static JSONObject worker(String phone) throws Exception {
        JSONArray workers = server.accounts.get(BOSS).getJSONArray("workers");
        for (int i = 0; i < workers.length(); i++) {
            if (workers.getJSONObject(i).getString("phone").equals(phone)) {
                return workers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The login screen's answer to the phone and password, typed after the boss's login was cleared. */
    private static String login(String phone, String password) throws Exception {
        new PreferenceUtils(RuntimeEnvironment.getApplication()).saveLastLogoPhone("");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Advances the main looper by 1.8 s so that work the screen posts with a delay has run
        // before its prompt is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        TextView promit = logo.findViewById(R.id.tv_logopromit);
        waitUntil(() -> promit.getText().toString().contains("服务器连接正常"));
        ((EditText) logo.findViewById(R.id.et_user)).setText(phone);
        ((EditText) logo.findViewById(R.id.et_mima)).setText(password);
        logo.findViewById(R.id.btn_enter).performClick();
        // The prompt first reads as the connection notice; a non-empty prompt without that notice
        // is taken as the answer to this login.
        waitUntil(() -> !promit.getText().toString().isEmpty() && !promit.getText().toString().contains("服务器连接正常"));
        return promit.getText().toString();
    }

    @Test
    public void staffAreAddedViewedEditedAndDeletedAndTheNewOneReachesTheStaffLogin() throws Exception {
        WorkersManage workers = tile(bossManager(), "员工管理", WorkersManage.class);
        // The account starts with two workers; waiting for that count makes sure the list has
        // loaded before a worker is added.
        waitUntil(() -> workers.getListView().getCount() == 2);

        shadowOf(workers).clickMenuItem(R.id.addtion_item);
        Intent addIntent = nextStarted(workers);
        AUWorkerActivity add = open(addIntent, AUWorkerActivity.class);
        fill(add, "13900000005", "888888", "小张");
        ((CheckBox) add.findViewById(R.id.cb_isoperator)).setChecked(true);
        ((Spinner) add.findViewById(R.id.sp_opertype)).setSelection(1);
        ((Spinner) add.findViewById(R.id.sp_personnelsex)).setSelection(1);
        add.findViewById(R.id.btn_choosebirthday).performClick();
        ((DatePickerDialog) dialog()).updateDate(1995, 2, 8);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(add).clickMenuItem(R.id.done_item);
        waitUntil(add::isFinishing);
        // The form's result is handed to the list by hand; the list then shows the phone, a tab,
        // and the name and role in brackets.
        returnResult(workers, addIntent, add);
        assertTrue(rows(workers).contains("13900000005\t[小张, 服务员]"));
        JSONObject added = worker("13900000005");
        assertEquals("888888", added.getString("password"));
        assertEquals(1, added.getInt("type"));
        assertEquals(1, added.getInt("sex"));
        assertEquals("1995-3-8", added.getString("birthday"));

        // Options in the row dialog go by position: 0 shows the worker's details, 1 opens the form
        // for editing and 2 asks to delete.
        choose(workers, "小张", 0);
        assertTrue(dialogTexts().contains("员工密码：888888"));
        assertTrue(dialogTexts().contains("员工生日：1995-3-8"));

        choose(workers, "小张", 1);
        Intent editIntent = nextStarted(workers);
        AUWorkerActivity edit = open(editIntent, AUWorkerActivity.class);
        assertEquals("1995-3-8", ((TextView) edit.findViewById(R.id.btn_choosebirthday)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_personnelname)).setText("张三");
        ((EditText) edit.findViewById(R.id.edit_personnelpassword)).setText("88&8+88");
        shadowOf(edit).clickMenuItem(R.id.done_item);
        waitUntil(edit::isFinishing);
        returnResult(workers, editIntent, edit);
        assertTrue(rows(workers).contains("13900000005\t[张三, 服务员]"));
        assertEquals("张三", worker("13900000005").getString("name"));
        assertEquals("88&8+88", worker("13900000005").getString("password"));

        choose(workers, "小李", 2);
        // Confirming the delete removes 小李 from the list and the worker with phone 13800000003
        // from the server.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !rows(workers).contains("小李"));
        assertEquals(null, worker("13800000003"));

        // a tap on the list filtered by phone acts on the worker shown
        workers.getListView().setFilterText("13900000005");
        waitUntil(() -> workers.getListView().getCount() == 1);
        // Position 0 of the filtered list is 张三, so the details must show that phone and not the
        // first unfiltered worker's.
        choose(workers, "张三", 0);
        assertTrue(dialogTexts().contains("员工号：13900000005"));

        // The new operator gets the main account's expiry prompt, not the not-an-operator answer
        // of the next test.
        assertEquals("主帐号已到期，请续费?", login("13900000005", "88&8+88"));
    }

    @Test
    public void aTakenOrWrongPhoneIsRefusedAndOnlyOperatorsMayLogIn() throws Exception {
        WorkersManage workers = tile(bossManager(), "员工管理", WorkersManage.class);
        shadowOf(workers).clickMenuItem(R.id.addtion_item);
        Intent addIntent = nextStarted(workers);
        AUWorkerActivity add = open(addIntent, AUWorkerActivity.class);

        fill(add, CASHIER, "888888", "小赵");
        shadowOf(add).clickMenuItem(R.id.done_item);
        // CASHIER's phone is already on the account; the server gives the refusal, so the toast is
        // polled.
        waitUntil(() -> "数据保存失败?此员工号已存在".equals(ShadowToast.getTextOfLatestToast()));
        // A ten-digit phone is refused on the spot: the toast is there without waiting and the
        // form stays open.
        fill(add, "1390000000", "888888", "小赵");
        shadowOf(add).clickMenuItem(R.id.done_item);
        assertEquals("手机号码不对", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        fill(add, "13900000006", "888888", "小赵");
        shadowOf(add).clickMenuItem(R.id.done_item);
        waitUntil(add::isFinishing);
        returnResult(workers, addIntent, add);
        assertTrue(rows(workers).contains("13900000006\t[小赵]"));
        // With the operator box left unticked, the worker is stored with type -1 and its row shows
        // only the name. The login screen then refuses the worker as not an operator.
        assertEquals(-1, worker("13900000006").getInt("type"));
        assertEquals("此员工不是操作员?", login("13900000006", "888888"));
    }
}

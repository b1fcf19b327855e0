package com.dalradex.fork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalradex.CloudTest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Helpers of the table service tests: the screens a test goes through, and open bills in the stand-in. */
public abstract class TableTest extends CloudTest {

    /** The intents that started the children, to hand their results back. */
    final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

    protected <T extends Activity> T child(Activity parent, Class<T> expected) throws Exception {
        Intent intent = nextStarted(parent);
        T child = open(intent, expected);
        requests.put(child, intent);
        return child;
    }

    /** Hands the finished child's result back to its parent, as the system does. */
    protected void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all the cells of a grid, one cell a line. */
    protected static String cells(AdapterView<?> grid) {
        StringBuilder all = new StringBuilder();
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(texts(adapter.getView(i, null, grid)).replace('\n', ' ')).append('\n');
        }
        return all.toString();
    }

    /** Confirms the checkout and, once PaymentCompleteDlg, which the screen it came from opens, says it is done, returns that. */
    protected PaymentCompleteDlg confirmPayment(Activity from, PaymentActivity pay) throws Exception {
        pay.findViewById(R.id.bt_payment_okay).performClick();
        back(from, pay);
        final PaymentCompleteDlg complete = child(from, PaymentCompleteDlg.class);
        waitUntil(() -> screen(complete).contains("结账完成!"));
        return complete;
    }

    /** Taps a dish that has tastes or sizes and confirms ChooseGuigePanel, with the option picked in its grid, or none when null. */
    protected void orderDish(Activity order, AdapterView<?> dishes, String dish, int grid, String option) throws Exception {
        clickItem(dishes, dish);
        ChooseGuigePanel guige = child(order, ChooseGuigePanel.class);
        if (option != null) {
            tapCell(guige.findViewById(grid), option);
        }
        guige.findViewById(R.id.bt_panel_okay).performClick();
        back(order, guige);
    }

    /** Taps the cell of a grid whose own view takes the tap (ChooseGuigePanel's tiles). */
    static void tapCell(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (texts(cell).contains(text)) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no cell shows " + text);
    }

    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row (a view that takes taps) that shows the text. */
    static void tapRow(View view, String text) {
        View row = row(view, text);
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(View view, String text) {
        if (view.hasOnClickListeners() && texts(view).contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String time(long agoMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - agoMillis));
    }

    /** An open seat in the stand-in with the given order batches (bill strings). */
    protected static void openBill(int seatid, String codeid, String... batches) throws Exception {
        JSONObject account = server.accounts.get(BOSS);
        if (!account.has("seatstates")) {
            account.put("seatstates", new JSONObject());
            account.put("bills", new JSONObject());
        }
        account.getJSONObject("seatstates").put(String.valueOf(seatid),
                new JSONObject().put("state", 1).put("opentime", time(25 * 60000 + 5000)).put("usedmoney", 0));
        JSONArray list = new JSONArray();
        for (int i = 0; i < batches.length; i++) {
            list.put(new JSONObject().put("id", i + 1).put("downtime", time(20 * 60000)).put("staffname", "小王")
                    .put("remarks", "").put("billstring", batches[i]));
        }
        account.getJSONObject("bills").put(codeid, list);
    }

    protected static SeatsMainActivity mainScreen(boolean mainDevice) throws Exception {
        return follow(behindLogin(BOSS, true, mainDevice, "seat"), SeatsMainActivity.class);
    }

    static JSONArray printjobs() throws Exception {
        return server.accounts.get(BOSS).optJSONArray("printjobs");
    }



    protected static JSONObject account() {
        return server.accounts.get(BOSS);
    }

    /**
     * Pays a seat's open bill through the app, as the cashier does: the seat's bill screen, the
     * checkout in the pay type named (at the discount rate given, "" for none), the completion.
     */
    protected void payThroughTheApp(SeatsMainActivity seats, String seat, String payType, String zhekoulv) throws Exception {
        clickItem((GridView) seats.findViewById(R.id.gv_seats), seat);
        final ShowBillActivity bill = child(seats, ShowBillActivity.class);
        waitUntil(() -> screen(bill).contains("次下单"));
        bill.findViewById(R.id.tv_paymentbill).performClick();
        final PaymentActivity pay = child(bill, PaymentActivity.class);
        waitUntil(() -> screen(pay).contains("应付："));
        RadioGroup types = pay.findViewById(R.id.rg_payment_paytype);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (((TextView) types.getChildAt(i)).getText().toString().equals(payType)) {
                types.check(types.getChildAt(i).getId());
            }
        }
        if (!zhekoulv.isEmpty()) {
            type(pay, R.id.et_payment_zhekoulv, zhekoulv);
        }
        confirmPayment(bill, pay);
    }
}

package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalradex.CloudTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TableServiceTest extends CloudTest {

    /** The intents that started the children, to hand their results back. */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

    private <T extends Activity> T child(Activity parent, Class<T> expected) throws Exception {
        Intent intent = nextStarted(parent);
        T child = open(intent, expected);
        requests.put(child, intent);
        return child;
    }

    /** Hands the finished child's result back to its parent, as the system does. */
    private void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all the cells of a grid, one cell a line. */
    static String cells(AdapterView<?> grid) {
        StringBuilder all = new StringBuilder();
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(texts(adapter.getView(i, null, grid)).replace('\n', ' ')).append('\n');
        }
        return all.toString();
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
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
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

    private static View row(View view, String text) {
        if (view.hasOnClickListeners() && texts(view).contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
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
    static void openBill(int seatid, String codeid, String... batches) throws Exception {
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

    static SeatsMainActivity mainScreen(boolean mainDevice) throws Exception {
        return follow(behindLogin(BOSS, true, mainDevice, "seat"), SeatsMainActivity.class);
    }

    static JSONArray printjobs() throws Exception {
        return server.accounts.get(BOSS).optJSONArray("printjobs");
    }

    @Test
    public void theSeatsOfEachFloorShowTheirStateTimeAndAmount() throws Exception {
        openBill(1, "A01", "1/2.0/ /1/38.0/ / ");
        server.accounts.get(BOSS).getJSONObject("seatstates").getJSONObject("1").put("usedmoney", 76);
        SeatsMainActivity seats = mainScreen(true);
        final GridView grid = seats.findViewById(R.id.gv_seats);

        waitUntil(() -> cells(grid).contains("76元"));
        assertTrue(cells(grid), cells(grid).startsWith("25分钟 A1 76元 \n A2  \n A3  \n"));

        seats.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cells(grid).contains("牡丹厅"));
        assertFalse(cells(grid).contains("A1"));
    }

    @Test
    public void aFreeSeatIsOpenedAndItsOrderSent() throws Exception {
        SeatsMainActivity seats = mainScreen(false);
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A1");
        waitUntil(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        ShowBillActivity bill = child(seats, ShowBillActivity.class);
        PagerGridDianCaiActivity order = child(bill, PagerGridDianCaiActivity.class);
        final GridView dishes = order.findViewById(R.id.gv_pager);
        waitUntil(() -> cells(dishes).contains("宫保鸡丁"));

        clickItem(dishes, "宫保鸡丁");
        ChooseGuigePanel guige = child(order, ChooseGuigePanel.class);
        tapCell(guige.findViewById(R.id.gv_taststypes), "微辣");
        guige.findViewById(R.id.bt_panel_okay).performClick();
        back(order, guige);

        clickItem(dishes, "红烧肉");
        guige = child(order, ChooseGuigePanel.class);
        tapCell(guige.findViewById(R.id.gv_guigetypes), "大份");
        guige.findViewById(R.id.bt_panel_okay).performClick();
        back(order, guige);

        SearchView search = find(order.getWindow().getDecorView(), SearchView.class);
        search.setQuery("drtc", false);
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(dishes, "单人套餐");
        ChooseTaochanPanel taochan = child(order, ChooseTaochanPanel.class);
        assertTrue(texts(taochan.getWindow().getDecorView()).contains("拍黄瓜  1 份"));
        taochan.findViewById(R.id.bt_taochan_okay).performClick();
        back(order, taochan);
        search.setQuery("", false);
        clickItem(dishes, "宫保鸡丁");
        guige = child(order, ChooseGuigePanel.class);
        guige.findViewById(R.id.bt_panel_okay).performClick();
        back(order, guige);

        order.findViewById(R.id.tv_showchoosed).performClick();
        ChooseListActivity chosen = child(order, ChooseListActivity.class);
        tapRow(chosen.getWindow().getDecorView(), "红烧肉/大份");
        PracticeNewDialog practice = child(chosen, PracticeNewDialog.class);
        ((EditText) practice.findViewById(R.id.et_pratice)).setText("少盐");
        ((EditText) practice.findViewById(R.id.et_fengliang)).setText("2");
        practice.findViewById(R.id.bt_countspractice_okay).performClick();
        back(chosen, practice);
        assertTrue(texts(chosen.getWindow().getDecorView()).contains("红烧肉/大份[少盐]\n2 份"));

        chosen.findViewById(R.id.tv_downloadbill).performClick();
        waitUntil(chosen::isFinishing);
        back(order, chosen);
        assertTrue(order.isFinishing());
        String sent = "1/1.0/ /1/38.0/ /微辣//2/2.0/少盐/1/48.0/大份/ //5/1.0/ /1/45.0/ / //1/1.0/ /1/38.0/ / ";
        JSONObject batch = server.accounts.get(BOSS).getJSONObject("bills").getJSONArray("A01").getJSONObject(0);
        assertEquals(sent, batch.getString("billstring"));
        assertEquals("管理员", batch.getString("staffname"));
        assertEquals(217, server.accounts.get(BOSS).getJSONObject("seatstates").getJSONObject("1").getDouble("usedmoney"), 0);
        JSONObject ticket = printjobs().getJSONObject(0);
        assertEquals("print-kitchen", ticket.getString("code"));
        assertEquals(sent, ticket.getString("billstring"));
        // the bill screen hears of the new batch
        waitUntil(() -> texts(bill.getWindow().getDecorView()).contains("第1次下单"));
        assertTrue(texts(bill.getWindow().getDecorView()).contains("共计：5 份；217 元"));
    }

    private static String batch(int index) throws Exception {
        return server.accounts.get(BOSS).getJSONObject("bills").getJSONArray("A02").getJSONObject(index).getString("billstring");
    }

    /** Opens a row's dialog on the bill and presses one of its buttons, with the count typed. */
    private void changeRow(ShowBillActivity bill, String row, String counts, int button) throws Exception {
        tapRow(bill.getWindow().getDecorView(), row);
        PracticeNewDialog practice = child(bill, PracticeNewDialog.class);
        ((EditText) practice.findViewById(R.id.et_fengliang)).setText(counts);
        practice.findViewById(button).performClick();
        back(bill, practice);
    }

    @Test
    public void aUsedSeatsBillIsShownAndItsSentDishesChanged() throws Exception {
        openBill(2, "A02", "1/2.0/ /1/38.0/ / //3/1.0/ /1/12.0/ / ", "4/3.0/ /1/5.0/ / ");
        SeatsMainActivity seats = mainScreen(false);
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A2");
        final ShowBillActivity bill = child(seats, ShowBillActivity.class);
        final View screen = bill.getWindow().getDecorView();
        waitUntil(() -> texts(screen).contains("第2次下单"));
        assertTrue(texts(screen).contains("开台时间：" + server.accounts.get(BOSS).getJSONObject("seatstates").getJSONObject("2").getString("opentime")));
        assertTrue(texts(screen).contains("共计：6 份；103 元"));

        bill.findViewById(R.id.btn_showbyftype).performClick();
        final ShowBillByFType byType = child(bill, ShowBillByFType.class);
        waitUntil(() -> texts(byType.getWindow().getDecorView()).contains("共计：6 份；103 元"));
        assertTrue(texts(byType.getWindow().getDecorView()).matches("(?s).*热菜\n1\n宫保鸡丁.*凉菜\n2\n拍黄瓜.*饮料\n3\n可乐.*"));

        // return one of the two 宫保鸡丁: split off as a returned row, and a return ticket
        changeRow(bill, "宫保鸡丁", "1", R.id.bt_countspractice_delete);
        waitUntil(() -> texts(screen).contains("共计：5 份；65 元"));
        assertEquals("1/1.0/ /1/38.0/ / //1/1.0/ /-1/38.0/ / //3/1.0/ /1/12.0/ / ", batch(0));
        assertEquals("1/1.0/ /-1/38.0/ / ", printjobs().getJSONObject(0).getString("tuistring"));

        // give the 拍黄瓜 away: counted, not paid
        changeRow(bill, "拍黄瓜", "1", R.id.bt_countspractice_zhengsong);
        waitUntil(() -> texts(screen).contains("共计：5 份；53 元"));
        assertTrue(texts(screen).contains("￥12 * 1 份(赠)"));

        // undo the return: back into its row
        tapRow(screen, "(退)");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> texts(screen).contains("共计：6 份；91 元"));
        assertEquals("1/2.0/ /1/38.0/ / //3/1.0/ /2/12.0/ / ", batch(0));

        // one 可乐 less in the second batch
        changeRow(bill, "可乐", "2", R.id.bt_countspractice_okay);
        waitUntil(() -> texts(screen).contains("共计：5 份；86 元"));
        assertEquals("4/2.0/ /1/5.0/ / ", batch(1));
        assertEquals(86, server.accounts.get(BOSS).getJSONObject("seatstates").getJSONObject("2").getDouble("usedmoney"), 0);

        // reprint the second batch's kitchen ticket
        ((android.view.ViewGroup) bill.findViewById(R.id.choose_list_layout)).getChildAt(1).findViewById(R.id.ib_reprint).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> printjobs().length() == 2);
        assertEquals("4/2.0/ /1/5.0/ / ", printjobs().getJSONObject(1).getString("billstring"));

        bill.findViewById(R.id.tv_appendfoods).performClick();
        child(bill, PagerGridDianCaiActivity.class);
    }
}

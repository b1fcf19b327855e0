/*
 * Drives the seat screens of the main device: the floor grid, a seat's bill, and ordering,
 * changing, moving, merging, pre-printing and closing that bill. Each step is checked on screen
 * and in the server's account. openBill sets bills up as billstrings: dish segments joined by
 * "//", each holding dish id, count, practice note, a state flag (1 ordered, -1 returned, 2
 * given), price, size and taste. Screens started from another are reached with child and left with
 * back.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Extends TableTest, the source of openBill, mainScreen, account, printjobs and the screen helpers
 * used here.
 */
public class TableServiceTest extends TableTest {

    @Test
    public void theSeatsOfEachFloorShowTheirStateTimeAndAmount() throws Exception {
        // Seat 1, code A01, gets two of dish 1 at 38, and its usedmoney is set to the matching 2 ×
        // 38 = 76, the amount the A1 cell must show.
        openBill(1, "A01", "1/2.0/ /1/38.0/ / ");
        account().getJSONObject("seatstates").getJSONObject("1").put("usedmoney", 76);
        SeatsMainActivity seats = mainScreen(true);
        final GridView grid = seats.findViewById(R.id.gv_seats);

        waitUntil(() -> cells(grid).contains("76元"));
        // A used seat's cell reads elapsed time, seat name and amount, while free A2 and A3 show
        // their name alone. The grid text doubles as the failure message.
        assertTrue(cells(grid), cells(grid).startsWith("25分钟 A1 76元 \n A2  \n A3  \n"));
        // the floor shows in the action bar, light on its dark bar, and on this narrow screen only the
        // new-order action stays beside it
        ViewGroup bar = seats.findViewById(seats.getResources().getIdentifier("action_bar", "id", "android"));
        // The floor title is the first child of the action bar's first child.
        TextView floor = (TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        assertEquals("厅室： 大厅", floor.getText().toString());
        assertTrue(Color.luminance(floor.getCurrentTextColor()) > 0.5f);
        // The print-state and quit items have no view on the bar, so findViewById finds neither.
        assertNull(seats.findViewById(R.id.printstate_item));
        assertNull(seats.findViewById(R.id.quitdiancai_item));

        // Choosing the second floor tab and idling the looper refills the grid with that floor's
        // seats, so A1 is gone.
        seats.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cells(grid).contains("牡丹厅"));
        assertFalse(cells(grid).contains("A1"));
    }

    @Test
    public void aFreeSeatIsOpenedAndItsOrderSent() throws Exception {
        SeatsMainActivity seats = mainScreen(false);
        // A free seat asks before opening. Agreeing opens its bill, and the bill starts the
        // ordering screen.
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A1");
        press(DialogInterface.BUTTON_POSITIVE);
        ShowBillActivity bill = child(seats, ShowBillActivity.class);
        PagerGridDianCaiActivity order = child(bill, PagerGridDianCaiActivity.class);
        final GridView dishes = order.findViewById(R.id.gv_pager);
        waitUntil(() -> cells(dishes).contains("宫保鸡丁"));

        // Each orderDish adds one dish and picks an option from the given grid: a taste for the
        // first dish, a size for the second.
        orderDish(order, dishes, "宫保鸡丁", R.id.gv_taststypes, "微辣");
        orderDish(order, dishes, "红烧肉", R.id.gv_guigetypes, "大份");

        SearchView search = find(order.getWindow().getDecorView(), SearchView.class);
        // The query narrows the dish grid so the set meal can be clicked; its panel lists its
        // parts before it is confirmed.
        search.setQuery("drtc", false);
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(dishes, "单人套餐");
        ChooseTaochanPanel taochan = child(order, ChooseTaochanPanel.class);
        assertTrue(screen(taochan).contains("拍黄瓜  1 份"));
        taochan.findViewById(R.id.bt_taochan_okay).performClick();
        back(order, taochan);
        search.setQuery("", false);
        // The same dish with no taste becomes its own segment, last in the billstring, instead of
        // being added to the first one.
        orderDish(order, dishes, "宫保鸡丁", 0, null);

        order.findViewById(R.id.tv_showchoosed).performClick();
        ChooseListActivity chosen = child(order, ChooseListActivity.class);
        // The chosen list's row for the sized dish opens the practice dialog, where a note and a
        // count of 2 are set.
        tapRow(chosen.getWindow().getDecorView(), "红烧肉/大份");
        PracticeNewDialog practice = child(chosen, PracticeNewDialog.class);
        ((EditText) practice.findViewById(R.id.et_pratice)).setText("少盐");
        ((EditText) practice.findViewById(R.id.et_fengliang)).setText("2");
        practice.findViewById(R.id.bt_countspractice_okay).performClick();
        back(chosen, practice);
        assertTrue(screen(chosen).contains("红烧肉/大份[少盐]\n2 份"));

        // Sending the order finishes the list and then the ordering screen.
        chosen.findViewById(R.id.tv_downloadbill).performClick();
        waitUntil(chosen::isFinishing);
        back(order, chosen);
        assertTrue(order.isFinishing());
        // Sent as one batch: 38 (taste 微辣) + 2 × 48 (size 大份, note 少盐) + 45 (set meal) + 38 = 217
        // for 5 portions. The same total appears as the seat's usedmoney and on the bill screen,
        // and the billstring as the kitchen ticket's.
        String sent = "1/1.0/ /1/38.0/ /微辣//2/2.0/少盐/1/48.0/大份/ //5/1.0/ /1/45.0/ / //1/1.0/ /1/38.0/ / ";
        JSONObject batch = account().getJSONObject("bills").getJSONArray("A01").getJSONObject(0);
        assertEquals(sent, batch.getString("billstring"));
        assertEquals("管理员", batch.getString("staffname"));
        assertEquals(217, account().getJSONObject("seatstates").getJSONObject("1").getDouble("usedmoney"), 0);
        waitUntil(() -> printjobs() != null);
        JSONObject ticket = printjobs().getJSONObject(0);
        assertEquals("print-kitchen", ticket.getString("code"));
        assertEquals(sent, ticket.getString("billstring"));
        // the bill screen hears of the new batch
        waitUntil(() -> screen(bill).contains("第1次下单"));
        assertTrue(screen(bill).contains("共计：5 份；217 元"));
    }

    /**
     * Billstring of the given batch of seat A02, as the server holds it.
     */
    private static String batch(int index) throws Exception {
        return account().getJSONObject("bills").getJSONArray("A02").getJSONObject(index).getString("billstring");
    }

    /** Opens a row's dialog on the bill and presses one of its buttons, with the count typed. */
    private void changeRow(ShowBillActivity bill, String row, String counts, int button) throws Exception {
        // The row is found by its text. The button pressed decides what the typed count means: how
        // many to return or give for those buttons, and the new count for okay.
        tapRow(bill.getWindow().getDecorView(), row);
        PracticeNewDialog practice = child(bill, PracticeNewDialog.class);
        ((EditText) practice.findViewById(R.id.et_fengliang)).setText(counts);
        practice.findViewById(button).performClick();
        back(bill, practice);
    }

    @Test
    public void aUsedSeatsBillIsShownAndItsSentDishesChanged() throws Exception {
        // Two batches on A02: 2 × 38 and 1 × 12, then 3 × 5, giving 6 portions for 76 + 12 + 15 =
        // 103.
        openBill(2, "A02", "1/2.0/ /1/38.0/ / //3/1.0/ /1/12.0/ / ", "4/3.0/ /1/5.0/ / ");
        SeatsMainActivity seats = mainScreen(false);
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A2");
        final ShowBillActivity bill = child(seats, ShowBillActivity.class);
        final View screen = bill.getWindow().getDecorView();
        waitUntil(() -> texts(screen).contains("第2次下单"));
        assertTrue(texts(screen).contains("开台时间：" + account().getJSONObject("seatstates").getJSONObject("2").getString("opentime")));
        assertTrue(texts(screen).contains("共计：6 份；103 元"));

        bill.findViewById(R.id.btn_showbyftype).performClick();
        final ShowBillByFType byType = child(bill, ShowBillByFType.class);
        waitUntil(() -> screen(byType).contains("共计：6 份；103 元"));
        // The by-type view groups the rows under their three type headings, in this order.
        assertTrue(screen(byType).matches("(?s).*热菜\n1\n宫保鸡丁.*凉菜\n2\n拍黄瓜.*饮料\n3\n可乐.*"));

        // return one of the two 宫保鸡丁: split off as a returned row, and a return ticket
        changeRow(bill, "宫保鸡丁", "1", R.id.bt_countspractice_delete);
        waitUntil(() -> texts(screen).contains("共计：5 份；65 元"));
        assertEquals("1/1.0/ /1/38.0/ / //1/1.0/ /-1/38.0/ / //3/1.0/ /1/12.0/ / ", batch(0));
        waitUntil(() -> printjobs() != null);
        // The return ticket carries only the returned segment.
        assertEquals("1/1.0/ /-1/38.0/ / ", printjobs().getJSONObject(0).getString("tuistring"));

        // give the 拍黄瓜 away: counted, not paid
        changeRow(bill, "拍黄瓜", "1", R.id.bt_countspractice_zhengsong);
        // The gift sets flag 2 on the 12 dish, so the count stays 5 while the amount drops to 65 −
        // 12 = 53.
        waitUntil(() -> texts(screen).contains("共计：5 份；53 元"));
        assertTrue(texts(screen).contains("￥12 * 1 份(赠)"));

        // undo the return: back into its row
        tapRow(screen, "(退)");
        // Undoing the return merges the segment back: 6 portions for 53 + 38 = 91. The first batch
        // again reads 2, and the gift flag is kept.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> texts(screen).contains("共计：6 份；91 元"));
        assertEquals("1/2.0/ /1/38.0/ / //3/1.0/ /2/12.0/ / ", batch(0));

        // one 可乐 less in the second batch
        changeRow(bill, "可乐", "2", R.id.bt_countspractice_okay);
        // Setting the count to 2 lowers the total by 5 to 86, and the seat's usedmoney follows.
        waitUntil(() -> texts(screen).contains("共计：5 份；86 元"));
        assertEquals("4/2.0/ /1/5.0/ / ", batch(1));
        assertEquals(86, account().getJSONObject("seatstates").getJSONObject("2").getDouble("usedmoney"), 0);

        // reprint the second batch's kitchen ticket
        ((android.view.ViewGroup) bill.findViewById(R.id.choose_list_layout)).getChildAt(1).findViewById(R.id.ib_reprint).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> printjobs().length() == 2);
        assertEquals("4/2.0/ /1/5.0/ / ", printjobs().getJSONObject(1).getString("billstring"));

        bill.findViewById(R.id.tv_appendfoods).performClick();
        child(bill, PagerGridDianCaiActivity.class);
    }

    /** Picks an entry of the bill screen's "更多" menu. */
    private static void more(ShowBillActivity bill, String entry) {
        // The menu item opens a PopupMenu, which the shadow returns as the latest one. Its
        // listener is called directly with the item whose title matches, and the looper is then
        // idled so the action runs.
        shadowOf(bill).clickMenuItem(R.id.gotoothergn_item);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(entry)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the menu has no such entry.
        throw new AssertionError("no entry " + entry);
    }

    private static JSONObject states() throws Exception {
        return account().getJSONObject("seatstates");
    }

    @Test
    public void aBillMovesToAFreeSeatAndTakesInAnotherSeats() throws Exception {
        // A1 holds 38 and A2 holds 12.
        openBill(1, "A01", "1/1.0/ /1/38.0/ / ");
        openBill(2, "A02", "3/1.0/ /1/12.0/ / ");
        SeatsMainActivity seats = mainScreen(true);
        final GridView grid = seats.findViewById(R.id.gv_seats);
        waitUntil(() -> cells(grid).contains("25分钟 A2"));
        clickItem(grid, "A1");
        ShowBillActivity bill = child(seats, ShowBillActivity.class);

        // The move screen lists only free seats, so used A2 is missing. Moving sends A1's bill to
        // A03 and removes seat 1's state.
        more(bill, "换桌");
        ChangedSeatActivity free = child(bill, ChangedSeatActivity.class);
        final GridView freeSeats = free.findViewById(R.id.gv_seats);
        waitUntil(() -> cells(freeSeats).contains("A3"));
        assertFalse(cells(freeSeats).contains("A2"));
        clickItem(freeSeats, "A3");
        back(bill, free);
        waitUntil(bill::isFinishing);
        back(seats, bill);
        assertFalse(states().has("1"));
        assertEquals("1/1.0/ /1/38.0/ / ", account().getJSONObject("bills").getJSONArray("A03").getJSONObject(0).getString("billstring"));
        assertTrue(cells(grid), cells(grid).contains(" A1  \n25分钟 A2 0元 \n A3 0元 "));

        clickItem(grid, "A3");
        bill = child(seats, ShowBillActivity.class);
        // The merge screen lists only the other used seats. Merging A2 puts both batches, ids 1
        // and 2, under A03, with usedmoney 38 + 12 = 50.
        more(bill, "并桌");
        CollipseSeatActivity used = child(bill, CollipseSeatActivity.class);
        final GridView usedSeats = used.findViewById(R.id.gv_seats);
        waitUntil(() -> cells(usedSeats).contains("A2"));
        assertFalse(cells(usedSeats).contains("A1"));
        clickItem(usedSeats, "A2");
        back(bill, used);
        waitUntil(bill::isFinishing);
        back(seats, bill);
        assertFalse(states().has("2"));
        JSONArray merged = account().getJSONObject("bills").getJSONArray("A03");
        assertEquals("[1,2]", "[" + merged.getJSONObject(0).getInt("id") + "," + merged.getJSONObject(1).getInt("id") + "]");
        assertEquals(50, states().getJSONObject("3").getDouble("usedmoney"), 0);
        assertTrue(cells(grid).contains(" A2  \n"));
    }

    @Test
    public void aBillIsPrePrintedAndClosedUnpaid() throws Exception {
        // A01 has 2 × 38 ordered and 1 × 5 given with flag 2, so 3 portions for 76; A02 is opened
        // with no dishes.
        openBill(1, "A01", "1/2.0/ /1/38.0/ / //4/1.0/ /2/5.0/ / ");
        openBill(2, "A02");
        SeatsMainActivity seats = mainScreen(false);
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A1");
        final ShowBillActivity bill = child(seats, ShowBillActivity.class);
        waitUntil(() -> screen(bill).contains("共计：3 份；76 元"));

        more(bill, "预打帐单");
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("帐单预打印任务已提交!"));
        JSONObject job = printjobs().getJSONObject(0);
        assertEquals("preprint-bill", job.getString("code"));
        // The pre-print job lists name, count, price and flag for each dish, and its food money of
        // 76.0 leaves out the given dish.
        assertEquals("宫保鸡丁/2.0/38.0/1/ /0//可乐/1.0/5.0/2/ /0", job.getString("billstring"));
        assertEquals("76.0", job.getString("foodmoney"));

        more(bill, "关闭帐单");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(bill::isFinishing);
        JSONObject closed = account().getJSONArray("payments").getJSONObject(0);
        // Closing unpaid writes a payment with state -2, paytype -1 and the bill's 76, then
        // removes the seat state and its bills.
        assertEquals(-2, closed.getInt("state"));
        assertEquals(-1, closed.getInt("paytype"));
        assertEquals(76, closed.getDouble("paymoney"), 0);
        assertEquals("A01", closed.getString("seatcodeid"));
        assertFalse(states().has("1"));
        assertFalse(account().getJSONObject("bills").has("A01"));

        // a bill with nothing sent is closed without a payment
        clickItem((GridView) seats.findViewById(R.id.gv_seats), "A2");
        final ShowBillActivity empty = child(seats, ShowBillActivity.class);
        settle();
        more(empty, "关闭帐单");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(empty::isFinishing);
        assertFalse(states().has("2"));
        // Still one payment: closing the empty bill added none.
        assertEquals(1, account().getJSONArray("payments").length());
    }

    @Test
    public void theBackKeyAsksToGoToTheBackgroundOrQuit() throws Exception {
        SeatsMainActivity seats = mainScreen(false);
        pushServiceRunning();
        // The back key goes through onKeyDown, which opens the asking dialog instead of finishing.
        seats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AskingDialog ask = child(seats, AskingDialog.class);
        assertTrue(screen(ask).contains("关闭程序或退到后台？"));
        // Okay moves the task to the back; cancel on the second ask starts WaitQuitDialog.
        ask.findViewById(R.id.bt_askdlg_okay).performClick();
        back(seats, ask);
        assertTrue(shadowOf(seats).isTaskMovedToBack()) ;

        seats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = child(seats, AskingDialog.class);
        ask.findViewById(R.id.bt_askdlg_cancel).performClick();
        back(seats, ask);
        assertEquals(WaitQuitDialog.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

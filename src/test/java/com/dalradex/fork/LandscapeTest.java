/*
 * Tests the landscape ordering screen, FragmentGridDianCaiActivity, in seat mode and in fast-food
 * mode. It covers taking a seat, adding and changing dishes, and sending batches with a remark. It
 * also covers returning, giving and reprinting, moving and merging seats, pre-printing, closing
 * unpaid and paying. landscape saves the screen-direction setting before login so that login leads
 * to this screen. pick, choose and changeRow drive the seat picker and the row dialog it opens,
 * wait for each to finish and hand its result back before the test goes on.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalradex.structs.SeatItem;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The landscape ordering screen (FragmentGridDianCaiActivity), reached by the screen-direction setting. */
public class LandscapeTest extends TableTest {

    private final PreferenceUtils preferences = new PreferenceUtils(RuntimeEnvironment.getApplication());

    private FragmentGridDianCaiActivity landscape(boolean mainDevice, String model) throws Exception {
        preferences.saveScreenDirection(true);
        FragmentGridDianCaiActivity order = follow(behindLogin(BOSS, true, mainDevice, model), FragmentGridDianCaiActivity.class);
        // A short idle lets the screen's first loading run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return order;
    }

    private static String seatName(FragmentGridDianCaiActivity order) {
        // The current seat label. It falls back to a default title when no seat is chosen, as
        // after closing or paying below.
        return ((TextView) order.findViewById(R.id.tv_currentseatname)).getText().toString();
    }

    /** Picks the seat in the seat picker that the screen opened. */
    private void pick(FragmentGridDianCaiActivity order, String seat) throws Exception {
        final ChoosedSeatsActivity seats = child(order, ChoosedSeatsActivity.class);
        final GridView grid = seats.findViewById(R.id.gv_seats);
        // The picker loads its seats asynchronously, so the cell is awaited before it is tapped.
        waitUntil(() -> cells(grid).contains(seat));
        clickItem(grid, seat);
        waitUntil(seats::isFinishing);
        // Returns the picker's result to the ordering screen.
        back(order, seats);
    }

    /** Chooses an open seat and waits for its bill. */
    private void choose(final FragmentGridDianCaiActivity order, String seat) throws Exception {
        order.findViewById(R.id.btn_choosedseat).performClick();
        // the seat picker knows the seat as open
        waitUntil(() -> {
            for (SeatItem each : GlobalVar.seatItems) {
                // State 1 marks an open seat, the same value the server stores for the seat taken
                // in the first test.
                if (each.getName().equals(seat) && each.getState() == 1) {
                    return true;
                }
            }
            return false;
        });
        pick(order, seat);
        // Text with 次下单 appears once a sent batch of the seat is shown.
        waitUntil(() -> screen(order).contains("次下单"));
    }

    /** Opens a sent row's dialog and presses one of its buttons, with the count typed. */
    private void changeRow(FragmentGridDianCaiActivity order, String row, String counts, int button) throws Exception {
        tapRow(order.findViewById(R.id.selected), row);
        PracticeNewDialog practice = child(order, PracticeNewDialog.class);
        // The typed count is how many the delete or give button applies to.
        type(practice, R.id.et_fengliang, counts);
        practice.findViewById(button).performClick();
        back(order, practice);
    }

    @Test
    public void aDishTappedWithNoSeatOpensTheChosenFreeSeatWhoseOrderIsSentWithARemark() throws Exception {
        // A1 is taken with an empty bill, leaving A2 free.
        openBill(1, "A01");
        final FragmentGridDianCaiActivity order = landscape(false, "seat");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                order.getPackageManager().getActivityInfo(order.getComponentName(), 0).screenOrientation);
        GridView dishes = order.findViewById(R.id.gv_pager);
        // With no seat chosen, the tap only opens the picker. The sent batch below holds a single
        // 宫保鸡丁, added after the pick.
        clickItem(dishes, "宫保鸡丁");
        pick(order, "A2");
        assertEquals("A2", seatName(order));
        // Picking a free seat opens it on the server with state 1.
        assertEquals(1, account().getJSONObject("seatstates").getJSONObject("2").getInt("state"));

        orderDish(order, dishes, "宫保鸡丁", R.id.gv_taststypes, "微辣");
        orderDish(order, dishes, "红烧肉", R.id.gv_guigetypes, "大份");

        ((ViewGroup) row(order.findViewById(R.id.selected), "红烧肉/大份")).getChildAt(4).performClick();
        tapRow(order.findViewById(R.id.selected), "宫保鸡丁/微辣");
        PracticeNewDialog practice = child(order, PracticeNewDialog.class);
        type(practice, R.id.et_pratice, "少盐");
        practice.findViewById(R.id.bt_countspractice_okay).performClick();
        back(order, practice);
        // 1 × 38 + 2 × 48 = 134.
        assertTrue(screen(order).contains("未下单共计：3 份；134 元"));

        order.findViewById(R.id.btn_remarksbill).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("打包");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(order).contains("备注：打包"));

        order.findViewById(R.id.btn_downchoosefood).performClick();
        waitUntil(() -> screen(order).contains("第1次下单"));
        assertTrue(screen(order).contains("共计：3 份；134 元"));
        String sent = "1/1.0/少盐/1/38.0/ /微辣//2/2.0/ /1/48.0/大份/ ";
        // The sent batch is stored under the seat's bill key A02.
        JSONObject batch = account().getJSONObject("bills").getJSONArray("A02").getJSONObject(0);
        assertEquals(sent, batch.getString("billstring"));
        assertEquals("打包", batch.getString("remarks"));
        JSONObject ticket = printjobs().getJSONObject(0);
        assertEquals("print-kitchen", ticket.getString("code"));
        // The kitchen ticket carries the same rows and remark.
        assertEquals(sent, ticket.getString("billstring"));
        assertEquals("打包", ticket.getString("remarks"));
    }

    @Test
    public void aSeatsSentDishesAreReturnedGivenAwayReprintedAndShownByType() throws Exception {
        openBill(2, "A02", "1/2.0/ /1/38.0/ / //3/1.0/ /1/12.0/ / ", "4/3.0/ /1/5.0/ / ");
        final FragmentGridDianCaiActivity order = landscape(false, "seat");
        choose(order, "A2");
        // Two batches: 2 × 38 + 12 + 3 × 5 = 103 over 6 dishes.
        assertTrue(screen(order).contains("共计：6 份；103 元"));

        changeRow(order, "宫保鸡丁", "1", R.id.bt_countspractice_delete);
        // Returning one 宫保鸡丁 leaves 5 dishes and 65, and queues a return ticket whose row has
        // state -1.
        waitUntil(() -> screen(order).contains("共计：5 份；65 元"));
        waitUntil(() -> printjobs() != null);
        assertEquals("1/1.0/ /-1/38.0/ / ", printjobs().getJSONObject(0).getString("tuistring"));
        changeRow(order, "拍黄瓜", "1", R.id.bt_countspractice_zhengsong);
        // Giving 拍黄瓜 keeps it in the count but takes its 12 off, leaving 53.
        waitUntil(() -> screen(order).contains("共计：5 份；53 元"));
        tapRow(order.findViewById(R.id.selected), "(退)");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming on the returned row undoes the return: 6 dishes and 91, as 拍黄瓜 stays given.
        waitUntil(() -> screen(order).contains("共计：6 份；91 元"));
        // The stored first batch has 宫保鸡丁 back at 2 with state 1, and 拍黄瓜 at state 2.
        assertEquals("1/2.0/ /1/38.0/ / //3/1.0/ /2/12.0/ / ",
                account().getJSONObject("bills").getJSONArray("A02").getJSONObject(0).getString("billstring"));

        ViewGroup batches = order.findViewById(R.id.choose_list_layout);
        // Child 1 of the batch list is the second batch. Its reprint adds a second job with only
        // the 可乐 row.
        batches.getChildAt(1).findViewById(R.id.ib_reprint).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> printjobs().length() == 2);
        assertEquals("4/3.0/ /1/5.0/ / ", printjobs().getJSONObject(1).getString("billstring"));

        order.findViewById(R.id.btn_showbyftype).performClick();
        waitUntil(() -> screen(order).contains("返回列表"));
        // The by-type view groups the dishes under each type with a count, and the same button
        // then toggles back to the batches.
        waitUntil(() -> screen(order).matches("(?s).*热菜\n1\n宫保鸡丁.*凉菜\n2\n拍黄瓜.*饮料\n3\n可乐.*"));
        order.findViewById(R.id.btn_showbyftype).performClick();
        assertTrue(screen(order).contains("第2次下单"));
    }

    @Test
    public void aBillMovesTakesInAnotherSeatIsPrePrintedAndClosedUnpaid() throws Exception {
        openBill(1, "A01", "1/1.0/ /1/38.0/ / ");
        openBill(2, "A02", "3/1.0/ /1/12.0/ / ");
        final FragmentGridDianCaiActivity order = landscape(false, "seat");
        choose(order, "A1");

        order.findViewById(R.id.btn_exchangeseat).performClick();
        ChangedSeatActivity free = child(order, ChangedSeatActivity.class);
        final GridView freeSeats = free.findViewById(R.id.gv_seats);
        waitUntil(() -> cells(freeSeats).contains("A3"));
        clickItem(freeSeats, "A3");
        back(order, free);
        waitUntil(() -> seatName(order).equals("A3"));
        // Moving to the free A3 carries the bill over under key A03.
        assertTrue(account().getJSONObject("bills").has("A03"));

        order.findViewById(R.id.btn_colipseseats).performClick();
        CollipseSeatActivity used = child(order, CollipseSeatActivity.class);
        final GridView usedSeats = used.findViewById(R.id.gv_seats);
        waitUntil(() -> cells(usedSeats).contains("A2"));
        clickItem(usedSeats, "A2");
        back(order, used);
        waitUntil(() -> screen(order).contains("第2次下单"));
        // Merging A2 in frees seat 2 and adds its batch as the second one shown.
        assertFalse(account().getJSONObject("seatstates").has("2"));

        order.findViewById(R.id.btn_preprintbill).performClick();
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("帐单预打印任务已提交!"));
        // The pre-print lists dishes by name, not id, in a format unlike the bill rows.
        assertEquals("宫保鸡丁/1.0/38.0/1/ /0//拍黄瓜/1.0/12.0/1/ /0", printjobs().getJSONObject(0).getString("billstring"));

        order.findViewById(R.id.btn_closedbill).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> seatName(order).equals("小调羹点餐"));
        JSONObject closed = account().getJSONArray("payments").getJSONObject(0);
        // Closing unpaid records a payment with state -2 for the 50 the bill held, 38 + 12, and
        // frees seat 3.
        assertEquals(-2, closed.getInt("state"));
        assertEquals(50, closed.getDouble("paymoney"), 0);
        assertFalse(account().getJSONObject("seatstates").has("3"));
    }

    @Test
    public void aSeatIsPaidOnceItsDishesAreSent() throws Exception {
        openBill(1, "A01", "1/2.0/ /1/38.0/ / ");
        final FragmentGridDianCaiActivity order = landscape(true, "seat");
        choose(order, "A1");
        orderDish(order, (GridView) order.findViewById(R.id.gv_pager), "宫保鸡丁", 0, null);
        order.findViewById(R.id.btn_payment).performClick();
        // Payment is refused while unsent dishes remain, and clearing them lets it through.
        assertEquals("有未下单菜品，请先下单!", ShadowToast.getTextOfLatestToast());
        order.findViewById(R.id.btn_clearundownfood).performClick();

        order.findViewById(R.id.btn_payment).performClick();
        final PaymentActivity pay = child(order, PaymentActivity.class);
        // Only the sent batch is due: 2 × 38 = 76.
        waitUntil(() -> screen(pay).contains("应付：76.00 元"));
        final PaymentCompleteDlg complete = confirmPayment(order, pay);
        complete.findViewById(R.id.bt_completed).performClick();
        back(order, complete);
        assertEquals("小调羹点餐", seatName(order));
        assertEquals(76, account().getJSONArray("payments").getJSONObject(0).getDouble("paymoney"), 0);
        assertFalse(account().getJSONObject("seatstates").has("1"));
    }

    @Test
    public void theFastFoodCounterPaysOnTheLandscapeScreenUnderATypedTicketNumber() throws Exception {
        preferences.savePaihaoType(2);
        FragmentGridDianCaiActivity order = landscape(false, "kc");
        // Fast-food mode has no seat to choose, so the seat button is hidden.
        assertEquals(View.GONE, order.findViewById(R.id.btn_choosedseat).getVisibility());
        GridView dishes = order.findViewById(R.id.gv_pager);
        clickItem((ListView) order.findViewById(android.R.id.list), "饮料");
        clickItem(dishes, "可乐");
        clickItem(dishes, "可乐");

        order.findViewById(R.id.btn_payment).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("8号");
        press(DialogInterface.BUTTON_POSITIVE);
        PaymentActivity pay = child(order, PaymentActivity.class);
        // Two 可乐 at 5 make 10 due.
        assertTrue(screen(pay).contains("应付：10.00 元"));
        final PaymentCompleteDlg complete = confirmPayment(order, pay);
        JSONObject ticket = printjobs().getJSONObject(0);
        assertEquals("1", ticket.getString("type"));
        // The typed ticket number goes on both the kitchen ticket and the payment, under the
        // counter's seat id -1000.
        assertEquals("8号", ticket.getString("paihao"));
        assertEquals("4/2.0/ /1/5.0/ / ", ticket.getString("billstring"));
        JSONObject paid = account().getJSONArray("payments").getJSONObject(0);
        assertEquals(-1000, paid.getInt("seatid"));
        assertEquals("8号", paid.getString("paihao"));

        complete.findViewById(R.id.bt_completed).performClick();
        back(order, complete);
        // Completing empties the chosen dishes and shows the fast-food payment toast.
        assertTrue(GlobalVar.chooseItems.isEmpty());
        assertEquals("快餐付款完成!", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Tests the bill query screen and its detail screen, using the two bills from PaidBills plus
 * copies made with other numbers, dates, pay types and states. Before reading the list, each check
 * waits until no dialog is open, so the query has been answered. Refunds go through the boss
 * password, and the test checks the result in the account's payments.
 */
package com.dalradex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalradex.fork.R;
import com.dalradex.structs.BillItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BillQueryTest extends PaidBills {

    /**
     * Drops the space at the end of each row so the expected strings need none.
     */
    private static String rows(ListView list) {
        return cells(list).replace(" \n", "\n");
    }

    private static String answered(QueryBillActivity query) throws Exception {
        // A query keeps a dialog open while it runs, so no dialog means its answer is shown.
        waitUntil(() -> dialog() == null);
        return rows((ListView) query.findViewById(R.id.billlistview));
    }

    /**
     * Fills in the password dialog and confirms it.
     */
    private static void password(String password) {
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theBillsOfADayOnlyTheUnpaidOnesAndABillByItsNumberAreFound() throws Exception {
        String today = day(0, "yyyyMMdd");
        QueryBillActivity query = fromTile(twoBillsPaid(false), "帐单查询", QueryBillActivity.class);
        // x-3 copies bill 0 to today at 23:00 with pay type 11 and state -10; x-4 copies bill 1 to
        // yesterday with state -2. Neither appears in today's default list, which shows only the
        // two paid bills.
        copy(0, "x-3", day(0, "yyyy-MM-dd 23:00:00"), 11, -10);
        copy(1, "x-4", day(1, "yyyy-MM-dd 12:00:00"), 0, -2);
        assertEquals(today + "-0001 86.00 4.00 A1\n" + today + "-0002 45.50 3.00 A2\n", answered(query));

        shadowOf(query).clickMenuItem(R.id.choosequerydt_item);
        String[] yesterday = day(1, "yyyy-M-d").split("-");
        ((DatePickerDialog) dialog()).updateDate(Integer.parseInt(yesterday[0]), Integer.parseInt(yesterday[1]) - 1, Integer.parseInt(yesterday[2]));
        press(DialogInterface.BUTTON_POSITIVE);
        // For yesterday only x-4 is listed, and its state -2 is shown as 关闭.
        assertEquals("x-4(关闭) 45.50 3.00 A2\n", answered(query));
        shadowOf(query).clickMenuItem(R.id.choosequerydt_item);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the picker unchanged returns to today, and that answer is awaited so it
        // cannot be mistaken for the next query's.
        answered(query);
        ((CheckBox) query.findViewById(R.id.cb_showunpay)).setChecked(true);
        // With the unpaid box checked, only x-3 is listed, and its state -10 is shown as 未支付.
        assertEquals("x-3(未支付) 86.00 4.00 A1\n", answered(query));

        query.findViewById(R.id.bt_querybill).performClick();
        assertEquals("帐单号不能为空", ShadowToast.getTextOfLatestToast());
        type(query, R.id.et_billnumber, "x-9");
        query.findViewById(R.id.bt_querybill).performClick();
        answered(query);
        // An unknown bill number opens no detail screen.
        assertNull(shadowOf(query).getNextStartedActivity());
        // The surrounding spaces are trimmed, so the padded number still finds bill 0002.
        type(query, R.id.et_billnumber, " " + today + "-0002 ");
        query.findViewById(R.id.bt_querybill).performClick();
        QueryBillDetailsActivity details = child(query, QueryBillDetailsActivity.class);
        assertTrue(screen(details).startsWith("桌位：A2；菜品数：3.00 份\n服务费：0.00 元；折扣率：90 %\n抹零金额：0.00 元；优惠金额：4.50\n"
                + "付款：45.50 元；支付方式：挂帐\n付款时间：" + day(0, "yyyy-MM-dd ")));
        // Detail rows are index, name (with 赠 for given and 退 for returned dishes), quantity and
        // price.
        assertEquals("1 单人套餐 1.00 45.00\n2 拍黄瓜(赠) 1.00 12.00\n3 红烧肉/大份(退) 1.00 48.00\n4 可乐 1.00 5.00\n",
                rows((ListView) details.findViewById(R.id.billlistview)));
    }

    @Test
    public void aBillIsReprintedOnTheMainDeviceAndRefundedBehindTheBossPassword() throws Exception {
        String billid = day(0, "yyyyMMdd") + "-0001";
        QueryBillActivity query = fromTile(twoBillsPaid(true), "帐单查询", QueryBillActivity.class);
        // Created once the screen is open, PrintJobs collects the jobs that the detail screen
        // submits.
        PrintJobs printed = new PrintJobs();
        answered(query);
        clickItem((ListView) query.findViewById(R.id.billlistview), billid);
        QueryBillDetailsActivity details = child(query, QueryBillDetailsActivity.class);
        waitUntil(() -> dialog() == null);
        assertEquals("帐单:" + billid, details.getTitle().toString());
        assertTrue(screen(details).contains("付款：86.00 元；支付方式：现金支付\n"));
        assertEquals("1 宫保鸡丁 2.00 38.00\n2 可乐 2.00 5.00\n", rows((ListView) details.findViewById(R.id.billlistview)));

        shadowOf(details).clickMenuItem(R.id.printbill_item);
        // The reprint hands the BillItem itself to the print queue.
        assertEquals(billid, ((BillItem) printed.jobs.get(0)).getPaymentItem().getBillid());
        assertEquals("帐单打印任务已提交!", shadowOf((AlertDialog) dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        shadowOf(details).clickMenuItem(R.id.tuidan_item);
        // A wrong password leaves the bill at state 0, and the toast carries the errorpassword
        // reason.
        password("654321");
        waitUntil(() -> "删除失败?errorpassword".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, account().getJSONArray("payments").getJSONObject(0).getInt("state"));
        shadowOf(details).clickMenuItem(R.id.tuidan_item);
        password(BOSS_PASSWORD);
        waitUntil(details::isFinishing);
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        back(query, details);
        // Back on the list, the refunded bill is marked 退单.
        assertTrue(answered(query).startsWith(billid + "(退单) 86.00 4.00 A1\n"));

        clickItem((ListView) query.findViewById(R.id.billlistview), billid);
        details = child(query, QueryBillDetailsActivity.class);
        waitUntil(() -> dialog() == null);
        assertTrue(screen(details).contains("帐单状态：已退帐单"));
        shadowOf(details).clickMenuItem(R.id.tuidan_item);
        // A bill that has already been refunded cannot be refunded again.
        assertEquals("无法退单!", ShadowToast.getTextOfLatestToast());
    }
}

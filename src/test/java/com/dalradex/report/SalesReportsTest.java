package com.dalradex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalradex.fork.R;
import com.dalradex.utils.ChooseDtDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;

/**
 * Tests the sales reports screen: today's and yesterday's totals, a chosen period's totals and
 * per-day rows, dish counts by type, the dish ranking and set-meal sums, and printing on the main
 * device. The bills come from PaidBills, and copies with changed dates, pay types and states check
 * what each report counts. Each report is read only after its query's dialog has closed, so one
 * answer is never taken for another's.
 */
public class SalesReportsTest extends PaidBills {

    /** Opens a report tab whose period, chosen in ChooseDtDialog, runs from yesterday 0:00 to today 23:59. */
    private String period(final ReportsManager reports, int tab) throws Exception {
        choose(reports, tab);
        return shown(reports);
    }

    /** Chooses the period of a report tab, which starts its query. */
    private void choose(final ReportsManager reports, int tab) throws Exception {
        reports.getActionBar().setSelectedNavigationItem(tab);
        ChooseDtDialog period = child(reports, ChooseDtDialog.class);
        // Only the stop time is set; the start keeps the dialog's own default.
        period.findViewById(R.id.bt_choosestoptime).performClick();
        ((TimePickerDialog) dialog()).updateTime(23, 59);
        press(DialogInterface.BUTTON_POSITIVE);
        period.findViewById(R.id.bt_okay).performClick();
        back(reports, period);
    }

    /** The report's texts once its query is answered. */
    private static String shown(final ReportsManager reports) throws Exception {
        waitUntil(() -> dialog() == null);
        return screen(reports);
    }

    /** The reports screen once today's report, which it opens on, is answered, so that no earlier query closes a later one's wait. */
    private static ReportsManager reports() throws Exception {
        ReportsManager reports = Robolectric.buildActivity(ReportsManager.class).setup().get();
        shown(reports);
        return reports;
    }

    private static String tiles(ReportsManager reports) {
        // Drops the space at the end of each row so the expected strings need none.
        return cells((GridView) reports.findViewById(R.id.gv_reportitems)).replace(" \n", "\n");
    }

    @Test
    public void theSalesOfTodayAndOfAChosenPeriodAreShownAndPrintedOnTheMainDevice() throws Exception {
        ReportsManager reports = fromTile(twoBillsPaid(true), "销售报表", ReportsManager.class);
        PrintJobs printed = new PrintJobs();
        assertTrue(shown(reports).startsWith("今日销售\n[" + day(0, "yyyy年M月d日") + "]"));
        // 131.50 is 86.00 + 45.50 and 7 dishes are 4 + 3; the 4.50 discount comes from the 90%
        // bill, and cash is 86.00 because the other bill went on account.
        assertEquals("131.50 销售金额\n7.00 菜品数量\n2 帐单数量\n4.50 优惠金额\n0.00 抹零金额\n0 退单数量\n0.00 退单金额\n"
                + "86.00 现金支付\n0.00 在线支付\n0.00 微信支付\n0.00 支付宝支付\n", tiles(reports));
        GridView grid = reports.findViewById(R.id.gv_reportitems);
        // The first tile's figure is drawn in red.
        assertEquals(Color.RED, ((TextView) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0)).getCurrentTextColor());

        reports.findViewById(R.id.tv_printfoodreports).performClick();
        // The print job is plain text, with each figure padded after its label.
        String report = (String) printed.jobs.get(0);
        assertTrue(report, report.startsWith("收银汇总报表\n今日销售\n["));
        assertTrue(report, report.contains("\n销售金额        131.50\n菜品数量        7.00\n"));
        assertEquals("报表打印任务已提交!", shadowOf((AlertDialog) dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Tab 2 is the chosen period, and its per-day table has one row per day with sales, dishes
        // and bill count; today is the only day with bills.
        String screen = period(reports, 2);
        assertTrue(screen, screen.startsWith("时段销售\n[" + day(1, "yyyy-MM-dd") + " 00:00:00 至 " + day(0, "yyyy-MM-dd") + " 23:59:00]"));
        assertTrue(screen, screen.contains("单数\n" + day(0, "yy-MM-dd") + " \n131.50\n7.00\n2\n"));

        // a period's report that is answered after its screen has gone
        ActivityController<ReportsManager> left = Robolectric.buildActivity(ReportsManager.class).setup();
        shown(left.get());
        // The listener holds the period query until answer completes, which happens only after the
        // screen is destroyed, so the late reply must still be handled and its dialog closed.
        CompletableFuture<Void> answer = new CompletableFuture<Void>();
        server.addListener((page, code, request, reply) -> {
            if (code.equals("query-bills-by-dt2")) {
                answer.join();
            }
        });
        choose(left.get(), 2);
        left.pause().stop().destroy();
        answer.complete(null);
        waitUntil(() -> dialog() == null);
    }

    @Test
    public void theSummaryCountsRefundsApartLeavesClosedBillsOutAndSplitsPayTypesAndDays() throws Exception {
        twoBillsPaid(false);
        String yesterday = day(1, "yyyy-MM-dd");
        // x-3: bill 0 today, pay type 12; x-4: bill 1 today, state -2; x-5: bill 0 yesterday, pay
        // type 11; x-6: bill 1 yesterday, state -1.
        copy(0, "x-3", day(0, "yyyy-MM-dd 23:00:00"), 12, 0);
        copy(1, "x-4", day(0, "yyyy-MM-dd 23:10:00"), 0, -2);
        copy(0, "x-5", yesterday + " 12:00:00", 11, 0);
        copy(1, "x-6", yesterday + " 11:00:00", 0, -1);
        ReportsManager reports = reports();

        reports.getActionBar().setSelectedNavigationItem(1);
        assertTrue(shown(reports).startsWith("昨日销售\n"));
        // Yesterday counts x-5 as a sale of 86.00 paid under 在线 and 微信, and x-6 (state -1) as one
        // refund of 45.50.
        assertEquals("86.00 销售金额\n4.00 菜品数量\n1 帐单数量\n0.00 优惠金额\n0.00 抹零金额\n1 退单数量\n45.50 退单金额\n"
                + "0.00 现金支付\n86.00 在线支付\n86.00 微信支付\n0.00 支付宝支付\n", tiles(reports));
        reports.findViewById(R.id.tv_printfoodreports).performClick();
        // This device is not the main one, so printing is refused with a toast.
        assertEquals("请在主机上打印!", ShadowToast.getTextOfLatestToast());

        String screen = period(reports, 2);
        // 303.50 is 131.50 + 86.00 (x-3) + 86.00 (x-5): the closed x-4 is left out and x-6 is
        // counted as a refund. Online 172.00 is x-3 under 支付宝 plus x-5 under 微信.
        assertEquals("303.50 销售金额\n15.00 菜品数量\n4 帐单数量\n4.50 优惠金额\n0.00 抹零金额\n1 退单数量\n45.50 退单金额\n"
                + "86.00 现金支付\n172.00 在线支付\n86.00 微信支付\n86.00 支付宝支付\n", tiles(reports));
        // Per day, yesterday has 86.00, 4 dishes and 1 bill; today has 217.50 (131.50 + 86.00), 11
        // dishes and 3 bills.
        assertTrue(screen, screen.contains("单数\n" + day(1, "yy-MM-dd") + " \n86.00\n4.00\n1\n" + day(0, "yy-MM-dd") + " \n217.50\n11.00\n3\n"));
    }

    @Test
    public void dishesAreCountedByTypeAndRankedWithTheSetMealsContentsAndSetMealsSummed() throws Exception {
        twoBillsPaid(true);
        copy(1, "x-3", day(0, "yyyy-MM-dd 23:00:00"), 0, -1);
        // x-3 is a refunded copy of bill 1, and x-4 copies bill 0 with its food list replaced by
        // one 酸梅汤 at 6.00.
        copy(0, "x-4", day(0, "yyyy-MM-dd 23:10:00"), 0, 0).put("foodlist", "酸梅汤/1.0/6.0/1/ /0");
        ReportsManager reports = reports();

        String screen = period(reports, 3);
        // 酸梅汤 has no type, so it falls under 未分类菜品; the grand total sums the subtotals: 3 + 2 + 4
        // + 1 = 10.00 and 76 + 0 + 15 + 6 = 97.00.
        assertTrue(screen, screen.contains("金额\n热菜\n宫保鸡丁\n3.00\n76.00\n小计\n3.00\n76.00\n凉菜\n拍黄瓜\n2.00\n0.00\n小计\n2.00\n0.00\n"
                + "饮料\n可乐\n4.00\n15.00\n小计\n4.00\n15.00\n未分类菜品\n酸梅汤\n1.00\n6.00\n小计\n1.00\n6.00\n合计\n10.00\n97.00\n"));

        screen = period(reports, 4);
        // Tab 4 ranks dishes by quantity, highest first; the returned 红烧肉 and the set meal itself
        // count 0.
        assertTrue(screen, screen.contains("数量\n可乐\n4.00\n宫保鸡丁\n3.00\n拍黄瓜\n2.00\n酸梅汤\n1.00\n红烧肉\n0.00\n单人套餐\n0.00\n合计\n10.00\n"));

        screen = period(reports, 5);
        // Tab 5 sums the set meals: one 单人套餐 at 45.00, without adding the refunded copy x-3.
        assertTrue(screen, screen.contains("套餐名称\n数量\n金额\n单人套餐\n1.00\n45.00\n合计\n1.00\n45.00\n"));
    }
}

/*
 * Runs the checkout from a seat's bill or the counter's chosen list through PaymentActivity, the
 * scan payment screen and PaymentCompleteDlg. Each test checks the amounts shown and what the fake
 * server records. Bills are set up with openBill, whose rows read dish id / count / note / state /
 * price / size / taste and are joined by "//". In the state field, 1 is ordered, -1 returned and 2
 * given. checkout reaches the payment screen from the seat grid and keeps the bill screen in bill,
 * which is then passed to confirmPayment and back.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.PayStructs;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.wxpay.ScanPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends TableTest {

    /**
     * Checks the radio button whose label equals name exactly. An unknown name fails with
     * AssertionError rather than leaving the earlier choice checked.
     */
    private static void payBy(PaymentActivity pay, String name) {
        RadioGroup types = pay.findViewById(R.id.rg_payment_paytype);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (((TextView) types.getChildAt(i)).getText().toString().equals(name)) {
                types.check(types.getChildAt(i).getId());
                return;
            }
        }
        throw new AssertionError("no pay type " + name);
    }

    /** The seat's bill screen that the checkout was opened from. */
    private ShowBillActivity bill;

    /** The checkout of the seat's bill, opened from its bill screen. */
    private PaymentActivity checkout(SeatsMainActivity seats, String seat) throws Exception {
        clickItem((GridView) seats.findViewById(R.id.gv_seats), seat);
        bill = child(seats, ShowBillActivity.class);
        // The bill screen loads its batches, and text with 次下单 appears once one of them is shown.
        waitUntil(() -> screen(bill).contains("次下单"));
        bill.findViewById(R.id.tv_paymentbill).performClick();
        final PaymentActivity pay = child(bill, PaymentActivity.class);
        // Waiting for the amount-due line means the totals are computed before the tests read the
        // screen.
        waitUntil(() -> screen(pay).contains("应付："));
        return pay;
    }

    @Test
    public void aSeatIsPaidInCashWithChangeAndItsBillPrinted() throws Exception {
        openBill(4, "B01", "1/2.0/ /1/38.0/ / //4/2.0/ /1/5.0/ / ");
        SeatsMainActivity seats = mainScreen(false);
        seats.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        PaymentActivity pay = checkout(seats, "牡丹厅");
        // Two 宫保鸡丁 at 38 and two 可乐 at 5 give 86, and the 50 service charge makes 136 due.
        assertTrue(screen(pay).contains("菜品：4 份；86.00 元\n服务费：50.00 元"));
        assertTrue(screen(pay).contains("应付：136.00 元"));

        type(pay, R.id.et_payment_realmoney, "150");
        // 150 received minus 136 due.
        assertTrue(screen(pay).contains("找零：14.00 元"));
        final PaymentCompleteDlg complete = confirmPayment(bill, pay);
        assertTrue(screen(complete).contains("14.00 元"));
        JSONObject paid = account().getJSONArray("payments").getJSONObject(0);
        assertEquals(0, paid.getInt("state"));
        assertEquals(136, paid.getDouble("paymoney"), 0);
        assertEquals(50, paid.getDouble("servicemoney"), 0);
        assertEquals(150, paid.getDouble("realpaymoney"), 0);
        assertEquals(4, paid.getDouble("foodcounts"), 0);
        assertEquals("宫保鸡丁/2.0/38.0/1/ /0//可乐/2.0/5.0/1/ /0", paid.getString("foodlist"));
        // The bill id is eight digits, a dash and a serial, 0001 for the first payment.
        assertTrue(paid.getString("billid").matches("\\d{8}-0001"));
        // Paying frees seat 4 and drops bill B01 on the server.
        assertFalse(account().getJSONObject("seatstates").has("4"));
        assertFalse(account().getJSONObject("bills").has("B01"));

        complete.findViewById(R.id.bt_printbill).performClick();
        waitUntil(complete::isFinishing);
        // The job's printstring is itself JSON, and its p4 holds the 150 received.
        JSONObject printed = new JSONObject(account().getJSONArray("printjobs").getJSONObject(0).getString("printstring"));
        assertEquals(paid.getString("billid"), printed.getString("billid"));
        assertEquals(150, printed.getDouble("p4"), 0);
        back(bill, complete);
        // Closing the completion dialog also finishes the bill screen it came from.
        assertTrue(bill.isFinishing());
    }


    @Test
    public void theAmountDueTakesTheDiscountTheRoundingOffAndTheMoneyReceived() throws Exception {
        // 2 宫保鸡丁 76 (may be discounted), 红烧肉 returned, 拍黄瓜 given, 2 可乐 10 (may not)
        openBill(4, "B01", "1/2.0/ /1/38.0/ / //2/1.0/ /-1/48.0/大份/ ", "3/1.0/ /2/12.0/ / //4/2.0/ /1/5.0/ / ");
        SeatsMainActivity seats = mainScreen(true);
        seats.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        PaymentActivity pay = checkout(seats, "牡丹厅");
        // The returned 红烧肉 is left out of both count and sum, while the given 拍黄瓜 counts once but
        // adds nothing. That gives 2 + 1 + 2 = 5 dishes and 76 + 10 = 86.
        assertTrue(screen(pay).contains("菜品：5 份；86.00 元"));
        assertTrue(screen(pay).contains("现金支付\n会员卡\n挂帐\n会员支付\n微信支付\n支付宝支付"));

        type(pay, R.id.et_payment_zhekoulv, "85");
        // A rate of 85 takes 15% off the discountable 76 only, which is 11.40, so 86 − 11.40 + 50
        // = 124.60 is due.
        assertTrue(screen(pay).contains("优惠：11.40 元\n"));
        assertTrue(screen(pay).contains("应付：124.60 元"));
        ((CheckBox) pay.findViewById(R.id.cb_payment_moling)).setChecked(true);
        assertTrue(screen(pay).contains("优惠：11.40 元；抹零：0.60 元"));
        // Dropping the 0.60 fraction brings 124.60 down to 124.00.
        assertTrue(screen(pay).contains("应付：124.00 元"));

        type(pay, R.id.et_payment_realmoney, "100");
        // With 100 received against 124 due, the shortfall shows at once and the okay button is
        // refused with a toast.
        assertTrue(screen(pay).contains("实收不足"));
        pay.findViewById(R.id.bt_payment_okay).performClick();
        assertEquals("实收金额不足?", ShadowToast.getTextOfLatestToast());
        // A rate above 100 is rejected and the screen stays open.
        type(pay, R.id.et_payment_zhekoulv, "120");
        pay.findViewById(R.id.bt_payment_okay).performClick();
        assertEquals("折扣率无效?", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        // a blank rate is no discount, as the amounts shown take it
        type(pay, R.id.et_payment_zhekoulv, "");
        pay.findViewById(R.id.bt_payment_okay).performClick();
        assertEquals("实收金额不足?", ShadowToast.getTextOfLatestToast());

        // a custom pay type takes the amount due, whatever money was typed
        type(pay, R.id.et_payment_zhekoulv, "85");
        payBy(pay, "挂帐");
        pay.findViewById(R.id.bt_payment_okay).performClick();
        // Paying finishes the screen with result code 8209 and the PayStructs in the payment
        // extra. 挂帐 is paytype 2, and its received money equals the 124 due, so there is no
        // change.
        assertEquals(8209, shadowOf(pay).getResultCode());
        PayStructs paid = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
        assertEquals(2, paid.paytype);
        assertEquals(85, paid.zhekoulv);
        assertEquals(124, paid.paymoney, 0);
        assertEquals(50, paid.servicemoney, 0);
        assertEquals(11.4f, paid.kouchumoney, 0);
        assertEquals(0.6f, paid.clearmoney, 0);
        assertEquals(124, paid.realpaymoney, 0);
        assertEquals(0, paid.zhaolingmoney, 0);
        assertEquals(5, paid.foodcounts, 0);
        // The full bill string comes back, returned and given rows included, with the batches
        // joined by "//".
        assertEquals("1/2.0/ /1/38.0/ / //2/1.0/ /-1/48.0/大份/ //3/1.0/ /2/12.0/ / //4/2.0/ /1/5.0/ / ",
                shadowOf(pay).getResultIntent().getStringExtra("paydownfoodlist"));
    }

    @Test
    public void aScanPaymentThatIsNotPaidEndsInTheFailureText() throws Exception {
        // 38 + 5.5 = 43.50 due.
        openBill(1, "A01", "1/1.0/ /1/38.0/ / //4/1.0/ /1/5.5/ / ");
        PaymentActivity pay = checkout(mainScreen(true), "A1");

        payBy(pay, "微信支付");
        pay.findViewById(R.id.bt_payment_okay).performClick();
        ScanPayActivity scan = child(pay, ScanPayActivity.class);
        // The scan screen gets the amount in cents as text, so 43.50 becomes 4350.
        assertEquals("4350", requests.get(scan).getStringExtra("paymoney"));
        assertTrue(screen(scan).contains("金额：43.50 元"));
        // Typing the payment code submits it. The fake server reports it unpaid, so the scan
        // screen finishes and the payment screen shows the failure toast.
        type(scan, R.id.et_paynumber, "134567890123456789");
        waitUntil(scan::isFinishing);
        back(pay, scan);
        assertEquals("支付失败?-用户未完成支付", ShadowToast.getTextOfLatestToast());
        // The scan request is logged under provider wx for 微信支付.
        assertEquals("wx", account().getJSONArray("scanpays").getJSONObject(0).getString("provider"));

        payBy(pay, "支付宝支付");
        pay.findViewById(R.id.bt_payment_okay).performClick();
        scan = child(pay, ScanPayActivity.class);
        type(scan, R.id.et_paynumber, "284567890123456789");
        waitUntil(scan::isFinishing);
        back(pay, scan);
        assertEquals("支付失败?-用户未完成支付", ShadowToast.getTextOfLatestToast());
        // After two failed scans the payment screen is still open for another try.
        assertFalse(pay.isFinishing());

        // had the customer paid, the scan screen would answer so
        shadowOf(pay).receiveResult(requests.get(scan), ScanPayActivity.RESULTCODE_SCANPAY_OKAY, new Intent().putExtra("paytypeid", 12));
        // A success result finishes the payment with the paytypeid the scan screen sent and the
        // whole amount due as received.
        assertEquals(8209, shadowOf(pay).getResultCode());
        PayStructs paid = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
        assertEquals(12, paid.paytype);
        assertEquals(43.5f, paid.realpaymoney, 0);
    }

    @Test
    public void aFailedPaymentPostShowsWhy() throws Exception {
        mainScreen(true);
        // No seat screen is opened, so the seat the payment is for is set directly.
        GlobalVar.select_seatitem = GlobalVar.getSeatItemByid(1);
        PayStructs pay = new PayStructs();
        pay.paymoney = 38;
        Intent intent = new Intent().putExtra("payment", pay).putExtra("foodlist", "1/1.0/ /1/38.0/ / ");

        // the seat's bill is no longer open (paid on another device)
        final PaymentCompleteDlg refused = Robolectric.buildActivity(PaymentCompleteDlg.class, intent).setup().get();
        waitUntil(() -> screen(refused).contains("结账失败?-error//该桌位已结账"));

        // no answer from the server
        GlobalVar.current_phone = "13900000000";
        // The same intent is posted again under another phone number, and this time the post fails
        // with the not-found text.
        final PaymentCompleteDlg unanswered = Robolectric.buildActivity(PaymentCompleteDlg.class, intent).setup().get();
        waitUntil(() -> screen(unanswered).contains("结账失败?-访问的资源不存在?"));
        // The failed post hides the print button and records no payment.
        assertEquals(View.GONE, unanswered.findViewById(R.id.bt_printbill).getVisibility());
        assertFalse(account().has("payments"));
    }

    @Test
    public void theFastFoodCounterPaysItsChosenDishesFromTheChosenList() throws Exception {
        mainScreen(false);
        // Ticket-number type 0 asks for no number, so the payment screen opens straight from the
        // chosen list.
        new PreferenceUtils(RuntimeEnvironment.getApplication()).savePaihaoType(0);
        // -1000 is the counter's seat id, and it is recorded again as seatid in the payment below.
        GlobalVar.select_seatitem = GlobalVar.getSeatItemByid(-1000);
        // A chosen dish built by hand: 3 可乐 at 5 make the 15 due, and the empty note, size and
        // taste appear as blanks in the printed bill string.
        ChooseItem cola = new ChooseItem();
        cola.setFoodItem(GlobalVar.getFoodItemByid(4));
        cola.setCounts(3);
        cola.setPrice(5);
        cola.setPratice("");
        cola.setSizemodels("");
        cola.setTastes("");
        GlobalVar.chooseItems.add(cola);
        ChooseListActivity chosen = Robolectric.buildActivity(ChooseListActivity.class).setup().get();

        chosen.findViewById(R.id.tv_paymentbill).performClick();
        PaymentActivity pay = child(chosen, PaymentActivity.class);
        assertTrue(screen(pay).contains("应付：15.00 元"));
        confirmPayment(chosen, pay);
        JSONObject paid = account().getJSONArray("payments").getJSONObject(0);
        assertEquals(-1000, paid.getInt("seatid"));
        assertEquals(15, paid.getDouble("paymoney"), 0);
        assertEquals("4/3.0/ /1/5.0/ / ", account().getJSONArray("printjobs").getJSONObject(0).getString("billstring"));
        // Paying leaves no open bill under the counter's seat id.
        assertFalse(account().getJSONObject("bills").has("-1000"));
    }
}

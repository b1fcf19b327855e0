/*
 * Follows subscription renewal from the help screen to WeChat payment, with the orders kept in the
 * renews list of the BOSS account on the fake server. It checks the price and new expiry for a
 * chosen period, the order stored when paying, and what the renewal screen shows when the pay
 * screen's result comes back. Three outcomes are covered: a quit, a timeout and a success. The pay
 * helper puts the started intent into a one-slot array so each test can pass it to returnResult
 * after the pay screen finishes.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.wxpay.WXPayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RenewTest extends BackOfficeTest {

    private static String text(RenewActivity renew, int id) {
        return ((TextView) renew.findViewById(id)).getText().toString();
    }

    private static RenewActivity renewal() throws Exception {
        // Builds the renewal screen directly rather than through the help screen, so the global
        // current phone is set to BOSS first.
        GlobalVar.current_phone = BOSS;
        RenewActivity renew = Robolectric.buildActivity(RenewActivity.class).setup().get();
        settle();
        return renew;
    }

    /** Pays for the period shown on the renewal screen: the WeChat pay screen once it shows the order's QR code. */
    private static WXPayActivity pay(RenewActivity renew, Intent[] started) throws Exception {
        renew.findViewById(R.id.bt_paybyweixin).performClick();
        // The intent is kept in the caller's array because returnResult needs it once the pay
        // screen has finished.
        started[0] = nextStarted(renew);
        WXPayActivity pay = open(started[0], WXPayActivity.class);
        // Waiting for the QR image lets callers read the order from the server as soon as this
        // returns.
        waitUntil(() -> ((ImageView) pay.findViewById(R.id.iv_QRcode)).getDrawable() != null);
        return pay;
    }

    /**
     * The newest renewal order is the last entry of the account's renews list.
     */
    private static JSONObject order() throws Exception {
        JSONArray renews = server.accounts.get(BOSS).getJSONArray("renews");
        return renews.getJSONObject(renews.length() - 1);
    }

    @Test
    public void theHelpScreenLeadsToTheRenewalWhosePaymentCanBeQuit() throws Exception {
        HelpActivity help = tile(bossManager(), "帮助与客服", HelpActivity.class);
        assertTrue(screen(help).contains("当前版本：1.0"));
        help.findViewById(R.id.bt_copyweixin).performClick();
        assertEquals(GlobalVar.weixinhao, ((ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // A long press, not a click, on the renew image opens the renewal screen.
        help.findViewById(R.id.iv_renewdoor).performLongClick();
        RenewActivity renew = follow(help, RenewActivity.class);
        // The default period costs 30.0; the expiry texts end with a trailing space, which the
        // assertions include.
        waitUntil(() -> text(renew, R.id.tv_willpaymoney).equals("共计：30.0 元"));
        assertEquals("当前的到期时间：2026-01-01 ", text(renew, R.id.tv_usedtodt));

        // Half a year costs 168.0, not six times 30, and moves the shown expiry forward by six
        // months.
        clickItem((GridView) renew.findViewById(R.id.gv_months), "半年");
        assertEquals("共计：168.0 元", text(renew, R.id.tv_willpaymoney));
        assertEquals("续费后到期时间：2026-07-01 ", text(renew, R.id.tv_willusedtodt));
        Intent[] started = new Intent[1];
        WXPayActivity pay = pay(renew, started);
        assertEquals(6, order().getInt("months"));
        // The order stores the total in hundredths as a string, so 168.0 is stored as "16800".
        assertEquals("16800", order().getString("totalfee"));

        // Quitting marks the order CLOSED on the server, and the renewal screen reports the closed
        // order once it gets the pay screen's result.
        pay.findViewById(R.id.bt_quitpay).performClick();
        waitUntil(pay::isFinishing);
        assertEquals("CLOSED", order().getString("state"));
        returnResult(renew, started[0], pay);
        assertEquals("支付失败? 支付帐单已经关闭!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnpaidOrderTimesOutAPaidOneRenewsAndNoPriceNoPayment() throws Exception {
        // With a wait of zero seconds the pay screen finishes without payment, and its result is
        // reported as a timeout.
        server.settings.put("paywaitseconds", 0);
        RenewActivity renew = renewal();
        Intent[] started = new Intent[1];
        WXPayActivity pay = pay(renew, started);
        waitUntil(pay::isFinishing);
        returnResult(renew, started[0], pay);
        assertEquals("支付失败? 支付等待超时!", ShadowToast.getTextOfLatestToast());

        // paid: set by the test alone, as the payment service's notice would
        server.settings.remove("paywaitseconds");
        WXPayActivity paid = pay(renew, started);
        order().put("state", "SUCCESS");
        waitUntil(paid::isFinishing);
        returnResult(renew, started[0], paid);
        // A successful payment shows a dialog rather than a toast, and its OK button finishes the
        // renewal screen.
        assertTrue(dialogTexts().contains("你的续费成功"));
        dialog().findViewById(R.id.bt_okaydlgok).performClick();
        assertTrue(renew.isFinishing());

        // Once the stored expiry is cleared, the one-year choice has no valid amount, so pressing
        // pay ends in the invalid-amount toast.
        server.accounts.get(BOSS).put("usedtodt", "");
        RenewActivity unpriced = renewal();
        clickItem((GridView) unpriced.findViewById(R.id.gv_months), "1 年");
        unpriced.findViewById(R.id.bt_paybyweixin).performClick();
        assertEquals("支付金额无效!", ShadowToast.getTextOfLatestToast());
    }
}

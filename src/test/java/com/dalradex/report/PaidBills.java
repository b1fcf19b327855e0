package com.dalradex.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.fork.SeatsMainActivity;
import com.dalradex.fork.TableTest;
import com.dalradex.manager.MainManager;
import com.dalradex.server.MultiJabberServer;
import com.dalradex.structs.BillItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Helpers of the report and bill query tests: bills paid through the app, the tiles, the print jobs. */
abstract class PaidBills extends TableTest {

    /** Takes the main device's bill and report print jobs in place of its print queues. */
    static class PrintJobs extends MultiJabberServer {
        final List<Object> jobs = new CopyOnWriteArrayList<Object>();

        PrintJobs() {
            super(RuntimeEnvironment.getApplication());
            GlobalVar.jabberserver = this;
        }

        @Override
        public void gotoBillPrintTask(Context context, BillItem bill, int billno) {
            jobs.add(bill);
        }

        @Override
        public void gotoBillPrintTask(Context context, String text) {
            jobs.add(text);
        }
    }

    /**
     * Two bills paid through the app today: 20xx-0001 at A1 in cash (2 宫保鸡丁, 2 可乐: 86.00);
     * 20xx-0002 at A2 on account at 90% (a 单人套餐 45, 拍黄瓜 given, 红烧肉 returned, 1 可乐 5: 45.50).
     */
    SeatsMainActivity twoBillsPaid(boolean mainDevice) throws Exception {
        openBill(1, "A01", "1/2.0/ /1/38.0/ / //4/2.0/ /1/5.0/ / ");
        openBill(2, "A02", "5/1.0/ /1/45.0/ / //3/1.0/ /2/12.0/ / //2/1.0/ /-1/48.0/大份/ //4/1.0/ /1/5.0/ / ");
        SeatsMainActivity seats = mainScreen(mainDevice);
        payThroughTheApp(seats, "A1", "现金支付", "");
        payThroughTheApp(seats, "A2", "挂帐", "90");
        return seats;
    }

    /** A copy of a paid bill (0 or 1) under another number, paid at another time, in another pay type and state. */
    static JSONObject copy(int paid, String billid, String paydt, int paytype, int state) throws Exception {
        JSONArray payments = account().getJSONArray("payments");
        JSONObject bill = new JSONObject(payments.getJSONObject(paid).toString())
                .put("billid", billid).put("paydt", paydt).put("paytype", paytype).put("state", state);
        payments.put(bill);
        return bill;
    }

    /** The MainManager tile's screen, opened from the main screen's menu. */
    <T extends Activity> T fromTile(SeatsMainActivity seats, String tile, Class<T> screen) throws Exception {
        shadowOf(seats).clickMenuItem(R.id.quitdiancai_item);
        MainManager manager = child(seats, MainManager.class);
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), tile);
        return child(manager, screen);
    }

    static String day(int daysAgo, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }
}

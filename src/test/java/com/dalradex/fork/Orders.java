package com.dalradex.fork;

import static org.junit.Assert.assertEquals;

import com.dalradex.server.MultiJabberServer;
import com.dalradex.server.WebPostAndroidWorker;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Mini-program orders in the tests: placed on the stand-in as the mini-program would, and printed. */
public class Orders {

    /** Places an order of the account 13800000001 (classify 1 dine-in, 0 mini-program). */
    public static void place(String seatcodeid, String billstring, float money, int classify) {
        assertEquals("success", WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_xcxxiadanpage,
                "code=put-xcxxiadan-water&phone=13800000001&seatcodeid=" + seatcodeid
                        + "&billstring=" + GlobalVar.encodeUtf8(billstring) + "&type=0&money=" + money
                        + "&paihao=&staffname=" + GlobalVar.encodeUtf8("小程序") + "&classify=" + classify + "&remarks="));
    }

    /** Takes the kitchen print jobs in place of the print queues, as "seatcodeid type: billstring". */
    public static class KitchenJobs extends MultiJabberServer {
        public final List<String> jobs = new CopyOnWriteArrayList<String>();

        public KitchenJobs() {
            super(RuntimeEnvironment.getApplication());
            GlobalVar.jabberserver = this;
        }

        @Override
        public void addKitchenPrintTask(String bill, String seatcodeid, int type, String paihao, String staff, String remarks) {
            jobs.add(seatcodeid + " " + type + ": " + bill);
        }
    }
}

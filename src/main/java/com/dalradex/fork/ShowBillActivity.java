/*
 * Shows and edits the bill of the seat held in GlobalVar.select_seatitem, which the server returns
 * as a JSON array of orders. ReadBillFromXml parses that array into downbilllist, and
 * LoadDownbilllist then redraws one block per order and recomputes _foodmoney and _foodcounts,
 * which later close and pre-print requests reuse. Row clicks, the overflow menu and activity
 * results start AsyncTasks that post to WebPostAndroidWorker. When GlobalVar._is_maindevice is
 * set, print work is queued on GlobalVar.jabberserver instead. Rebuild and refresh tasks feed
 * their response back through ReadBillFromXml, and broadcasts from the app trigger a refresh or
 * close the screen.
 */
package com.dalradex.fork;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.DownItem;
import com.dalradex.structs.PayStructs;
import com.dalradex.structs.PaymentItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShowBillActivity extends SwyActivity {
    private LinearLayout main_listLayout = null;
    private LayoutInflater factory = null;
    private TextView tv_promitView = null;
    private TextView tv_opentimeView = null;

    private Button openftypewindow = null;
    /**
     * Orders in the order the server sent them. A list index is encoded into view tags and IDs, so
     * the list must not change between drawing and a click without a redraw.
     */
    private List<DownItem> downbilllist = new ArrayList<DownItem>();
    /**
     * Total of price times count over items with state 1, set only by LoadDownbilllist and sent by
     * the close and pre-print requests.
     */
    private float _foodmoney = 0;
    /**
     * Sum of counts over every item whose state is not -1, set only by LoadDownbilllist.
     */
    private float _foodcounts = 0;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it receives broadcasts
     * only while this activity exists.
     */
    private ServerBroadcastReceiver mBroadcastReceiver = new ServerBroadcastReceiver();

    /**
     * Handles the reprint button in each order header; the button's tag holds that order's index
     * in downbilllist, set by LoadDownbilllist.
     */
    public class OnRePrintIBClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is an Integer boxed by setTag, so toString then parseInt gives back the
            // order index.
            int position = Integer.parseInt(v.getTag().toString());
            final DownItem downItem = downbilllist.get(position);

            new AlertDialog.Builder(ShowBillActivity.this, R.style.customDialog)
                    .setTitle("是否补打厨单？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The main device queues the order's original billstring locally with
                            // type 0; other devices ask the server to print through
                            // RePrintKitchenBillTask.
                            if (GlobalVar._is_maindevice) {
                                if (GlobalVar.jabberserver != null) {
                                    GlobalVar.jabberserver.addKitchenPrintTask(downItem.billstring,
                                            GlobalVar.select_seatitem.getCodeid(),
                                            0,
                                            "",
                                            GlobalVar.staff_name,
                                            downItem.remarks);

                                    Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
                                }
                            } else {
                                // The array order seat code id, bill string, remarks must match
                                // how doInBackground reads params[0..2].
                                new RePrintKitchenBillTask().execute(new String[]{GlobalVar.select_seatitem.getCodeid(), downItem.billstring, downItem.remarks});
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Posts a print-kitchen request for one whole order from a device that is not the main device;
     * reports failure with a toast and says nothing on success.
     */
    private class RePrintKitchenBillTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在打印厨单...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // Only the exact string "success" counts; a null or any other reply shows the failure
            // toast.
            if (result != null && result.compareTo("success") == 0) {
            } else {
                Toast.makeText(ShowBillActivity.this, "打印请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String seatcodeid = params[0];
            String billString = params[1];
            String remarks = params[2];
            // The bill string and remarks are URL-encoded so their slashes, spaces and Chinese
            // text survive inside the form body.
            billString = GlobalVar.encodeUtf8(billString);
            remarks = GlobalVar.encodeUtf8(remarks);

            return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=print-kitchen&phone=" + GlobalVar.current_phone +
                            "&seatcodeid=" + seatcodeid + "&billstring=" + billString + "&type=0&paihao=&staffname=" +
                            GlobalVar.getUtf8StaffName() +
                            "&remarks=" + remarks,
                    true);
        }
    }

    /**
     * Handles a tap on an item row, decoding which order and item it is from the view ID.
     */
    public class OnTableRowClickListener implements View.OnClickListener {
        //更详细的修改信息
        @Override
        public void onClick(View v) {
            // The rule used throughout this class: administrators, or staff with staff_type 0, may
            // proceed; anyone else gets the no-permission toast.
            if (!GlobalVar._is_administrator && GlobalVar.staff_type != 0) {
                Toast.makeText(ShowBillActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
                return;
            }

            // 视图ID = 下单序号 * 1000 + 条目序号
            int itemid = v.getId();
            // IDs are built as order index × 1000 + item index; for example 2005 gives order 2 and
            // item 5.
            int downindex = itemid / 1000;
            int billitemindex = itemid % 1000;
            final ChooseItem chooseItem = downbilllist.get(downindex).billlist.get(billitemindex);
            if (chooseItem == null) return;

            // An item in state 1 opens PracticeNewDialog. That dialog echoes isdown and itemid
            // back, and onActivityResult turns result 8200, 8228 or 8229 into rebuild type 0, 1 or
            // 2.
            if (1 == chooseItem.getState()) {
                Intent intent = new Intent(ShowBillActivity.this, PracticeNewDialog.class);
                intent.putExtra("choose", chooseItem);
                intent.putExtra("isdown", true);
                intent.putExtra("itemid", itemid);

                startActivityForResult(intent, 4097 * 1);
            } else {
                // State -1 gets the return label; every other non-1 state, including 2, is treated
                // as a gift.
                String tui_type = "退品";
                if (chooseItem.getState() == -1) {
                    tui_type = "退品";
                } else {
                    tui_type = "赠送";
                }
                new AlertDialog.Builder(ShowBillActivity.this, R.style.customDialog)
                        .setTitle("是否取消" + tui_type + "？")
                        .setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int rebuildtype = 0;
                                // Cancelling a return sends rebuild type 11; cancelling anything
                                // else sends 22. RebuildOneFoodTask passes the value through as
                                // istui.
                                if (chooseItem.getState() == -1) {
                                    rebuildtype = 11;
                                } else {
                                    rebuildtype = 22;
                                }
                                rebuildBillListString(rebuildtype, chooseItem, itemid);
                            }
                        })
                        .setNegativeButton(R.string.btnstrcancel, null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.showbill_list);
        setTitle(R.string.showbill_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Overrides the resource title set just above with the seat name in brackets.
        setTitle("[" + GlobalVar.select_seatitem.getName() + "]帐单");

        factory = LayoutInflater.from(this);
        main_listLayout = (LinearLayout) findViewById(R.id.choose_list_layout);
        tv_promitView = (TextView) findViewById(R.id.tv_promitlist);
        tv_opentimeView = (TextView) findViewById(R.id.tv_opentime);
        openftypewindow = (Button) findViewById(R.id.btn_showbyftype);
        openftypewindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowBillActivity.this, ShowBillByFType.class);
                startActivity(intent);
            }
        });

        TextView tv_appendfoods = (TextView) findViewById(R.id.tv_appendfoods);
        tv_appendfoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This and the next two handlers act only while the seat state is 1; in any other
                // state they close the screen.
                if (1 == GlobalVar.select_seatitem.getState()) {
                    Intent intent = new Intent(ShowBillActivity.this, PagerGridDianCaiActivity.class);
                    startActivityForResult(intent, 4097 * 1);
                } else {
                    finish();
                }
            }
        });
        TextView tv_refreshbill = (TextView) findViewById(R.id.tv_refreshbill);
        tv_refreshbill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == GlobalVar.select_seatitem.getState()) {
                    SyncBillTask task = new SyncBillTask();
                    task.execute("");
                } else {
                    finish();
                }
            }
        });
        TextView tv_paymentbill = (TextView) findViewById(R.id.tv_paymentbill);
        tv_paymentbill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == GlobalVar.select_seatitem.getState()) {
                    // Payment uses the same permission rule as the row editor.
                    if (!GlobalVar._is_administrator && GlobalVar.staff_type != 0) {
                        Toast.makeText(ShowBillActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(ShowBillActivity.this, PaymentActivity.class);
                        startActivityForResult(intent, 4097 * 1);
                    }
                } else {
                    finish();
                }
            }
        });

        // With gotochoose set, the ordering screen opens at once and the initial bill sync is
        // skipped; otherwise the bill and open time are fetched immediately.
        Boolean gotochoose = getIntent().getBooleanExtra("gotochoose", false);
        if (gotochoose) {
            Intent intent = new Intent(ShowBillActivity.this, PagerGridDianCaiActivity.class);
            startActivityForResult(intent, 4097 * 1);
        } else {
            SyncBillTask task = new SyncBillTask();
            task.execute("");
        }

        // Registered last, after the views the receiver's refreshes write to have been looked up.
        registerBoradcastReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerBoradcastReceiver in onCreate; the receiver is a field, so the same
        // instance is removed.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Returning from another screen re-checks the seat: a cleared selection or a seat state
        // other than 1 closes this bill.
        super.onRestart();

        if (GlobalVar.select_seatitem != null) {
            if (1 != GlobalVar.select_seatitem.getState()) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
    }

    /**
     * Builds the form body that CloseBillTask posts to the payment page when the bill has orders.
     * Food money and counts come from the last LoadDownbilllist pass, the service, clear,
     * deduction and real-pay fields are 0, the discount rate is 100, paytype is -1 and state is
     * -2.
     */
    private String getPayStringForCloseBill() {
        String paydt = GlobalVar.getCurrentFullDateTime();
        String seatname = GlobalVar.encodeUtf8(GlobalVar.select_seatitem.getName());
        int seatid = GlobalVar.select_seatitem.getId();
        String seatcodeid = GlobalVar.select_seatitem.getCodeid();
        // Flattens every order in downbilllist into one food list string, which is URL-encoded
        // below before sending.
        String foodlishggg = GlobalVar.getFoodListStringForBillList(downbilllist);

        return "code=payment&phone=" + GlobalVar.current_phone +
                "&foodlist=" + GlobalVar.encodeUtf8(foodlishggg) + "&foodcounts=" + String.valueOf(_foodcounts) +
                "&paymoney=" + String.valueOf(_foodmoney) + "&servicemoney=" + String.valueOf(0) + "&clearmoney=" + String.valueOf(0) +
                "&kouchumoney=" + String.valueOf(0) + "&realpaymoney=" + String.valueOf(0) + "&zhekoulv=" + String.valueOf(100) + "&paytype=" + String.valueOf(-1) +
                "&paydt=" + paydt + "&seatname=" + seatname + "&seatid=" + String.valueOf(seatid) + "&seatcodeid=" + seatcodeid + "&cb=0&state=-2" +
                "&staffname=" + GlobalVar.getUtf8StaffName() + "&clientcode=" + InstallationUtils.Id(this);
    }

    /**
     * Main-device path for the pre-print menu entry. It builds a BillItem locally and hands it to
     * jabberserver with print type 2 instead of posting to the server.
     */
    private void preprintBill() {
        String foodlishggg = GlobalVar.getFoodListStringForBillList(downbilllist);
        String paydt = GlobalVar.getCurrentFullDateTime();

        Log.d("foodlistString", foodlishggg);
        BillItem billitem = new BillItem();
        PaymentItem pay = new PaymentItem();
        pay.setBillid("预打帐单");
        pay.setFoodlist(foodlishggg);
        // Pay money here includes the seat's service money; for example 120 in food plus 10
        // service gives 130, and the service part is also stored on its own.
        pay.setPaymoney(_foodmoney + GlobalVar.select_seatitem.getServicemoney());
        pay.setServicemoney(GlobalVar.select_seatitem.getServicemoney());
        pay.setClearmoney(0);
        pay.setKouchumoney(0);
        pay.setRealpaymoney(0);
        pay.setPaydt(paydt);
        billitem.setPaymentItem(pay);
        billitem.setFoodcounts(_foodcounts);
        billitem.setSeatname(GlobalVar.select_seatitem.getName());
        billitem.setStaffname(GlobalVar.staff_name);

        //添加预打印任务到server
        if (GlobalVar.jabberserver != null) {
            GlobalVar.jabberserver.gotoBillPrintTask(this, billitem, 2);

            Log.d("ServeOneJabber", "一个Server收银单打印机任务投入到队列");

            AlertDialog msgalert = new AlertDialog.Builder(
                    this, R.style.customDialog)
                    .setMessage("帐单预打印任务已提交!")
                    .setPositiveButton(R.string.okay, null)
                    .create();
            msgalert.setCanceledOnTouchOutside(true);
            msgalert.show();
        }
    }

    /**
     * Non-main-device path for pre-printing; params[0] is the flattened food list from
     * getFoodListStringForBillList.
     */
    private class PrePrintBillTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在提交预打印...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.compareTo("success") == 0) {
                AlertDialog msgalert = new AlertDialog.Builder(
                        ShowBillActivity.this, R.style.customDialog)
                        .setMessage("帐单预打印任务已提交!")
                        .setPositiveButton(R.string.okay, null)
                        .create();
                msgalert.setCanceledOnTouchOutside(true);
                msgalert.show();
            } else {
                Toast.makeText(ShowBillActivity.this, "打印请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String foodlist = "";
            String seatname = "";
            try {
                // If encoding throws, the exception is only printed and the empty defaults are
                // sent, so the request still goes out.
                foodlist = URLEncoder.encode(params[0], "utf-8");
                seatname = URLEncoder.encode(GlobalVar.select_seatitem.getName(), "utf-8");

            } catch (Exception ep) {
                ep.printStackTrace();
            }

            return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=preprint-bill&phone=" + GlobalVar.current_phone +
                            "&seatname=" + seatname + "&billstring=" + foodlist +
                            "&foodcounts=" + _foodcounts + "&foodmoney=" + _foodmoney + "&servicemoney=" + GlobalVar.select_seatitem.getServicemoney() +
                            "&staffname=" + GlobalVar.getUtf8StaffName(),
                    true);
        }
    }

    /**
     * Chooses between the two close requests: true sends the full payment record built by
     * getPayStringForCloseBill, false sends an empty string, which CloseBillTask reads as a plain
     * close-bill.
     */
    public void closeBill(boolean isfull) {
        CloseBillTask task = new CloseBillTask();
        if (isfull) {
            task.execute(getPayStringForCloseBill());
        } else {
            task.execute("");
        }
    }

    private class CloseBillTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在关闭帐单...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // Unlike the other tasks, this one accepts any reply that contains "success" and then
            // finishes the screen.
            if (result != null && result.contains("success")) {
                finish();
            } else {
                Toast.makeText(ShowBillActivity.this, "关台失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String paydata = params[0];

            // Chooses the endpoint by the length of params[0]: nonempty goes to weburl_paymentpage
            // as is, and empty builds a close-bill request from the seat id and code id.
            if (paydata.length() > 0) {
                return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_paymentpage, paydata);
            } else {
                return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                        "code=close-bill&phone=" + GlobalVar.current_phone +
                                "&seatid=" + GlobalVar.select_seatitem.getId() + "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid());
            }
        }
    }

    /**
     * Sends a single-item change for one order to the server and redraws from the bill the server
     * returns. The rebuild type is passed as istui: 0, 1, 2, 11 or 22, depending on the caller.
     */
    private class RebuildOneFoodTask extends AsyncTask<String, Void, String> {
        private int _rebuildtype = 0;
        private ChooseItem _chooseItem = null;
        private int _downindex = -1;

        public RebuildOneFoodTask(int rebuildtype, ChooseItem chooseItem, int downindex) {
            _rebuildtype = rebuildtype;
            _chooseItem = chooseItem;
            _downindex = downindex;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在重构帐单...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // A nonempty reply is parsed as the full bill, in the same JSON form as get-bill-list,
            // and replaces downbilllist.
            if (result != null && result.length() > 0) {
                ReadBillFromXml(result);
                // Only rebuild type 1 also prints a return ticket, locally on the main device and
                // through PrintTuiTask elsewhere.
                if (1 == _rebuildtype) {
                    if (GlobalVar._is_maindevice) {
                        printTuiFoodForKitchen(_chooseItem);
                    } else {
                        new PrintTuiTask(_chooseItem).execute("");
                    }
                }
            } else {
                Toast.makeText(ShowBillActivity.this, "重构帐单失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The server's order id is one-based, so list index 0 is sent as downid 1.
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=rebuild-one-food&phone=" +
                            GlobalVar.current_phone + "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid() + "&downid=" + (_downindex + 1) +
                            "&foodid=" + _chooseItem.getFoodItem().getId() + "&counts=" + _chooseItem.getCounts() + "&istui=" + _rebuildtype +
                            "&practice=" + GlobalVar.encodeUtf8(_chooseItem.getPratice()) + "&price=" + _chooseItem.getPrice() +
                            "&sizemodels=" + GlobalVar.encodeUtf8(_chooseItem.getSizemodels()) + "&tastes=" + GlobalVar.encodeUtf8(_chooseItem.getTastes())
            );
        }
    }

    /**
     * Only the order index is taken from the ID; the item itself goes out as its food id, count,
     * practice, price, size models and tastes.
     */
    private void rebuildBillListString(int rebuildtype, ChooseItem chooseItem, int itemid) {
        int downindex = itemid / 1000;
        RebuildOneFoodTask task = new RebuildOneFoodTask(rebuildtype, chooseItem, downindex);
        task.execute("");
    }

    /**
     * Asks the server to move this seat's bill to seat _toid. On success it returns result 8212
     * with fromid and toid to the caller and closes.
     */
    private class ExchangeSeatTask extends AsyncTask<String, Void, String> {
        private int _toid = -1;

        public ExchangeSeatTask(int toid) {
            _toid = toid;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在交换桌位...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // Success requires the exact string "success"; anything else, including null, shows
            // the failure toast.
            if (result != null && result.compareTo("success") == 0) {
                Intent intent = new Intent();
                intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                intent.putExtra("toid", _toid);
                setResult(8212, intent);
                finish();
            } else {
                Toast.makeText(ShowBillActivity.this, "换台失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String toseatcodeid = params[0];
            int fromid = GlobalVar.select_seatitem.getId();

            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=exchange-seat&phone=" + GlobalVar.current_phone
                            + "&fromid=" + fromid + "&toid=" + _toid + "&fromseatcodeid=" + GlobalVar.select_seatitem.getCodeid() + "&toseatcodeid=" + toseatcodeid +
                            "&staffname=" + GlobalVar.getUtf8StaffName());
        }
    }

    /**
     * Asks the server to merge this seat with seat _coid. On success it returns result 8225 with
     * fromid and coid to the caller and closes.
     */
    private class CollipseSeatTask extends AsyncTask<String, Void, String> {
        private int _coid = -1;

        public CollipseSeatTask(int coid) {
            _coid = coid;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在合并桌位...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            if (result != null && result.compareTo("success") == 0) {
                Intent intent = new Intent();
                intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                intent.putExtra("coid", _coid);
                setResult(8225, intent);
                finish();
            } else {
                Toast.makeText(ShowBillActivity.this, "并台失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String coseatcodeid = params[0];
            int fromid = GlobalVar.select_seatitem.getId();

            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=collipse-seat&phone=" + GlobalVar.current_phone
                            + "&fromid=" + fromid + "&coid=" + _coid + "&fromseatcodeid=" + GlobalVar.select_seatitem.getCodeid() + "&coseatcodeid=" + coseatcodeid +
                            "&staffname=" + GlobalVar.getUtf8StaffName());
        }
    }

    /**
     * Posts a return ticket for one item from a device that is not the main device. The string is
     * built once in the constructor with the same layout as printTuiFoodForKitchen.
     */
    private class PrintTuiTask extends AsyncTask<String, Void, String> {
        private String tuiString = "";

        private ChooseItem _chooseItem = null;

        public PrintTuiTask(ChooseItem chooseItem) {
            _chooseItem = chooseItem;
            // Empty text fields become a single space, so each of the seven slash-separated fields
            // stays nonempty. For example, food 12, count 2 and price 18 with only the size "L"
            // set give "12/2/ /-1/18/L/ ".
            String practice = " ";
            if (_chooseItem.getPratice().length() > 0) {
                practice = _chooseItem.getPratice();
            }
            String sizemodel = " ";
            if (_chooseItem.getSizemodels().length() > 0) {
                sizemodel = _chooseItem.getSizemodels();
            }
            String tastes = " ";
            if (_chooseItem.getTastes().length() > 0) {
                tastes = _chooseItem.getTastes();
            }
            tuiString = _chooseItem.getFoodItem().getId() + "/" + _chooseItem.getCounts() + "/" + practice + "/-1/" + _chooseItem.getPrice() + "/" + sizemodel + "/" + tastes;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ShowBillActivity.this, "正在打印退品...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // Only a null reply is reported; any non-null reply is treated as done.
            if (result == null) {
                Toast.makeText(ShowBillActivity.this, "打印请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=print-tui&phone=" + GlobalVar.current_phone +
                    "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid() + "&tuistring=" + GlobalVar.encodeUtf8(tuiString) +
                    "&staffname=" + GlobalVar.getUtf8StaffName(),
                    true
            );
        }
    }

    /**
     * Main-device version of PrintTuiTask. It builds the same seven-field string and queues it on
     * jabberserver with print type 3 and empty remarks.
     */
    private void printTuiFoodForKitchen(ChooseItem chooseItem) {
        String seatcodeid = GlobalVar.select_seatitem.getCodeid();

        String practice = " ";
        if (chooseItem.getPratice().length() > 0) {
            practice = chooseItem.getPratice();
        }
        String sizemodel = " ";
        if (chooseItem.getSizemodels().length() > 0) {
            sizemodel = chooseItem.getSizemodels();
        }
        String tastes = " ";
        if (chooseItem.getTastes().length() > 0) {
            tastes = chooseItem.getTastes();
        }

        // The fourth field is always -1 in this string; with no jabberserver the string is built
        // and then dropped.
        String billstring = chooseItem.getFoodItem().getId() + "/" +
                chooseItem.getCounts() + "/" +
                practice + "/" +
                "-1" + "/" +
                chooseItem.getPrice() + "/" +
                sizemodel + "/" +
                tastes;

        if (GlobalVar.jabberserver != null) {
            GlobalVar.jabberserver.addKitchenPrintTask(billstring, seatcodeid, 3, "", GlobalVar.staff_name, "");

            Log.d("ServeOneJabber", "一个退品厨房打印机任务投入到队列");
        }
    }

    /**
     * Fetches the bill and the seat open time in two requests made one after the other on the
     * background thread.
     */
    private class SyncBillTask extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes such writes visible
         * to the UI-thread callback.
         */
        private String seatopentime = null;

        @Override
        protected void onPostExecute(String result) {
            // A null or empty open time clears the label instead of leaving an old value.
            if (seatopentime != null && seatopentime.length() > 0) {
                tv_opentimeView.setText(seatopentime);
            } else {
                tv_opentimeView.setText("");
            }

            // An empty or null bill reply leaves the current list and view untouched, while the
            // open time is still updated.
            if (result != null && result.length() > 0) {
                ReadBillFromXml(result);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String seatcodeid = GlobalVar.select_seatitem.getCodeid();
            result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=get-bill-list&phone=" + GlobalVar.current_phone + "&seatcodeid=" + seatcodeid);

            int seatid = GlobalVar.select_seatitem.getId();
            seatopentime = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=get-seat-opentime&phone=" + GlobalVar.current_phone + "&seatid=" + seatid);

            return result;
        }
    }

    /**
     * Rebuilds the whole list view from downbilllist and recomputes the two totals; callers must
     * refill downbilllist first.
     */
    public void LoadDownbilllist() {
        main_listLayout.removeAllViews();

        float totalcounts = 0;
        float totalmoney = 0;

        LinearLayout tb = null;
        View itemView = null;

        int counts = 0;
        for (int x1 = 0; x1 < downbilllist.size(); x1++) {
            DownItem downitem = downbilllist.get(x1);
            // counts tracks items drawn for the current order. Zero means the next item must
            // create the order header, and an order with no items adds no view.
            counts = 0;
            for (int x2 = 0; x2 < downitem.billlist.size(); x2++) {
                ChooseItem ci = downitem.billlist.get(x2);

                if (counts == 0) {
                    itemView = factory.inflate(R.layout.downed_list_item, null);
                    ImageButton ibt = (ImageButton) itemView.findViewById(R.id.ib_reprint);
                    // The reprint button's tag is the order index that OnRePrintIBClickListener
                    // parses back.
                    ibt.setTag(x1);
                    ibt.setOnClickListener(new OnRePrintIBClickListener());

                    TextView id = (TextView) itemView.findViewById(R.id.tv_chooseid);
                    id.setText("第" + downitem.downid + "次下单");
                    TextView choosetime = (TextView) itemView.findViewById(R.id.tv_choosetime);
                    // Shows characters 5 through 15 of downtime, so the string must be at least 16
                    // characters long.
                    choosetime.setText(downitem.staffname + " " + downitem.downtime.substring(5, 16));

                    tb = (LinearLayout) itemView.findViewById(R.id.tb_choosetable);

                    if (!downitem.remarks.equals("")) {
                        TextView tv_remark = (TextView) itemView.findViewById(R.id.tv_remarkinfo);
                        tv_remark.setText("备注:" + downitem.remarks);
                        tv_remark.setVisibility(View.VISIBLE);
                    }
                }

                // Passes the one-based display position source x2 and the encoded ID x1 × 1000 +
                // x2 that the row click handler decodes.
                addItemToTablelayout(tb, x2, x1 * 1000 + x2, ci);

                counts += 1;

                // Example: price 18 × count 2 in state 1 adds 36 money and 2 counts; in state 2 it
                // adds only the 2 counts; in state -1 it adds nothing.
                if (1 == ci.getState()) {
                    totalmoney += ci.getCounts() * ci.getPrice();
                }
                if (-1 != ci.getState()) {//退品不计入份数
                    totalcounts += ci.getCounts();
                }
            }

            if (counts > 0) main_listLayout.addView(itemView);
        }

        tv_promitView.setTextColor(Color.GREEN);
        tv_promitView.setText("共计：" + GlobalVar.getSmartF(totalcounts) + " 份；" + GlobalVar.getSmartF(totalmoney) + " 元");
        // Stored only after the whole loop, so the close and pre-print requests see the totals of
        // the last full redraw.
        _foodmoney = totalmoney;
        _foodcounts = totalcounts;
    }

    /**
     * Inflates one item row into the order's table, colours it by state, sets its ID for click
     * decoding and appends a 1-pixel divider.
     */
    public void addItemToTablelayout(LinearLayout tb, int x, int itemid, ChooseItem ci) {
        View itemView = factory.inflate(R.layout.choosebill_grid_item, null);
        itemView.setBackground(this.getResources().getDrawable(R.drawable.tablerowselector2));

        TextView id = (TextView) itemView.findViewById(R.id.tv_showbillitem_id);
        TextView name = (TextView) itemView.findViewById(R.id.tv_showbillitem_name);
        TextView price = (TextView) itemView.findViewById(R.id.tv_showbillitem_counts);
        itemView.setClickable(true);
        // The row's ID carries the order and item index that OnTableRowClickListener divides back
        // out.
        itemView.setId(itemid);

        // State -1 rows are blue and state 2 rows magenta; every other state keeps the layout's
        // colours.
        if (-1 == ci.getState()) {//退菜
            id.setTextColor(Color.BLUE);
            name.setTextColor(Color.BLUE);
            price.setTextColor(Color.BLUE);
        } else if (2 == ci.getState()) {//赠送
            id.setTextColor(Color.MAGENTA);
            name.setTextColor(Color.MAGENTA);
            price.setTextColor(Color.MAGENTA);
        }

        itemView.setOnClickListener(new OnTableRowClickListener());

        ImageButton ibtnminus = (ImageButton) itemView.findViewById(R.id.bt_downfcounts);
        // The plus and minus buttons get the same ID but are hidden, so placed items can only be
        // edited through the row click.
        ibtnminus.setId(itemid);
        ibtnminus.setVisibility(View.GONE);
        ImageButton ibtnadd = (ImageButton) itemView.findViewById(R.id.bt_upfcounts);
        ibtnadd.setId(itemid);
        ibtnadd.setVisibility(View.GONE);

        // The shown number is the one-based position within its order.
        id.setText(String.valueOf(x + 1));

        // The name is composed as name/size/taste[practice], skipping empty parts; for example
        // "Fish" with size "L" and practice "Steamed" shows "Fish/L[Steamed]".
        String foodname = ci.getFoodItem().getName();
        if (ci.getSizemodels().length() > 0) {
            foodname += "/";
            foodname += ci.getSizemodels();
        }
        if (ci.getTastes().length() > 0) {
            foodname += "/";
            foodname += ci.getTastes();
        }
        String practice = ci.getPratice();
        if (practice.length() > 0) {
            foodname += "[";
            foodname += practice;
            foodname += "]";
        }
        name.setText(foodname);

        // Shows price times count with the food's unit, followed by a return or gift marker for
        // state -1 or 2.
        String counttext = "￥" + GlobalVar.getSmartF(ci.getPrice()) + " * " + GlobalVar.getSmartF(ci.getCounts()) + " " + ci.getFoodItem().getUnit();
        if (-1 == ci.getState()) {
            counttext += "(退)";
        } else if (2 == ci.getState()) {
            counttext += "(赠)";
        }
        price.setText(counttext);

        tb.addView(itemView);
        View gline = new View(this);
        gline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tb.addView(gline);
    }

    /**
     * Parses a JSON array of orders. A parse failure empties the list and is reported, and the
     * view is rebuilt either way.
     */
    public void ReadBillFromXml(String billxml) {
        Log.d("ShowBillActivity", billxml);

        // Cleared before parsing so the server reply replaces the list rather than adding to it.
        downbilllist.clear();

        try {
            // The top-level value must be a JSON array; anything else fails the cast and is
            // handled by the catch below.
            JSONArray jasonArray = (JSONArray) new JSONTokener(billxml).nextValue();
            for (int i = 0; i < jasonArray.length(); i++) {
                JSONObject obj = jasonArray.getJSONObject(i);

                DownItem downitem = new DownItem();
                downitem.downid = obj.getString("id");
                downitem.downtime = obj.getString("downtime");
                downitem.staffname = obj.getString("staffname");
                downitem.remarks = obj.getString("remarks");
                downitem.billstring = obj.getString("billstring");

                // Each order's billstring is decoded into ChooseItem rows by
                // GlobalVar.DecodeBillFromXml, and the raw string is kept for kitchen reprints.
                List<ChooseItem> templist = GlobalVar.DecodeBillFromXml(downitem.billstring);
                downitem.billlist.addAll(templist);

                downbilllist.add(downitem);
            }
        } catch (Exception eg) {
            Log.e("ShowBillActivity", "bill parse error", eg);
            // Cleared again so that orders parsed before the failing entry are not shown alone.
            downbilllist.clear();
            Toast.makeText(this, "帐单数据解析失败?", Toast.LENGTH_SHORT).show();
        }

        // The by-type button is shown only when at least one order was parsed.
        openftypewindow.setVisibility(downbilllist.size() > 0 ? View.VISIBLE : View.GONE);

        //加载选座条目
        LoadDownbilllist();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home and the back-to-seats item fall through to the same finish.
            case android.R.id.home:
            case R.id.gotoseat_item: {
                finish();
            }
            break;
            case R.id.gotoothergn_item: {
                // The popup is built only while the seat state is 1; otherwise the screen closes.
                // Popup item IDs 0 to 3 select change seat, merge, pre-print and close.
                if (1 == GlobalVar.select_seatitem.getState()) {
                    View menuItemView = findViewById(R.id.gotoothergn_item);
                    PopupMenu popup = new PopupMenu(this, menuItemView);
                    Menu menu = popup.getMenu();
                    menu.add(0, 0, 0, "换桌");
                    menu.add(0, 1, 0, "并桌");
                    menu.add(0, 2, 0, "预打帐单");
                    menu.add(0, 3, 0, "关闭帐单");

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemid = item.getItemId();
                            if (itemid == 0) {
                                //检测是否有换台权限
                                if (!GlobalVar._is_administrator && GlobalVar.staff_type != 0) {
                                    Toast.makeText(ShowBillActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(ShowBillActivity.this, ChangedSeatActivity.class);
                                    // Both seat pickers receive this seat's id and floor. Their
                                    // choices come back as results 8198 and 8225 in
                                    // onActivityResult.
                                    intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                                    intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
                                    startActivityForResult(intent, 4097 * 1);
                                }
                            } else if (1 == itemid) {//并台
                                //检测是否有并台权限
                                if (!GlobalVar._is_administrator && GlobalVar.staff_type != 0) {
                                    Toast.makeText(ShowBillActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(ShowBillActivity.this, CollipseSeatActivity.class);
                                    intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                                    intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
                                    startActivityForResult(intent, 4097 * 1);
                                }
                            } else if (2 == itemid) {
                                // Pre-printing has no permission check and, like kitchen printing,
                                // uses the local queue only on the main device.
                                if (GlobalVar._is_maindevice) {
                                    preprintBill();
                                } else {
                                    String foodinfo = GlobalVar.getFoodListStringForBillList(downbilllist);
                                    PrePrintBillTask task = new PrePrintBillTask();
                                    task.execute(foodinfo);
                                }
                            } else if (3 == itemid) {//关帐
                                //检测是否有关帐权限
                                if (!GlobalVar._is_administrator && GlobalVar.staff_type != 0) {
                                    Toast.makeText(ShowBillActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
                                } else {
                                    new AlertDialog.Builder(ShowBillActivity.this, R.style.customDialog)
                                            .setMessage("关闭此帐单，确定后当前的消费数据会丢失？但帐单会保存到服务器")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    //检测当前是否有帐单
                                                    if (downbilllist.size() > 0) {
                                                        closeBill(true);
                                                    } else {
                                                        closeBill(false);
                                                    }
                                                }
                                            })
                                            .setNegativeButton("取消", null)
                                            .setCancelable(true)
                                            .show();
                                }
                            }

                            return true;
                        }
                    });

                    popup.show();
                } else {
                    finish();
                }
            }
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.showbill_menu_new, menu);
        return true;
    }

    /**
     * Handles every result for request code 4097. Results 8200, 8228 and 8229 carry an edited item
     * that is rebuilt as type 0, 1 or 2, but only when isdown is true. 8208 closes the screen,
     * 8209 opens PaymentCompleteDlg, and 8198 and 8225 start a seat change or merge.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (4097 * 1 == requestCode && 8200 == resultCode) {
            boolean isdown = data.getBooleanExtra("isdown", false);
            ChooseItem chooseItem = (ChooseItem) data.getSerializableExtra("choose");
            if (isdown) {
                // itemid is the encoded order × 1000 + item value that PracticeNewDialog received
                // and sent back.
                int itemid = data.getIntExtra("itemid", 0);

                rebuildBillListString(0, chooseItem, itemid);
            }
        } else if (4097 * 1 == requestCode && 8228 == resultCode) {
            boolean isdown = data.getBooleanExtra("isdown", false);
            ChooseItem chooseItem = (ChooseItem) data.getSerializableExtra("choose");

            if (isdown) {
                int itemid = data.getIntExtra("itemid", 0);

                rebuildBillListString(1, chooseItem, itemid);
            }
        } else if (4097 * 1 == requestCode && 8229 == resultCode) {
            boolean isdown = data.getBooleanExtra("isdown", false);
            ChooseItem chooseItem = (ChooseItem) data.getSerializableExtra("choose");

            if (isdown) {
                int itemid = data.getIntExtra("itemid", 0);

                rebuildBillListString(2, chooseItem, itemid);
            }
        } else if (4097 * 1 == requestCode && 8208 == resultCode) {
            finish();
        } else if (4097 * 1 == requestCode && 8209 == resultCode) {
            // The payment result is forwarded to PaymentCompleteDlg under the same request code,
            // so its own results also come back here.
            PayStructs paystruct = (PayStructs) data.getSerializableExtra("payment");
            String paydownfoodlist = data.getStringExtra("paydownfoodlist");

            Intent intent = new Intent(this, PaymentCompleteDlg.class);
            intent.putExtra("payment", paystruct);
            intent.putExtra("foodlist", paydownfoodlist);
            startActivityForResult(intent, 4097 * 1);
        } else if (4097 * 1 == requestCode && 8198 == resultCode) {//换台码
            int toid = data.getIntExtra("toid", -1);
            // The target seat is looked up by id so that its code id can be sent along with the
            // numeric id.
            SeatItem ToSeatItem = GlobalVar.getSeatItemByid(toid);
            ExchangeSeatTask task = new ExchangeSeatTask(toid);
            task.execute(ToSeatItem.getCodeid());
        } else if (4097 * 1 == requestCode && 8225 == resultCode) {//并台码
            int coid = data.getIntExtra("coid", -1);
            SeatItem CoSeatItem = GlobalVar.getSeatItemByid(coid);
            CollipseSeatTask task = new CollipseSeatTask(coid);
            task.execute(CoSeatItem.getCodeid());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Listens for seat state changes, bill changes and network reconnection. The receiver is not
     * exported, so broadcasts from other apps are not delivered.
     */
    public void registerBoradcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalradex.broadcast.msg.statechange");
        filter.addAction("com.dalradex.broadcast.msg.changebill");
        filter.addAction("com.dalradex.broadcast.network.opened");//断网重连

        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class ServerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state change for this seat's id closes the bill; changes for other seats are
            // ignored.
            if (intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange") == 0) {
                int maybeseatid = intent.getIntExtra("maybeseatid", -1);
                if (GlobalVar.select_seatitem.getId() == maybeseatid) {
                    finish();
                }
            } else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.changebill") == 0) {
                String seatcodeid = intent.getStringExtra("seatcodeid");
                // A bill change refreshes only when its seatcodeid equals this seat's code id.
                if (GlobalVar.select_seatitem.getCodeid().compareTo(seatcodeid) == 0) {
                    //刷新帐单
                    SyncBillTask task = new SyncBillTask();
                    task.execute("");
                }
            } else if (intent.getAction().compareTo("com.dalradex.broadcast.network.opened") == 0) {
                //刷新帐单
                SyncBillTask task = new SyncBillTask();
                // After reconnection the bill is always fetched again, whatever seat the broadcast
                // concerned.
                task.execute("");
            }
        }
    }
}

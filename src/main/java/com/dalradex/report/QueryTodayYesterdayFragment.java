/*
 * Shows a one-day cash-register summary for either today or yesterday. onCreateView works out the
 * day's start and stop timestamps, sets the heading and starts QueryBillTask, which posts a bill
 * query and totals the returned bills into a DaySaleItem off the UI thread. onPostExecute turns
 * those totals into formatted strings in reportList, index-aligned with TITLES from onCreate, and
 * binds ReportsGridAdapter, whose MangerView cells show each value above its title. A successful
 * query also builds printwriteBuffer, which the print button hands to the shared jabber server on
 * the main device.
 */
package com.dalradex.report;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.DaySaleItem;
import com.dalradex.structs.PaymentItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryTodayYesterdayFragment extends Fragment {
    private GridView gridView;
    private TextView tv_todaysaleView = null;
    private TextView tv_printreports = null;
    /**
     * Grid cell labels, filled once in onCreate; their order fixes the order values must be added
     * to reportList.
     */
    private List<String> TITLES = new ArrayList<>();
    /**
     * One display string per TITLES entry; it must hold at least TITLES.size() items before an
     * adapter is bound, since getView indexes it by position.
     */
    private List<String> reportList = new ArrayList<>();
    /**
     * Chosen day: 1 means yesterday, any other value means today.
     */
    private int mId = 0;
    private String startdtString = null;
    private String stopdtString = null;
    /**
     * Printable text of the last successful report; it stays null until a query succeeds, and the
     * print button does nothing while it is null.
     */
    private StringBuffer printwriteBuffer = null;

    /**
     * Runs one bill query: doInBackground returns 1 with totals stored in daySaleItem, 0 when the
     * server answers with code "error", and -1 on any other code or any parse failure.
     */
    private class QueryBillTask extends AsyncTask<String, Void, Integer> {
        /**
         * Filled by doInBackground on the worker thread and read by onPostExecute on the UI thread
         * once the background work has returned.
         */
        private DaySaleItem daySaleItem;

        private QueryBillTask() {
            this.daySaleItem = new DaySaleItem();
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(QueryTodayYesterdayFragment.this.getActivity(), "正在查询数据...");
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // On 1 the grid is rebuilt from the totals, on 0 every cell shows 0, and on -1 only a
            // toast is shown, so the grid keeps whatever it last had.
            if (1 == integer) {
                QueryTodayYesterdayFragment.this.reportList.clear();
                DaySaleItem report = this.daySaleItem;
                // An id of -1 is shown as all zeros; doInBackground sets the id to 1 before every
                // return of 1.
                if (-1 == report.getId()) {
                    for (int i = 0; i < QueryTodayYesterdayFragment.this.TITLES.size(); i++) {
                        QueryTodayYesterdayFragment.this.reportList.add(String.valueOf(0));
                    }
                } else if (1 == report.getId()) {
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getMoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getFoodcounts()));
                    QueryTodayYesterdayFragment.this.reportList.add(String.valueOf(report.getBillcounts()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getYouhuimoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getMolingsmoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(String.valueOf(report.getTuidancounts()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getTuidanmoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getCashmoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getWx_paymoneys() + report.getZfb_paymoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getWx_paymoneys()));
                    QueryTodayYesterdayFragment.this.reportList.add(new DecimalFormat("0.00").format(report.getZfb_paymoneys()));
                    QueryTodayYesterdayFragment.this.printwriteBuffer = new StringBuffer();
                    QueryTodayYesterdayFragment.this.printwriteBuffer.append("收银汇总报表\n");
                    // The heading text is already set here because onPostExecute runs on the UI
                    // thread after onCreateView has returned.
                    QueryTodayYesterdayFragment.this.printwriteBuffer.append(QueryTodayYesterdayFragment.this.tv_todaysaleView.getText() + "\n\n");
                    for (int i2 = 0; i2 < QueryTodayYesterdayFragment.this.TITLES.size(); i2++) {
                        // Each print line is the title passed through GlobalVar.getEndSpaceString
                        // with width 16, followed by the matching reportList value.
                        QueryTodayYesterdayFragment.this.printwriteBuffer.append(GlobalVar.getEndSpaceString(QueryTodayYesterdayFragment.this.TITLES.get(i2), 16) + QueryTodayYesterdayFragment.this.reportList.get(i2) + "\n");
                    }
                }
                QueryTodayYesterdayFragment.this.gridView.setAdapter(new ReportsGridAdapter(QueryTodayYesterdayFragment.this.getActivity()));
            } else if (integer == 0) {
                QueryTodayYesterdayFragment.this.reportList.clear();
                for (int i3 = 0; i3 < QueryTodayYesterdayFragment.this.TITLES.size(); i3++) {
                    QueryTodayYesterdayFragment.this.reportList.add(String.valueOf(0));
                }
                QueryTodayYesterdayFragment.this.gridView.setAdapter(new ReportsGridAdapter(QueryTodayYesterdayFragment.this.getActivity()));
            } else if (QueryTodayYesterdayFragment.this.getActivity() != null) {
                Toast.makeText(QueryTodayYesterdayFragment.this.getActivity(), "网络访问失败?", Toast.LENGTH_SHORT).show();
            }
            // The dialog opened in onPreExecute is closed on every result code.
            ProgressDialogUtil.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // A null reply is turned into an empty string, which then fails JSON parsing and ends
            // in the catch with -1.
            String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, strings[0]);
            if (result == null) {
                result = "";
            }
            try {
                // A reply that is not a JSON object throws on the cast and is also caught as -1.
                JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
                String code = object.getString("code");
                if (code.compareTo("success") == 0) {
                    JSONArray array = object.getJSONArray("contents");
                    List<BillItem> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // A missing or null state counts as 0, a normal bill.
                        int state = 0;
                        if (!json.isNull("state")) {
                            state = json.getInt("state");
                        }
                        // bills in state -2 are left out entirely
                        if (-2 != state) {
                            PaymentItem paymentItem = new PaymentItem();
                            paymentItem.setBillid(json.getString("billid"));
                            paymentItem.setPaymoney((float) json.getDouble("paymoney"));
                            paymentItem.setPaydt(json.getString("paydt"));
                            // When paytype, kouchumoney or clearmoney is null, the setter is
                            // skipped and PaymentItem keeps its own default.
                            if (!json.isNull("paytype")) {
                                paymentItem.setPaytype(json.getInt("paytype"));
                            }
                            if (!json.isNull("kouchumoney")) {
                                paymentItem.setKouchumoney((float) json.getDouble("kouchumoney"));
                            }
                            if (!json.isNull("clearmoney")) {
                                paymentItem.setClearmoney((float) json.getDouble("clearmoney"));
                            }
                            BillItem billItem = new BillItem();
                            billItem.setFoodcounts((float) json.getDouble("foodcounts"));
                            billItem.setPaymentItem(paymentItem);
                            billItem.setState(state);
                            list.add(billItem);
                        }
                    }
                    float sale_count = 0.0f;
                    float sale_cashmoney = 0.0f;
                    float sale_youhuimoney = 0.0f;
                    int tuidan_count = 0;
                    float sale_huiyuanmoney = 0.0f;
                    float sale_zlmoney = 0.0f;
                    float sale_wxmoney = 0.0f;
                    float sale_zfbmoney = 0.0f;
                    float sale_tuidanmoney = 0.0f;
                    // Ten POS slots for pay types 1 to 10; type 3, for example, is summed into
                    // index 2.
                    float[] sale_posmoney = new float[10];
                    float sale__counts = 0.0f;
                    int bill_count = 0;
                    // Bills with state 0 or above count as sales, state -1 counts only as a
                    // refund, and other negative states count toward neither. For example, bills
                    // of 50 (state 0, cash) and 20 (state -1) give sales 50, cash 50, one bill,
                    // one refund of 20.
                    for (int i2 = 0; i2 < list.size(); i2++) {
                        PaymentItem paymentItem2 = list.get(i2).getPaymentItem();
                        if (list.get(i2).getState() >= 0) {
                            // Sales total takes every counted bill whatever its pay type, so it
                            // can exceed the sum of the per-type totals when a type outside 0, 1
                            // to 12 and 20 appears.
                            sale_count += paymentItem2.getPaymoney();
                            // pay types: 0 cash, 20 member, 11 WeChat, 12 Alipay, 1..10 POS slots
                            if (paymentItem2.getPaytype() == 0) {
                                sale_cashmoney += paymentItem2.getPaymoney();
                            } else if (20 == paymentItem2.getPaytype()) {
                                sale_huiyuanmoney += paymentItem2.getPaymoney();
                            } else if (11 == paymentItem2.getPaytype()) {
                                sale_wxmoney += paymentItem2.getPaymoney();
                            } else if (12 == paymentItem2.getPaytype()) {
                                sale_zfbmoney += paymentItem2.getPaymoney();
                            } else if (paymentItem2.getPaytype() >= 1 && paymentItem2.getPaytype() <= 10) {
                                int paytype = paymentItem2.getPaytype();
                                sale_posmoney[paytype - 1] = sale_posmoney[paytype - 1] + paymentItem2.getPaymoney();
                            }
                            // Discount, rounding-off and food counts are summed per counted bill
                            // independently of pay type.
                            sale_youhuimoney += paymentItem2.getKouchumoney();
                            sale_zlmoney += paymentItem2.getClearmoney();
                            sale__counts += list.get(i2).getFoodcounts();
                            bill_count++;
                        }
                        if (-1 == list.get(i2).getState()) {
                            tuidan_count++;
                            sale_tuidanmoney += paymentItem2.getPaymoney();
                        }
                    }
                    // Totals are accumulated as floats and only rounded to two decimals when
                    // formatted in onPostExecute.
                    DaySaleItem report = this.daySaleItem;
                    report.setId(1);
                    report.setMoneys(sale_count);
                    report.setFoodcounts(sale__counts);
                    report.setBillcounts(bill_count);
                    report.setCashmoneys(sale_cashmoney);
                    report.setYouhuimoneys(sale_youhuimoney);
                    report.setMolingsmoneys(sale_zlmoney);
                    report.setHuiyuanzfmoneys(sale_huiyuanmoney);
                    report.setTuidancounts(tuidan_count);
                    report.setTuidanmoneys(sale_tuidanmoney);
                    report.setWx_paymoneys(sale_wxmoney);
                    report.setZfb_paymoneys(sale_zfbmoney);
                    report.setPospaymoneys(sale_posmoney);
                    return 1;
                } else if (code.compareTo("error") == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Reads TITLES and reportList straight from the fragment, so a new adapter is created after
     * reportList is refilled rather than notifying this one.
     */
    private class ReportsGridAdapter extends BaseAdapter {
        private Context mContext;

        public ReportsGridAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // Cell count follows TITLES, not reportList; reportList needs at least as many
            // entries.
            return QueryTodayYesterdayFragment.this.TITLES.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MangerView mangerView;
            if (convertView == null) {
                // Views are recycled: a new MangerView is built only when there is none to reuse,
                // otherwise its texts are replaced.
                mangerView = new MangerView(this.mContext, QueryTodayYesterdayFragment.this.TITLES.get(position), QueryTodayYesterdayFragment.this.reportList.get(position));
            } else {
                mangerView = (MangerView) convertView;
                mangerView.setTitle(QueryTodayYesterdayFragment.this.TITLES.get(position));
                mangerView.setData(QueryTodayYesterdayFragment.this.reportList.get(position));
            }
            // The first cell, the sales amount, is highlighted; the else branch is needed because
            // a recycled view may still carry that highlight from position 0.
            if (position == 0) {
                mangerView.BigRed();
            } else {
                mangerView.normalStyle();
            }
            return mangerView;
        }
    }

    /**
     * Grid cell with the value in a text view on top and its title in a text view beneath.
     */
    private class MangerView extends LinearLayout {
        private TextView mDataView;
        private TextView mTitle;
        private float mDefaultTextSize;

        public MangerView(Context context, String title, String data) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(5, 5, 5, 5);
            this.mDataView = new TextView(context);
            this.mDataView.setText(data);
            this.mDataView.setGravity(Gravity.CENTER);
            this.mDataView.setTextColor(Color.WHITE);
            // The value view's starting size in pixels is kept so normalStyle can restore it after
            // BigRed enlarges it.
            this.mDefaultTextSize = this.mDataView.getTextSize();
            addView(this.mDataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.mTitle = new TextView(context);
            this.mTitle.setText(title);
            this.mTitle.setGravity(Gravity.CENTER);
            this.mTitle.setTextColor(Color.CYAN);
            addView(this.mTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        public void BigRed() {
            this.mDataView.setTextColor(Color.RED);
            // This setTextSize overload uses scaled pixels, while normalStyle restores in raw
            // pixels to match the saved getTextSize value.
            this.mDataView.setTextSize(18.0f);
        }

        private void normalStyle() {
            this.mDataView.setTextColor(Color.WHITE);
            this.mDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mDefaultTextSize);
        }

        public void setTitle(String title) {
            this.mTitle.setText(title);
        }

        public void setData(String data) {
            this.mDataView.setText(data);
        }
    }

    /**
     * Passes the day selector through the arguments bundle so it is read back in onCreate after
     * recreation; id 1 selects yesterday.
     */
    static QueryTodayYesterdayFragment newInstance(int id) {
        QueryTodayYesterdayFragment foodreport = new QueryTodayYesterdayFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        foodreport.setArguments(args);
        return foodreport;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment defaults to today.
        this.mId = getArguments() != null ? getArguments().getInt("id") : 0;
        // Eleven labels in the order onPostExecute fills reportList.
        this.TITLES.add("销售金额");
        this.TITLES.add("菜品数量");
        this.TITLES.add("帐单数量");
        this.TITLES.add("优惠金额");
        this.TITLES.add("抹零金额");
        this.TITLES.add("退单数量");
        this.TITLES.add("退单金额");
        this.TITLES.add("现金支付");
        this.TITLES.add("在线支付");
        this.TITLES.add("微信支付");
        this.TITLES.add("支付宝支付");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reports_today, null);
        this.tv_todaysaleView = (TextView) view.findViewById(R.id.tv_todaysale);
        this.gridView = (GridView) view.findViewById(R.id.gv_reportitems);
        // Landscape gets six columns; otherwise the column count comes from the layout.
        if (GlobalVar.is_landscape) {
            this.gridView.setNumColumns(6);
        }
        this.tv_printreports = (TextView) view.findViewById(R.id.tv_printfoodreports);
        this.tv_printreports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // Nothing to print until a query has succeeded.
                if (QueryTodayYesterdayFragment.this.printwriteBuffer == null) {
                    return;
                }
                // Printing goes only through the main device's jabber server; a main device whose
                // server is null returns without feedback, and other devices get a toast instead.
                if (GlobalVar._is_maindevice) {
                    if (GlobalVar.jabberserver != null) {
                        GlobalVar.jabberserver.gotoBillPrintTask(QueryTodayYesterdayFragment.this.getActivity(), QueryTodayYesterdayFragment.this.printwriteBuffer.toString());
                        Log.d("ServeOneJabber", "一个查询菜品报表打印机任务投入到队列");
                        AlertDialog alertDialog = new AlertDialog.Builder(QueryTodayYesterdayFragment.this.getActivity()).setMessage("报表打印任务已提交!").setPositiveButton(R.string.okay, null).create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                        return;
                    }
                    return;
                }
                Toast.makeText(QueryTodayYesterdayFragment.this.getActivity(), "请在主机上打印!", Toast.LENGTH_SHORT).show();
            }
        });
        // Calendar.MONTH is zero-based, hence the +1 below.
        Calendar now = Calendar.getInstance(Locale.CHINA);
        int curtm_Y = now.get(Calendar.YEAR);
        int curtm_M = now.get(Calendar.MONTH) + 1;
        int curtm_D = now.get(Calendar.DAY_OF_MONTH);
        if (1 == this.mId) {
            // Subtracting a day through Calendar carries over month and year, so day 1 of month 1
            // becomes day 31 of month 12 of the previous year.
            now.add(Calendar.DAY_OF_MONTH, -1);
            int curtm_Y2 = now.get(Calendar.YEAR);
            curtm_M = now.get(Calendar.MONTH) + 1;
            curtm_Y = curtm_Y2;
            curtm_D = now.get(Calendar.DAY_OF_MONTH);
        }
        // Parts are not zero-padded: month 3, day 5 gives "Y-3-5 0:0:0" up to "Y-3-5 23:59:59",
        // covering the whole day.
        this.startdtString = curtm_Y + "-" + curtm_M + "-" + curtm_D + " 0:0:0";
        this.stopdtString = curtm_Y + "-" + curtm_M + "-" + curtm_D + " 23:59:59";
        // The query is started before the heading is set; this is fine because the result is only
        // handled on the UI thread after this method returns.
        new QueryBillTask().execute("code=query-bills-by-dt2&phone=" + GlobalVar.current_phone + "&startdt=" + this.startdtString + "&stopdt=" + this.stopdtString);
        if (1 == this.mId) {
            this.tv_todaysaleView.setText("昨日销售\n[" + curtm_Y + "年" + curtm_M + "月" + curtm_D + "日]");
        } else {
            this.tv_todaysaleView.setText("今日销售\n[" + curtm_Y + "年" + curtm_M + "月" + curtm_D + "日]");
        }
        return view;
    }
}

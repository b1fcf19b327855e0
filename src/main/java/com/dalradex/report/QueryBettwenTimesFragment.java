/*
 * Shows sales totals for the date range passed in by newInstance and lets the main device print
 * them. onCreateView posts one query to the server through QueryBillTask. That task turns the
 * returned bills into a summary DaySaleItem plus one DaySaleItem per day. On success it fills the
 * numbers grid, adds the day rows to the table and builds the text that the print button sends.
 * TITLES and reportList are read by the grid adapter by index, so they must always hold the same
 * number of entries.
 */
package com.dalradex.report;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the range and title from its arguments, queries once each time its view is created, and
 * keeps the last result in reportList and printwriteBuffer.
 */
public class QueryBettwenTimesFragment extends Fragment {
    private TextView tv_todaysaleView = null;
    private TextView tv_printreports = null;
    private GridView gridView;
    /**
     * Grid labels filled in onCreate. Their order fixes the order in which onPostExecute must
     * append values to reportList.
     */
    private List<String> TITLES = new ArrayList<String>();
    /**
     * One formatted value per TITLES entry. It is cleared and refilled by onPostExecute before
     * each setAdapter, so the adapter never reads a stale or short list.
     */
    private List<String> reportList = new ArrayList<String>();
    private TableLayout dayTableLayout = null;

    private String startdtString = null;   // 查询开始日期
    private String stopdtString = null;    // 查询截至日期
    private String titleString = null;     // 标题


    /**
     * Stays null until a successful query returns, so the print button does nothing before then.
     */
    private StringBuffer printwriteBuffer = null;

    /**
     * Stores the range bounds and title under the keys that onCreate reads back, so they survive
     * the fragment being recreated.
     */
    static QueryBettwenTimesFragment newInstance(String startdt, String stopdt, String title) {
        QueryBettwenTimesFragment f = new QueryBettwenTimesFragment();
        Bundle args = new Bundle();
        args.putString("startdt", startdt);
        args.putString("stopdt" , stopdt);
        args.putString("title"  , title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value falls back to null when no arguments were set; a null bound is then sent to
        // the server as the text "null".
        startdtString = getArguments() != null ? getArguments().getString("startdt") : null;
        stopdtString  = getArguments() != null ? getArguments().getString("stopdt")  : null;
        titleString   = getArguments() != null ? getArguments().getString("title")   : null;

        // Eleven labels are added. The ninth, the online-payment total, is computed in
        // onPostExecute as the sum of the tenth and eleventh, not read from its own field.
        TITLES.add("销售金额");
        TITLES.add("菜品数量");
        TITLES.add("帐单数量");

        TITLES.add("优惠金额");
        TITLES.add("抹零金额");

        TITLES.add("退单数量");
        TITLES.add("退单金额");

        TITLES.add("现金支付");
        TITLES.add("在线支付");

        TITLES.add("微信支付");
        TITLES.add("支付宝支付");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // Inflated with a null parent, so the root's layout params from the XML are not applied
          // against the container.
          View view = inflater.inflate(R.layout.reports_times, null);

        tv_todaysaleView = (TextView) view.findViewById(R.id.tv_todaysale);  // 区间时间
        gridView = (GridView) view.findViewById(R.id.gv_reportitems);

        // In landscape the eleven cells fit in two rows of six; otherwise the column count comes
        // from the layout.
        if(GlobalVar.is_landscape == true) gridView.setNumColumns(6);

        dayTableLayout = (TableLayout) view.findViewById(R.id.tb_daybilllisttable);

        tv_printreports = (TextView) view.findViewById(R.id.tv_printfoodreports);

        tv_printreports.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Printing needs a finished report and the main device with a live
                // GlobalVar.jabberserver. On the main device with no server, the click does
                // nothing and shows no message.
                if(printwriteBuffer != null ){
                    if(GlobalVar._is_maindevice){
                        if(GlobalVar.jabberserver != null){
                            GlobalVar.jabberserver.gotoBillPrintTask(getActivity(), printwriteBuffer.toString());
                            Log.d("ServeOneJabber", "一个查询菜品报表打印机任务投入到队列");

                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("报表打印任务已提交!")
                                    .setPositiveButton(R.string.okay, null)
                                    .create();

                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        }
                    }else{
                        Toast.makeText(getActivity(), "请在主机上打印!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        //--- 开启查询任务
        String tgt = "code=query-bills-by-dt2&phone=" + GlobalVar.current_phone +
                "&startdt=" + startdtString + "&stopdt=" + stopdtString;

        // A new task is started on every onCreateView, so recreating the view queries the server
        // again. The result is bound to the views of this latest inflation.
        QueryBillTask queryBillTask = new QueryBillTask();
        queryBillTask.execute(tgt);

        // This text is also copied into the print header, so the header repeats the title and
        // range shown on screen.
        tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 "+ stopdtString+"]");

        return view;
    }

    /**
     * Adds one table row for a day: the date, the amount and item count with two decimals, and the
     * bill count as a whole number.
     */
    public void addItemToTablelayout(DaySaleItem item) {
        View itemView = LayoutInflater.from(dayTableLayout.getContext()).inflate(R.layout.reports_day_item, null);
        TextView tv_day    = (TextView) itemView.findViewById(R.id.tv_querydaybill_day);
        TextView tv_money  = (TextView) itemView.findViewById(R.id.tv_querydaybill_money);
        TextView tv_foodcounts = (TextView) itemView.findViewById(R.id.tv_querydaybill_foodcounts);
        TextView tv_billcounts = (TextView) itemView.findViewById(R.id.tv_querydaybill_billcounts);

        // Characters 2 to 10 of the day key. This drops the first two characters of the
        // 11-character key made in doInBackground.
        tv_day.setText(item.getPaydt().substring(2, 11));
        tv_money.setText(new DecimalFormat("0.00").format(item.getMoneys()));
        tv_foodcounts.setText(new DecimalFormat("0.00").format(item.getFoodcounts()));
        tv_billcounts.setText(String.valueOf(item.getBillcounts()));

        dayTableLayout.addView(itemView);
    }

    //--------查询分日期的账单----------------------------------------------------------------------
    private class QueryBillTask extends AsyncTask<String, Void, Integer>
    {
        /**
         * Filled on the background thread and read in onPostExecute after doInBackground returns.
         * It holds nothing unless the server answers success.
         */
        List<DaySaleItem> daySaleItems = new ArrayList<DaySaleItem>();  // 第0项为汇总，其后为每日销售数据

        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity(), "正在查询数据...");
        }

        /**
         * Code 1 is a parsed success, code 0 means the server answered error (shown as all zeros),
         * and any other code shows only a network toast. The progress dialog is dismissed after
         * every branch.
         */
        @Override protected void onPostExecute(Integer code) {
            if(1 == code){  // 成功
                reportList.clear();
                // After a successful parse the list always holds at least the summary, so this
                // branch only matters if that invariant changes.
                if(daySaleItems.size() <= 0){
                    for(int i = 0; i < TITLES.size(); i++)
                        reportList.add(String.valueOf(0));
                }else{
                    DaySaleItem item = daySaleItems.get(0);
                    reportList.add(new DecimalFormat("0.00").format(item.getMoneys()));
                    reportList.add(new DecimalFormat("0.00").format(item.getFoodcounts()));
                    reportList.add(String.valueOf(item.getBillcounts()));

                    reportList.add(new DecimalFormat("0.00").format(item.getYouhuimoneys()));
                    reportList.add(new DecimalFormat("0.00").format(item.getMolingsmoneys()));

                    reportList.add(String.valueOf(item.getTuidancounts()));
                    reportList.add(new DecimalFormat("0.00").format(item.getTuidanmoneys()));

                    reportList.add(new DecimalFormat("0.00").format(item.getCashmoneys()));

                    // For example, 20.00 under type 11 and 5.50 under type 12 give 25.50 in the
                    // ninth cell.
                    reportList.add(new DecimalFormat("0.00").format(item.getWx_paymoneys()+item.getZfb_paymoneys()));

                    reportList.add(new DecimalFormat("0.00").format(item.getWx_paymoneys()));
                    reportList.add(new DecimalFormat("0.00").format(item.getZfb_paymoneys()));

                    // Index 0 is the summary, so day rows start at 1. Rows are appended without
                    // clearing the table first.
                    for(int i = 1; i < daySaleItems.size(); i++)
                        addItemToTablelayout(daySaleItems.get(i));

                    //---整合要打印的数据
                    printwriteBuffer = new StringBuffer();
                    // The report has a header, then one label-and-value line per TITLES entry, a
                    // blank line, and then a per-day table. Labels are padded through
                    // GlobalVar.getEndSpaceString.
                    printwriteBuffer.append("收银汇总报表"+ "\n");
                    printwriteBuffer.append(tv_todaysaleView.getText().toString()+"\n\n");

                    // This relies on reportList having just been filled in TITLES order; a
                    // mismatch would pair labels with the wrong values.
                    for(int i = 0; i < TITLES.size(); i++)
                        printwriteBuffer.append(GlobalVar.getEndSpaceString(TITLES.get(i), 16) + reportList.get(i) + "\n");

                    printwriteBuffer.append("\n");

                    printwriteBuffer.append(GlobalVar.getEndSpaceString("日期",10));
                    printwriteBuffer.append(GlobalVar.getEndSpaceString("销售金额",8));

                    printwriteBuffer.append(GlobalVar.getEndSpaceString("菜品数量",8));
                    printwriteBuffer.append("帐单数量\n");

                    printwriteBuffer.append("--------------------------------"+"\n");

                    // Uses the same formatting as addItemToTablelayout, so the printed rows match
                    // the table on screen.
                    for(int i = 1; i < daySaleItems.size(); i++){
                        DaySaleItem dayItem = daySaleItems.get(i);

                        String dayDtString = dayItem.getPaydt().substring(2, 11);
                        String dayDtMoneys = new DecimalFormat("0.00").format(dayItem.getMoneys());
                        String dayDtFoodcounts = new DecimalFormat("0.00").format(dayItem.getFoodcounts());
                        String dayDtBillcounts = String.valueOf(dayItem.getBillcounts());

                        printwriteBuffer.append(GlobalVar.getEndSpaceString(dayDtString,10));

                        printwriteBuffer.append(GlobalVar.getEndSpaceString(dayDtMoneys,8));
                        printwriteBuffer.append(GlobalVar.getEndSpaceString(dayDtFoodcounts,8));
                        printwriteBuffer.append(dayDtBillcounts+"\n");
                    }
                }

                // A fresh adapter is set after reportList is complete, because getView reads
                // reportList.get(position) for every position in TITLES.
                gridView.setAdapter(new ReportsGridAdapter(getActivity()));
            }else if(0 == code){  // 没有数据
                // With no data the grid shows zeros. The table and printwriteBuffer are left as
                // they were.
                reportList.clear();
                for(int i = 0; i < TITLES.size(); i++)
                    reportList.add(String.valueOf(0));

                gridView.setAdapter(new ReportsGridAdapter(getActivity()));
            }else if(getActivity() != null){
                // The activity is checked only here; the other branches call getActivity() without
                // that check.
                Toast.makeText(getActivity(), "网络访问失败?", Toast.LENGTH_SHORT).show();
            }

            ProgressDialogUtil.dismiss();
        }

        @Override protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Posts the query, parses the JSON, drops bills with state -2, and builds the summary item
         * followed by the per-day items. The code returned tells onPostExecute which branch to
         * take.
         */
        @Override protected Integer doInBackground(String... params) {
            String tgt = params[0];

            String src = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, tgt);

            // An empty body makes JSONTokener throw. The catch below swallows the error and leaves
            // code at -1.
            if(src == null) src = "";

            // Stays -1 unless parsing reaches the end of the success branch or the reply code is
            // "error". Any exception part way through also leaves -1.
            int code = -1;

            try {
                // The cast throws if the reply is valid JSON but not an object; that is handled
                // the same as a network failure.
                JSONObject jasonObject = (JSONObject) new JSONTokener(src).nextValue();

                String state_string = jasonObject.getString("code");
                if(state_string.compareTo("success") == 0)
                {
                    //-- 成功返回数据

                    JSONArray contents = jasonObject.getJSONArray("contents");

                    List<BillItem> billItems = new ArrayList<BillItem>();

                    //--对Json进行分解开始
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject jAgent = contents.getJSONObject(i);

                        /* 帐单状态：-1为退单，0及以上为正常帐单，-2为不计入统计的清台帐单 */
                        int map = 0;
                        // A missing or null state is treated as 0, a normal bill. The same null
                        // checks below leave the paytype and the two extra amounts at whatever
                        // PaymentItem sets by default.
                        if (!jAgent.isNull("state")) {
                            map = jAgent.getInt("state");
                        }

                        // Bills with state -2 are dropped here. They count neither as sales nor as
                        // refunds.
                        if (-2 != map) {    // 不是清台帐单
                            PaymentItem item = new PaymentItem();    // 支付信息
                            item.setBillid(jAgent.getString("billid"));
                            item.setPaymoney((float) jAgent.getDouble("paymoney"));
                            item.setPaydt(jAgent.getString("paydt"));

                            if (!jAgent.isNull("paytype"))
                                item.setPaytype(jAgent.getInt("paytype"));

                            if (!jAgent.isNull("kouchumoney"))
                                item.setKouchumoney((float) jAgent.getDouble("kouchumoney"));

                            if (!jAgent.isNull("clearmoney"))
                                item.setClearmoney((float) jAgent.getDouble("clearmoney"));

                            BillItem billItem = new BillItem();
                            billItem.setFoodcounts((float) jAgent.getDouble("foodcounts"));

                            billItem.setPaymentItem(item);

                            //----保存帐单状态---------------------
                            billItem.setState(map);

                            billItems.add(billItem);
                        }
                    }

                    // 把所有的金额数量进行归集
                    float[] pospaymoneys = new float[10];

                    // Only bills with state 0 or above add to these sums. Bills with state -1 feed
                    // only the two refund totals. Example: cash (type 0) 30, type 11 at 20, and a
                    // state -1 bill of 15 give moneys 50, cashmoneys 30, billcounts 2,
                    // tuidancounts 1 and tuidanmoneys 15.
                    float moneys = 0;
                    float foodcounts = 0;
                    float cashmoneys = 0;
                    float youhuimoneys = 0;
                    float molingsmoneys = 0;
                    float huiyuanzfmoneys = 0;
                    float tuidanmoneys = 0;

                    float wx_paymoneys = 0;
                    float zfb_paymoneys = 0;

                    int   billcounts   = 0;
                    int   tuidancounts = 0;

                    for(int i = 0; i < billItems.size(); i++)
                    {
                        PaymentItem payitem = billItems.get(i).getPaymentItem();

                        // Negative states other than -1 and -2 pass the filter but are counted by
                        // neither branch.
                        if(billItems.get(i).getState() >= 0)
                        {
                            moneys     += payitem.getPaymoney();

                            // 支付类型：0现金，20会员，11微信，12支付宝，1~10银联POS
                            if(payitem.getPaytype() == 0){
                                cashmoneys += payitem.getPaymoney();
                            }else if(20 == payitem.getPaytype()){
                                huiyuanzfmoneys += payitem.getPaymoney();
                            }else if(11 == payitem.getPaytype()){
                                wx_paymoneys += payitem.getPaymoney();
                            }else if(12 == payitem.getPaytype()){
                                zfb_paymoneys += payitem.getPaymoney();
                            }else if(payitem.getPaytype() >= 1 && payitem.getPaytype() <= 10){
                                // Types 1 to 10 go to index type-1, so type 3 lands in slot 2; the
                                // array of ten covers exactly this range. Types outside all listed
                                // values still count in moneys but in no payment bucket.
                                pospaymoneys[payitem.getPaytype()-1] += payitem.getPaymoney();
                            }

                            youhuimoneys += payitem.getKouchumoney();
                            molingsmoneys += payitem.getClearmoney();

                            foodcounts += billItems.get(i).getFoodcounts();
                            billcounts++;
                        }

                        // A refunded bill's amount is kept out of moneys and recorded only here.
                        if(-1 == billItems.get(i).getState()){
                            tuidancounts++;
                            tuidanmoneys += payitem.getPaymoney();
                        }
                    }

                    // 增加汇总数据入账单日期表
                    DaySaleItem daysaleitem = new DaySaleItem();
                    daysaleitem.setMoneys(moneys);
                    daysaleitem.setFoodcounts(foodcounts);
                    daysaleitem.setBillcounts(billcounts);

                    daysaleitem.setCashmoneys(cashmoneys);
                    daysaleitem.setYouhuimoneys(youhuimoneys);
                    daysaleitem.setMolingsmoneys(molingsmoneys);
                    daysaleitem.setHuiyuanzfmoneys(huiyuanzfmoneys);

                    daysaleitem.setTuidancounts(tuidancounts);
                    daysaleitem.setTuidanmoneys(tuidanmoneys);

                    daysaleitem.setWx_paymoneys(wx_paymoneys);
                    daysaleitem.setZfb_paymoneys(zfb_paymoneys);

                    daysaleitem.setPospaymoneys(pospaymoneys);

                    // Added first so that index 0 is always the summary, as onPostExecute expects.
                    daySaleItems.add(daysaleitem);

                    //----- 将账单按天进行归集---------------------------------------------------------------
                    DaySaleItem saleItem = null;

                    // The empty start value never equals a real 11-character key, so the first
                    // counted bill always opens a day. Grouping compares each bill only with the
                    // previous key: bills must arrive ordered by paydt, or a date that comes back
                    // after another gets a second row.
                    String dtString = "";   // 分析开始日期
                    for (int i = 0; i < billItems.size(); i++) {
                        BillItem billitem = billItems.get(i);

                        if (billitem.getState() >= 0) {
                            String tmpString = billitem.getPaymentItem().getPaydt().substring(0, 11);
                            // The key is the first 11 characters of paydt. A shorter paydt would
                            // make substring throw, which ends the parse with code -1.
                            if (tmpString.compareTo(dtString) != 0) { // 新的一天
                                saleItem = new DaySaleItem();

                                saleItem.setPaydt(tmpString);
                                daySaleItems.add(saleItem);

                                dtString = tmpString; // 保存新日期
                            }

                            // Per-day items accumulate only amount, item count, bill count and the
                            // two extra amounts; payment-type and refund fields stay at their
                            // defaults.
                            saleItem.setMoneys(saleItem.getMoneys() + billitem.getPaymentItem().getPaymoney());
                            float foodcountsinfo = billitem.getFoodcounts();
                            saleItem.setFoodcounts(saleItem.getFoodcounts() + foodcountsinfo);
                            saleItem.setBillcounts(saleItem.getBillcounts() + 1);

                            float youhuimoneysinfo = billitem.getPaymentItem().getKouchumoney();
                            saleItem.setYouhuimoneys(saleItem.getYouhuimoneys() + youhuimoneysinfo);
                            float molingsmoneysinfo = billitem.getPaymentItem().getClearmoney();
                            saleItem.setMolingsmoneys(saleItem.getMolingsmoneys() + molingsmoneysinfo);
                        }
                    }

                    // Set only after both passes finish, so a partial parse never reports success.
                    code = 1;
                    try {
                        Log.d("daylistcounts", "day counts: " + daySaleItems.size());
                    } catch (Exception te) {
                    }
                }
                else { code = state_string.compareTo("error") == 0 ? 0 : -1; }
            } catch (Exception e) { }

            // 1 for success, 0 for a server error, -1 for anything else.
            return code;
        }
    }
    //------------------------------------------------------------------------------------------------------------------------

    private class ReportsGridAdapter extends BaseAdapter
    {
        private Context mContext;

        public ReportsGridAdapter(Context c) {
            mContext = c;
        }

        /**
         * The cell count follows TITLES, so reportList must have at least that many entries before
         * this adapter is attached.
         */
        public int getCount() {
            return TITLES.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MangerView rl;

            if (convertView == null){
                // A recycled view is relabelled in place. BigRed is applied only at position 0 and
                // is never undone on a recycled view.
                rl = new MangerView(mContext, TITLES.get(position), reportList.get(position));

            }else{
                rl = (MangerView) convertView;

                rl.setTitle(TITLES.get(position));
                rl.setData(reportList.get(position));
            }

            if(position == 0) rl.BigRed();    // 第一项突出显示

            return rl;
        }
    }
    //----------------------------------------------------------------------------------------------------------

    private class MangerView extends LinearLayout {
        private TextView mTitle;
        private TextView mDataView;

        /**
         * Stacks the value above its label, both centred, with the value in white and the label in
         * cyan. The value text comes from the nwa parameter.
         */
        public MangerView(Context context, String title, String nwa) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);
            setPadding(5, 5, 5, 5);

            mDataView = new TextView(context);
            mDataView.setText(nwa);
            mDataView.setGravity(Gravity.CENTER);
            mDataView.setTextColor(Color.WHITE);

            this.addView(mDataView, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setTextColor(Color.CYAN);

            this.addView(mTitle, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Used for the first grid cell to make its value stand out with red, larger text.
         */
        public void BigRed(){
            mDataView.setTextColor(Color.RED);
            mDataView.setTextSize(18f);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        public void setData(String data) {
            mDataView.setText(data);
        }
    }
    //----------------------------------------------------------------------------------------------------------
}

/*
 * Shows the count and money for each set meal sold over a date range and builds a plain-text copy
 * of the report for printing. newInstance and onCreate pass the start, stop and title through
 * fragment arguments. onCreateView reuses the dish report layout with a renamed first column,
 * wires the print button and starts QueryBillTask with its own query code. The task keeps only
 * set-meal lines (foodtype 1) from the paid bills, merges them by name, and on the UI thread lists
 * them unsorted with count and money totals. If parsing fails, everything read is dropped.
 */
package com.dalradex.report;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.PrintItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 某个时段内的套餐销售统计报表
 *
 */

public class QueryTaochansBettwenTimesFragment extends Fragment {
    private TextView tv_todaysaleView = null;

    private LinearLayout main_listLayout = null;

    private LayoutInflater factory = null;

    /**
     * Separate totals for the count and the money, both filled in onPostExecute.
     */
    private TextView tv_hejicounts = null, tv_hejimoney = null;

    private TextView tv_printfoodreports = null;

    private String startdtString = null;

    private String stopdtString = null;

    private String titleString = null;

    /**
     * Built only when at least one set was found; the print button ignores clicks while it is
     * null.
     */
    private StringBuffer printwriteBuffer = null;

    static QueryTaochansBettwenTimesFragment newInstance(String startdt, String stopdt, String title) {
        QueryTaochansBettwenTimesFragment f = new QueryTaochansBettwenTimesFragment();

        Bundle args = new Bundle();
        args.putString("startdt", startdt);
        args.putString("stopdt", stopdt);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startdtString = getArguments() != null ? getArguments().getString("startdt") : null;
        stopdtString = getArguments() != null ? getArguments().getString("stopdt") : null;
        titleString = getArguments() != null ? getArguments().getString("title") : null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reports_foods_times, null);
        tv_todaysaleView = (TextView) v.findViewById(R.id.tv_todaysale);

        factory = LayoutInflater.from(getActivity());

        // The layout is shared with the dish report, so only the header label is changed to the
        // set meal name.
        TextView foompytitleTextView = (TextView) v.findViewById(R.id.tv_foonametitle);
        foompytitleTextView.setText("套餐名称");

        main_listLayout = (LinearLayout) v.findViewById(R.id.choose_list_layout);
        tv_hejicounts = (TextView) v.findViewById(R.id.tv_hejicounts);
        tv_hejimoney = (TextView) v.findViewById(R.id.tv_hejiprice);
        tv_printfoodreports = (TextView) v.findViewById(R.id.tv_printfoodreports);
        tv_printfoodreports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始打印
                if (null != printwriteBuffer) {
                    if (GlobalVar._is_maindevice) {  //如果本地就是当前单机主机，则直接打印
                        if(null != GlobalVar.jabberserver) {
                            GlobalVar.jabberserver.gotoBillPrintTask(getActivity(), printwriteBuffer.toString());
                            Log.d("ServeOneJabber", "一个查询菜品报表打印机任务投入到队列");

                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("报表打印任务已提交!")
                                    .setPositiveButton(R.string.okay, null)
                                    .create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    } else {  //当前不是主机，提示到主机上打印
                        Toast.makeText(getActivity(), "请在主机上打印!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Same parameters as the dish report but a different code value, which selects this query
        // on the server.
        new QueryBillTask().execute(new String[]{"code=query-foods-by-dt2&phone=" + GlobalVar.current_phone + "&startdt=" + startdtString + "&stopdt=" + stopdtString});


        tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 " + stopdtString + "]");
        return v;
    }

    /**
     * Each row shows the count and the accumulated money with two decimals, so 2 and 60 appear as
     * 2.00 and 60.00.
     */
    public void addItemToTablelayout(String name, float counts, float price) {
        View view = factory.inflate(R.layout.reports_food_item, null);
        TextView tv_foodname = (TextView) view.findViewById(R.id.tv_queryfood_foodname);
        TextView tv_foodcounts = (TextView) view.findViewById(R.id.tv_queryfood_foodcounts);
        TextView tv_foodprice = (TextView) view.findViewById(R.id.tv_queryfood_foodprice);

        tv_foodname.setText(name);
        DecimalFormat df = new DecimalFormat("0.00");//设置保留位数
        tv_foodcounts.setText(df.format(counts));
        tv_foodprice.setText(df.format(price));

        main_listLayout.addView(view);
    }

    private class QueryBillTask extends AsyncTask<String, Void, Void> {
        /**
         * Holds one entry per set name; its price field holds the summed money, not a unit price.
         */
        private Set<PrintItem> hashfoodItems = new HashSet<PrintItem>();

        private boolean queryFailed = false;

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity(), "正在查询数据...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // The failure case lands here too, because the catch empties the list. Both totals
            // show 0, and the toast further down tells the user the query failed.
            if ((hashfoodItems.size() <= 0)) {
                tv_hejicounts.setText("0");
                tv_hejimoney.setText("0");
            } else {
                printwriteBuffer = new StringBuffer();
                printwriteBuffer.append("套餐销售统计报表" + "\n");
                printwriteBuffer.append("日期:" + startdtString + "至" + stopdtString + "\n\n");
                // Column widths are 16 for the name and 8 for the count, and the data lines below
                // use the same widths.
                printwriteBuffer.append(GlobalVar.getEndSpaceString("套餐名称", 16) + GlobalVar.getEndSpaceString("销售数量", 8) + "销售金额" + "\n");
                printwriteBuffer.append("--------------------------------" + "\n");


                float totalcounts = 0.0f;
                float totalmoney = 0.0f;
                // Rows follow the HashSet's iteration order, which is neither by count nor by
                // name.
                for (PrintItem printitem : hashfoodItems) {
                    String name = printitem.getName();
                    float counts = printitem.getCounts();
                    float price = printitem.getPrice();

                    addItemToTablelayout(name, counts, price);
                    DecimalFormat df = new DecimalFormat("0.00");//设置保留位数
                    String s1 = df.format(counts);
                    printwriteBuffer.append(GlobalVar.getEndSpaceString(name, 16) + GlobalVar.getEndSpaceString(s1, 8) + new DecimalFormat("0.00").format(price) + "\n");

                    // For sets with 2 and 60.00 and 1 and 25.00, the totals become 3.00 and 85.00.
                    totalcounts += counts;
                    totalmoney += price;
                }

                tv_hejicounts.setText(new DecimalFormat("0.00").format(totalcounts));
                tv_hejimoney.setText(new DecimalFormat("0.00").format(totalmoney));

                // The total line is aligned with tabs, not with the padded widths used for the
                // data lines.
                printwriteBuffer.append("合计： " + "\t\t" + new DecimalFormat("0.00").format(totalcounts) + "\t" + new DecimalFormat("0.00").format(totalmoney) + "\n");

            }

            // Clearing the set leaves no merged entries in the task; the rows and the buffer
            // already hold the results.
            hashfoodItems.clear();
            ProgressDialogUtil.dismiss();

            if (queryFailed && null != getActivity()) {
                Toast.makeText(getActivity(), "查询数据失败!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... params) {
            // A null response becomes "", which fails to parse below and is reported as a failed query.
            String response = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, params[0]);

            if (null == response) {
                response = "";
            }

            // Only foodlist is collected here; set meals appear there as items with foodtype 1.
            List<String> foodlistdatas = new ArrayList<String>();

            try {
                JSONObject responseJSON = (JSONObject) new JSONTokener(response).nextValue();
                String codeString = responseJSON.getString("code");
                if (codeString.compareTo("success") == 0) {
                    JSONArray jsonarray = responseJSON.getJSONArray("contents");

                    for (int i = 0; i < jsonarray.length(); i++) {                      //只获取已支付订单
                        JSONObject obj = jsonarray.getJSONObject(i);

                        int bill_state = 0;
                        if (!obj.isNull("state")) {
                            bill_state = obj.getInt("state");
                        }

                        if (bill_state >= 0) {   //已支付

                            String foodlistString = obj.getString("foodlist");
                            foodlistdatas.add(foodlistString);

                        }
                    }
                    Log.d("daylistcounts", "food list counts: " + foodlistdatas.size());

                } else {
                    if (codeString.compareTo("error") == 0) {
                        String errorp = responseJSON.getString("error-string");

                        if (errorp.compareTo("no datas") == 0) {
                            //没有查询到数据，不做处理
                        }
                    }

                }
            } catch (Exception e) {
                //解析失败时不显示部分数据，并提示查询失败
                Log.e("QueryTaochans", "query failed", e);
                queryFailed = true;
                // Bills read before the exception are discarded, so a failed parse shows no
                // partial totals.
                foodlistdatas.clear();
            }


            if (foodlistdatas.size() > 0) {
                jiexiTaoChanListDatas(foodlistdatas);
            }

            return null;
        }

        /**
         * Keeps set-meal items (foodtype 1) whose state is not -1. Money is count times price, so
         * 2 at 30.0 adds 60.0, and state 2 items count toward the total with zero money.
         */
        private void jiexiTaoChanListDatas(List<String> foodlistdatas) {
            for (int i = 0; i < foodlistdatas.size(); i++) {   //每一次循环为提交的一次单
                String foodlistdata = foodlistdatas.get(i);
                List<PrintItem> printItems = GlobalVar.DecodeFoodListFromPaymentBill(foodlistdata);

                for (int j = 0; j < printItems.size(); j++) {  //每一次循环为一个菜品
                    PrintItem printitem = printItems.get(j);
                    if (printitem.getFoodtype() == 1 && -1 != printitem.getState()) { //只记录套餐菜品

                        float curtotalmoney = printitem.getCounts() * printitem.getPrice();  //单个菜品总金额
                        if (2 == printitem.getState()) //状态为2的菜品金额计为0
                            curtotalmoney = 0.0f;

                        diejiaOneFoodToOnlyList(printitem.getName(), printitem.getCounts(), curtotalmoney);
                    }
                }
            }
        }


        /**
         * Merges by exact, case-sensitive name, adding the count and money to an existing entry or
         * creating a new one; for example, 1 and 30.0, then 2 and 60.0, gives 3 and 90.0.
         */
        private void diejiaOneFoodToOnlyList(String name, float count, float price) {
            PrintItem checkPrintItem = null;
            for (PrintItem printitem : hashfoodItems) {
                if (0 == name.compareTo(printitem.getName())) {
                    checkPrintItem = printitem;
                    break;
                }
            }

            if (null != checkPrintItem) {  //已存在该菜品了
                checkPrintItem.setCounts(checkPrintItem.getCounts() + count);
                checkPrintItem.setPrice(checkPrintItem.getPrice() + price);
            } else {
                checkPrintItem = new PrintItem();
                checkPrintItem.setName(name);
                checkPrintItem.setCounts(count);
                checkPrintItem.setPrice(price);
                hashfoodItems.add(checkPrintItem);
            }
        }

    }
}

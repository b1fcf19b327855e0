/*
 * Shows how many of each dish sold over a date range, ordered from most to least sold, and builds
 * a plain-text copy of the report for printing. newInstance stores the start, stop and title as
 * arguments, and onCreate reads them back. onCreateView wires the print button and starts
 * QueryBillTask. The task fetches the bills off the UI thread and merges their dish lines and the
 * dishes inside set meals into one entry per name. Back on the UI thread it sorts those entries,
 * appends unsold catalog dishes at zero, fills the rows and the total, and fills printwriteBuffer.
 * The print button does nothing until that buffer exists.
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
import com.dalradex.structs.FoodItem;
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
 * 某个时段内的菜品销售排序报表
 *
 */

public class QueryFoodsSortCountsBettwenTimesFragment extends Fragment {
    private TextView tv_todaysaleView = null;

    private LinearLayout main_listLayout = null;

    private LayoutInflater factory = null;

    private TextView tv_hejicounts = null;

    private TextView tv_printfoodreports = null;

    private String startdtString = null;

    private String stopdtString = null;

    private String titleString = null;

    /**
     * Stays null until a query returns at least one dish; the print button checks for that null,
     * so printing before results arrive is ignored.
     */
    private StringBuffer printwriteBuffer = null;

    /**
     * Passing the values as fragment arguments, not constructor parameters, lets Android restore
     * them when it recreates the fragment.
     */
    static QueryFoodsSortCountsBettwenTimesFragment newInstance(String startdt, String stopdt, String title) {
        QueryFoodsSortCountsBettwenTimesFragment f = new QueryFoodsSortCountsBettwenTimesFragment();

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

        // Without arguments all three fields stay null, and the string concatenations below then
        // show them as the text null.
        startdtString = getArguments() != null ? getArguments().getString("startdt") : null;
        stopdtString = getArguments() != null ? getArguments().getString("stopdt") : null;
        titleString = getArguments() != null ? getArguments().getString("title") : null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reports_foods_sortcounts_times, null);
        tv_todaysaleView = (TextView) v.findViewById(R.id.tv_todaysale);

        // Used by addItemToTablelayout to inflate each row; it is set here before the task is
        // started, so it is ready when onPostExecute adds rows.
        factory = LayoutInflater.from(getActivity());

        main_listLayout = (LinearLayout) v.findViewById(R.id.choose_list_layout);
        tv_hejicounts = (TextView) v.findViewById(R.id.tv_hejicounts);
        tv_printfoodreports = (TextView) v.findViewById(R.id.tv_printfoodreports);
        tv_printfoodreports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始打印
                if (null != printwriteBuffer) {
                    // Text is handed to gotoBillPrintTask only on the main device with
                    // jabberserver present; if jabberserver is null, nothing happens and no
                    // message is shown.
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


        // The code value selects the server query; phone, startdt and stopdt are appended as
        // given. execute returns at once, so the title line below is set before any results
        // arrive.
        new QueryBillTask().execute(new String[]{"code=query-foods-by-dt3&phone=" + GlobalVar.current_phone + "&startdt=" + startdtString + "&stopdt=" + stopdtString});


        tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 " + stopdtString + "]");
        return v;
    }

    /**
     * Inflates one row and appends it to the list; the count is shown with two decimals, so 3
     * becomes 3.00 and 2.5 becomes 2.50.
     */
    public void addItemToTablelayout(String name, float counts, float price) {
        View view = factory.inflate(R.layout.reports_food_sortcounts_item, null);
        TextView tv_foodname = (TextView) view.findViewById(R.id.tv_queryfood_foodname);
        TextView tv_foodcounts = (TextView) view.findViewById(R.id.tv_queryfood_foodcounts);

        tv_foodname.setText(name);
        DecimalFormat df = new DecimalFormat("0.00");//设置保留位数
        tv_foodcounts.setText(df.format(counts));

        main_listLayout.addView(view);
    }

    /**
     * doInBackground fills hashfoodItems and queryFailed on a worker thread, and onPostExecute
     * reads them on the UI thread after it finishes.
     */
    private class QueryBillTask extends AsyncTask<String, Void, Void> {
        /**
         * Holds one PrintItem per distinct name. Lookups scan by name rather than using hashing,
         * and iteration order is unspecified, so getSortedFoodsList sets the display order.
         */
        private Set<PrintItem> hashfoodItems = new HashSet<PrintItem>();

        private boolean queryFailed = false;

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity(), "正在查询数据...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may already be detached when the task ends, and a Toast needs the
            // activity as its context.
            if (queryFailed && null != getActivity()) {
                Toast.makeText(getActivity(), "查询失败，请重试!", Toast.LENGTH_SHORT).show();
            }
            // An empty set covers both no sales and a failed parse. Either way printwriteBuffer
            // and the rows are left as they were, and unsold catalog dishes are not listed.
            if ((hashfoodItems.size() <= 0)) {
                tv_hejicounts.setText(queryFailed ? "查询失败" : "0");
            } else {
                // getSortedFoodsList empties hashfoodItems, so from here on this list is the only
                // holder of the merged entries.
                List<PrintItem> sortedPrintItemLists = getSortedFoodsList();
                // Zero rows are added only after sorting, so they always follow every dish that
                // sold.
                appendNoSaleFoods(sortedPrintItemLists);

                float totalcounts = 0.0f;

                printwriteBuffer = new StringBuffer();

                printwriteBuffer.append("菜品销售排序报表" + "\n");
                printwriteBuffer.append("日期:" + startdtString + "至" + stopdtString + "\n\n");
                // The name column is built with getEndSpaceString at width 24, and the count
                // follows it; each data line below uses the same width so the columns line up.
                printwriteBuffer.append(GlobalVar.getEndSpaceString("菜品名称", 24) + "数量" + "\n");
                printwriteBuffer.append("--------------------------------" + "\n");


                for (int i = 0; i < sortedPrintItemLists.size(); i++) {
                    PrintItem printitem = sortedPrintItemLists.get(i);

                    float k1 = printitem.getCounts();
                    // Zero rows add nothing. For counts 3 and 2.5 the total is 5.5, shown as 5.50
                    // on screen and on the printed total line.
                    totalcounts += k1;

                    String name = printitem.getName();
                    float counts = printitem.getCounts();
                    float price = printitem.getPrice();

                    addItemToTablelayout(name, counts, price);
                    DecimalFormat df = new DecimalFormat("0.00");//设置保留位数
                    String s1 = df.format(counts);
                    printwriteBuffer.append(GlobalVar.getEndSpaceString(name, 24) + s1 + "\n");
                }

                tv_hejicounts.setText(new DecimalFormat("0.00").format(totalcounts));

                printwriteBuffer.append("" + "\n");
                printwriteBuffer.append(GlobalVar.getEndSpaceString("合计：", 24) + new DecimalFormat("0.00").format(totalcounts) + "\n");

            }

            // Runs on both branches, so the dialog opened in onPreExecute closes whether or not
            // any data came back.
            ProgressDialogUtil.dismiss();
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

            List<String> foodlistdatas = new ArrayList<String>();
            List<String> taochanlistdatas = new ArrayList<String>();

            try {
                // An empty or non-JSON response throws here, and a top-level value that is not an
                // object throws ClassCastException; the catch below handles both.
                JSONObject responseJSON = (JSONObject) new JSONTokener(response).nextValue();
                String codeString = responseJSON.getString("code");
                if (codeString.compareTo("success") == 0) {
                    JSONArray jsonarray = responseJSON.getJSONArray("contents");

                    for (int i = 0; i < jsonarray.length(); i++) {                      //只获取已支付订单
                        JSONObject obj = jsonarray.getJSONObject(i);

                        int bill_state = 0;
                        // A missing or null state is treated as 0, so such bills are counted.
                        if (!obj.isNull("state")) {
                            bill_state = obj.getInt("state");
                        }

                        // Only bills with a negative state are skipped.
                        if (bill_state >= 0) {   //已支付

                            String foodlistString = obj.getString("foodlist");
                            foodlistdatas.add(foodlistString);
                            // foodlist and taochanlist are added together, so both lists stay the
                            // same length and index for index describe the same bill.
                            taochanlistdatas.add(obj.getString("taochanlist"));

                        }
                    }
                    Log.d("daylistcounts", "food list counts: " + foodlistdatas.size());

                } else {
                    // An error response, including no datas, leaves both lists empty with
                    // queryFailed still false, so the screen shows a total of 0 rather than a
                    // failure.
                    if (codeString.compareTo("error") == 0) {
                        String errorp = responseJSON.getString("error-string");

                        if (errorp.compareTo("no datas") == 0) {
                            //没有查询到数据，不做处理
                        }
                    }

                }
            } catch (Exception e) {
                //解析失败时提示查询失败
                Log.e("daylistcounts", "query foods report failed", e);
                // The lists keep the bills added before the exception, and those are still merged
                // below, so a failed parse can show partial results alongside the failure toast.
                queryFailed = true;
            }


            if (foodlistdatas.size() > 0) {
                jiexiFoodListDatas(foodlistdatas, taochanlistdatas);
            }

            return null;
        }

        /**
         * The first pass decodes each bill's foodlist with DecodeFoodListFromPaymentBill and keeps
         * plain dishes (foodtype 0) whose state is not -1. The second pass adds the dishes listed
         * inside set meals with zero money, so a dish counts whether it was sold alone or as part
         * of a set.
         */
        private void jiexiFoodListDatas(List<String> foodlistdatas, List<String> taochangistdatas) {
            for (int i = 0; i < foodlistdatas.size(); i++) {   //每一次循环为提交的一次单
                String foodlistdata = foodlistdatas.get(i);
                List<PrintItem> printItems = GlobalVar.DecodeFoodListFromPaymentBill(foodlistdata);

                for (int j = 0; j < printItems.size(); j++) {  //每一次循环为一个菜品
                    PrintItem printitem = printItems.get(j);
                    if (printitem.getFoodtype() == 0 && -1 != printitem.getState()) { //只记录非套餐菜品
                        // The merged entry's price field therefore accumulates money rather than a
                        // unit price; for example, 2 at 15.0 adds 30.0.
                        float curtotalmoney = printitem.getCounts() * printitem.getPrice();  //单个菜品总金额
                        if (2 == printitem.getState()) //状态为2的菜品金额计为0
                            curtotalmoney = 0.0f;
                        diejiaOneFoodToOnlyList(printitem.getName(), printitem.getCounts(), curtotalmoney);

                    }
                }
            }

            for (int i = 0; i < taochangistdatas.size(); i++) {  // 统计套餐中所含菜品的数量，金额计为0
                String payorder_taochans = taochangistdatas.get(i);
                // The expected form is name/count entries joined by //. For example, A/2//B/1
                // yields A/2 and B/1, adding 2 to A and 1 to B.
                String[] taochansStrings = payorder_taochans.split("//");
                if (taochansStrings.length > 0) { //先判断是否有套餐
                    for (int j = 0; j < taochansStrings.length; j++) {
                        String foodandcounts = taochansStrings[j];
                        String[] taochanitemsplit = foodandcounts.split("/");
                        // Entries that do not split into exactly a name and a count are skipped;
                        // an empty taochanlist gives one empty entry and so adds nothing.
                        if (taochanitemsplit.length == 2) { //排除错误字符串
                            String foodnametaochan = taochanitemsplit[0];
                            float fcounts = Float.parseFloat(taochanitemsplit[1]);
                            diejiaOneFoodToOnlyList(foodnametaochan, fcounts, 0.0f);
                        }
                    }

                }

            }
        }

        /**
         * Looks up an entry by exact, case-sensitive name and adds the count and money to it, or
         * creates a new entry. For example, A with 2 and 30.0, then A with 1 and 15.0, gives A
         * with 3 and 45.0.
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

        /**
         * Inserts each entry before the first one with a strictly smaller count, giving descending
         * order. From [5, 3], inserting 3 appends to give [5, 3, 3], and inserting 4 then gives
         * [5, 4, 3, 3]. Equal counts keep the set's iteration order.
         */
        private List<PrintItem> getSortedFoodsList() {
            List<PrintItem> sortedlist = new ArrayList<PrintItem>();
            for (PrintItem printitem : hashfoodItems) {   //按数量从大到小插入
                if (0 == sortedlist.size()) {   //直接添加
                    sortedlist.add(printitem);
                } else {
                    int index = -1;
                    for (int i = 0; i < sortedlist.size(); i++) {
                        PrintItem checkPrintItem = sortedlist.get(i);
                        if (checkPrintItem.getCounts() < printitem.getCounts()) {  //则把当前项目插入到列表
                            index = i;
                            break;
                        }
                    }

                    if (-1 == index) {
                        sortedlist.add(printitem);
                    } else {
                        sortedlist.add(index, printitem);
                    }


                }

            }

            // After the set is cleared the task holds no entries of its own; everything is in the
            // returned list.
            hashfoodItems.clear();

            return sortedlist;
        }

        /**
         * Appends a zero row for each catalog dish in GlobalVar.foodItems whose exact name is not
         * yet in the list. Because the list grows during the scan, a name repeated in the catalog
         * is added only once.
         */
        private void appendNoSaleFoods(List<PrintItem> sortedPrintItemLists) {
            for (FoodItem fooditem : GlobalVar.foodItems) {
                boolean itemExistFlag = false;
                for (int i = 0; i < sortedPrintItemLists.size(); i++) {
                    if (sortedPrintItemLists.get(i).getName().compareTo(fooditem.getName()) == 0) {
                        itemExistFlag = true;
                        break;
                    }
                }

                if (!itemExistFlag) {
                    PrintItem printitem = new PrintItem();
                    printitem.setName(fooditem.getName());
                    printitem.setCounts(0.0f);
                    printitem.setPrice(0.0f);
                    sortedPrintItemLists.add(printitem);
                }
            }
        }

    }
}

/*
 * Shows order records fetched from a server for the current phone, newest first, and filtered by a
 * two-button segment control. queryXcxXdDatas starts GetXcxXiadanData, which posts the request off
 * the UI thread, then parses the JSON reply into xxwaterList and calls showDataInPanel to rebuild
 * the rows. Each row and its buttons carry the record's index in xxwaterList as their view id, so
 * the click listeners can open details, delete one record or queue a kitchen print. Because those
 * ids must match list positions, every change to xxwaterList is followed by a rebuild of the
 * panel.
 */
package com.dalradex.fork;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.function.SegmentControlView;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.xxwateritem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XcxXiadanForm extends SwyActivity {
    private LinearLayout main_listLayout = null;
    private Button bt_clearallButton = null;
    private Button bt_refreshButton = null;

    /**
     * Holds records in server order; the panel reads it backwards, and row view ids are indexes
     * into it.
     */
    private List<xxwateritem> xxwaterList = new ArrayList<xxwateritem>();

    /**
     * Segment 0 maps to 1 and segment 1 maps to 0; records whose classify is missing or null are
     * parsed as 0.
     */
    private int m_classify=1;//默认显示堂食

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // In landscape the window is narrowed to half of the stored screen width.
        if (GlobalVar.is_landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = GlobalVar.screen_width / 2;
            getWindow().setAttributes(params);
        }
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.xcxxiadan);

        this.setTitle("下单数据");

        ActionBar actionBar = getActionBar();
        // With this mask only DISPLAY_HOME_AS_UP is changed; XOR flips its current state, so it is
        // turned on only when it was off before.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);//向左箭头

        //设置显示内容
        TextView tv_downtip = (TextView) findViewById(R.id.tv_downbillstate);
        tv_downtip.setText(("只显示24小时内数据，点击每一行可以查看详细"));

        main_listLayout = (LinearLayout) findViewById(R.id.xcxxd_list_layout);

        SegmentControlView scv_title=(SegmentControlView)findViewById(R.id.segmentControlView);
        scv_title.setViewWidthPx(dp2px(80.0f));
        scv_title.setViewHeightPx(dp2px(30.0f));
        scv_title.initData(new String[] { "堂食", "小程序" });
        // Selects the first segment so the control matches the default m_classify of 1.
        scv_title.btnClick(0);
        scv_title.setSegmentControlViewViewOnClickListener(
                new SegmentControlView.SegmentControlViewOnClickListener() {
                    @Override
                    public void onBtnClickReturn(int position) {
                        // Any position other than 0 shows classify 0; the rows are rebuilt from
                        // the cached list without a new request.
                        m_classify= position==0?1:0;
                        showDataInPanel();
                    }
                });

        bt_clearallButton = (Button) findViewById(R.id.bt_xcxxd_clear);
        bt_clearallButton
                .setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearAllXcxXdDatas();
                    }
                });

        bt_refreshButton = (Button) findViewById(R.id.bt_xcxxd_refresh);
        bt_refreshButton
                .setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        queryXcxXdDatas();
                    }
                });

        // Loads the list once on creation; the refresh button repeats the same request.
        queryXcxXdDatas();
    }

    private int dp2px(float dp)
    {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 30dp at density 1.5 gives
        // 45.5, which becomes 45.
        int px = (int)(dp * dm.density + 0.5f) ;
        return px;
    }

    private void queryXcxXdDatas() {
        new GetXcxXiadanData().execute();
    }

    private void showDataInPanel() {
        main_listLayout.removeAllViews();
        for (int i = 0; i < xxwaterList.size(); i++) {
            // With 3 records, i=0 reads index 2. ikeep is the real list index, not the screen
            // position, so it stays correct when filtered rows are skipped.
            int ikeep = xxwaterList.size() - 1 - i;//为了按时间倒序显示
            xxwateritem item = xxwaterList.get(ikeep);
            if(item.classify!=m_classify)continue;
            addItemToTablelayout(main_listLayout, item,ikeep);
        }

        // Depends on the whole list, so the button stays enabled even when the current segment
        // shows no rows.
        bt_clearallButton.setEnabled((xxwaterList.size() > 0) ? true : false);
    }

    float getFoodCount(String s) {
        float cc = 0;
        // Sums item counts from the decoded bill as a float, so fractional quantities add up, e.g.
        // 1.5 + 2 gives 3.5.
        List<ChooseItem> ll = GlobalVar.DecodeBillFromXml(s);
        for (ChooseItem it : ll) {
            cc += it.getCounts();
        }
        return cc;
    }

    String getFoodNames(String s) {
        String ss = "";
        List<ChooseItem> ll = GlobalVar.DecodeBillFromXml(s);
        for (ChooseItem it : ll) {
            if (ss != "")
                ss += ",";
            // Joins item names with commas, e.g. two items A and B give "A,B".
            ss += it.getFoodItem().getName();
        }
        return ss;
    }

    @SuppressWarnings("deprecation")
    private void addItemToTablelayout(LinearLayout layout, xxwateritem item,int ikeep) {
        View viewOn = getLayoutInflater().inflate(R.layout.xcxxd_data_item,
                null);
        viewOn.setBackground(getResources().getDrawable(R.drawable.tablerowselector3));
        //设置座位名称
        TextView tv_seatname = (TextView) viewOn
                .findViewById(R.id.tv_xcxxdname);

        // Records whose seat lookup fails were skipped during parsing, so this lookup returns a
        // seat.
        tv_seatname.setText(GlobalVar.getSeatItemByCodeId(
                item.seatcodeid).getName());

        //设置下单服务员名称和时间
        TextView tv_time = (TextView) viewOn
                .findViewById(R.id.tv_xcxxdtime);
        // Characters 5 to 15 of a timestamp shaped like yyyy-MM-dd HH:mm:ss give MM-dd HH:mm. A
        // string shorter than 16 characters throws here.
        tv_time.setText(item.staffname//下单员
                + "," + item.waterdt.substring(5, 16));

        //设置牌号或菜品数量，以及金额
        TextView tv_tablearea = (TextView) viewOn
                .findViewById(R.id.tv_xcxxdkcwm);
        TextView tv_price = (TextView) viewOn
                .findViewById(R.id.tv_xcxxdmoney);
        // Seat code -1000 shows the plate number (or 无 when empty) and the amount. Other seats
        // show the food count, then the amount if positive, else the remarks, else the food names.
        if (item.seatcodeid.compareTo(String
                .valueOf(-1000)) == 0) {
            tv_tablearea.setText("牌号:"
                    + (item.paihao.equals("") ? "无" : item.paihao));
            tv_price.setText("¥" + item.money);
        } else {
            tv_tablearea.setText("菜品:" + GlobalVar.getSmartF(getFoodCount(
                    item.billstring)));
            if (item.money > 0)
                tv_price.setText("¥" + item.money);
            else {
                if (!item.remarks.equals(""))
                    tv_price.setText(item.remarks);
                else {
                    tv_price.setText(getFoodNames(item.billstring));
                }
            }
        }

        Button bt_printButton = (Button) viewOn.findViewById(R.id.bt_xcxxdprint);
        Button bt_clearButton = (Button) viewOn
                .findViewById(R.id.bt_xcxxdclear);
        // Replaces the layout ids with the list index; the buttons have already been found, so
        // nothing looks them up by their old ids again.
        bt_printButton.setId(ikeep);

        bt_printButton.setOnClickListener(new onBprinterItemClickListener());
        bt_clearButton.setId(ikeep);
        bt_clearButton.setOnClickListener(new onXDeleteItemClickListener());

        viewOn.setClickable(true);
        viewOn.setId(ikeep);
        viewOn.setOnClickListener(new OnTableRowClickListener());

        layout.addView(viewOn);

        // Adds a 1px gray divider after each row.
        View _spView = new View(this);
        _spView.setBackgroundColor(Color.GRAY);
        _spView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(_spView);
    }

    //清空预下单数据
    private void clearAllXcxXdDatas() {
        new ClearXcxXiadanData().execute();
    }

    /**
     * Opens ImXdDialog for the record at the row's index. putExtra requires xxwateritem to be
     * Serializable or Parcelable.
     */
    public class OnTableRowClickListener implements View.OnClickListener {

        public void onClick(View v) {
            int i = v.getId();

            xxwateritem xxitem = xxwaterList.get(i);

            Intent _intent = new Intent();
            _intent.setClass(XcxXiadanForm.this, ImXdDialog.class);
            _intent.putExtra("xxitem", xxitem);
            XcxXiadanForm.this.startActivity(_intent);

        }

    }

    /**
     * Deletes one record on the server by its id and updates the local list only when the reply
     * confirms it.
     */
    private class DelXcxXiadanData extends AsyncTask<Void, Void, String> {

        private xxwateritem _xxwitem = null;

        public DelXcxXiadanData(xxwateritem xxitem) {
            _xxwitem = xxitem;
        }

        @Override
        protected void onPostExecute(String result) {

            // Only the exact reply "success" counts. Any other reply, or null, leaves the list and
            // panel unchanged, with no message.
            if ((result != null) && (result.compareTo("success") == 0)) {
                // Removes by object rather than by index, then rebuilds the panel so the remaining
                // rows get fresh index ids.
                xxwaterList.remove(_xxwitem);

                showDataInPanel();

            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = WebPostAndroidWorker.weburl_xcxxiadanpage;
            String requestString = "code=remove-one-xcxxiadan-water&phone="
                    + GlobalVar.current_phone + "&waterid=" + _xxwitem.id;
            return WebPostAndroidWorker.doInBackground(url, requestString);
        }
    }

    private class onXDeleteItemClickListener implements
            android.view.View.OnClickListener {

        /**
         * The view id is the list index set in addItemToTablelayout.
         */
        public void onClick(View v) {
            int i = v.getId();
            xxwateritem xxwitem = xxwaterList.get(i);

            new DelXcxXiadanData(xxwitem).execute();

        }

    }

    /**
     * Fetches all records for the current phone and replaces xxwaterList with the parsed result.
     */
    private class GetXcxXiadanData extends AsyncTask<String, Void, String> {

        public GetXcxXiadanData() {
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing first means a null or empty reply leaves an empty panel instead of stale
            // rows.
            xxwaterList.clear();
            if (result != null && result.length() > 0) {
                try {
                    JSONTokener parser = new JSONTokener(result);
                    // If the top-level value is not an object, the cast throws and the catch below
                    // handles it.
                    JSONObject json = (JSONObject) parser.nextValue();

                    JSONArray xxwaters_array = json.getJSONArray("xxwaters");
                    for (int i = 0; i < xxwaters_array.length(); i++) {
                        JSONObject obj = xxwaters_array.getJSONObject(i);
                        int the_id = obj.getInt("id");
                        String the_seatcodeid = obj.getString("seatcodeid");
                        String the_billstring = obj.getString("billstring");
                        int the_type = obj.getInt("type");
                        // The amount is read as a double and narrowed to float.
                        float the_money = (float) obj.getDouble("money");
                        String the_paihao = obj.getString("paihao");
                        String the_waterdt = obj.getString("waterdt");
                        String the_staffname = obj.getString("staffname");
                        int the_classify=(obj.isNull("classify")?0:obj.getInt("classify"));
                        String the_remarks = "";
                        // isNull is true for a missing key as well as for JSON null, so absent
                        // remarks stay empty.
                        if (!obj.isNull("remarks"))
                            the_remarks = obj.getString("remarks");
                        boolean the_printed = false;
                        if (!obj.isNull("printed"))
                            the_printed = (obj.getInt("printed") == 1);

                        // Drops records whose seat code has no local seat, which keeps the
                        // seat-name lookup in the row builder from getting null.
                        if (GlobalVar.getSeatItemByCodeId(the_seatcodeid) == null)
                            continue;

                        xxwateritem item = new xxwateritem();

                        item.id = the_id;
                        item.seatcodeid = the_seatcodeid;
                        item.billstring = the_billstring;
                        item.type = the_type;
                        item.money = the_money;
                        item.paihao = the_paihao;
                        item.waterdt = the_waterdt;
                        item.staffname = the_staffname;
                        item.classify=the_classify;
                        item.remarks = the_remarks;
                        item.printed = the_printed;
                        xxwaterList.add(item);
                    }
                } catch (Exception ee) {
                    Log.e("XcxXiadanForm", "下单数据解析失败", ee);
                    Toast.makeText(XcxXiadanForm.this, "下单数据加载失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            // Runs in every case, including failures, so the panel always reflects the current
            // list.
            showDataInPanel();
        }

        @Override
        protected String doInBackground(String... cards) {
            String url = WebPostAndroidWorker.weburl_xcxxiadanpage;
            String requestString = "code=get-xcxxiadan-waters&phone="
                    + GlobalVar.current_phone;
            return WebPostAndroidWorker.doInBackground(url, requestString);
        }
    }

    private class ClearXcxXiadanData extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {

            // As with single deletes, the local list is emptied only on an exact "success" reply.
            if ((result != null) && (result.compareTo("success") == 0)) {
                xxwaterList.clear();

                showDataInPanel();

            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = WebPostAndroidWorker.weburl_xcxxiadanpage;
            String requestString = "code=remove-all-water&phone="
                    + GlobalVar.current_phone;
            return WebPostAndroidWorker.doInBackground(url, requestString);
        }
    }

    /**
     * Queues a kitchen print of the record at the button's index and confirms it with a dialog.
     */
    private class onBprinterItemClickListener implements
            android.view.View.OnClickListener {

        public void onClick(View v) {
            int i = v.getId();

            xxwateritem xxitem = xxwaterList.get(i);
            // When jabberserver is null the click does nothing and shows no message.
            if (GlobalVar.jabberserver != null) {
                GlobalVar.jabberserver.addKitchenPrintTask(
                        xxitem.billstring,
                        xxitem.seatcodeid, 1,xxitem.paihao,xxitem.staffname,xxitem.remarks);
                Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");
                AlertDialog dlg_od = new AlertDialog.Builder(
                        XcxXiadanForm.this,R.style.customDialog).setMessage("厨单打印任务已提交!")
                        .setPositiveButton(R.string.okay, null).create();
                dlg_od.setCanceledOnTouchOutside(true);
                dlg_od.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infalter = getMenuInflater();
        infalter.inflate(R.menu.back_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Both the action-bar up arrow and the back menu item close the activity; the event is
        // still passed to super.
        if (i == android.R.id.home
                || i == R.id.mback_item) {
            XcxXiadanForm.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows a dialog-style screen with the details of one order and lets the user queue a kitchen
 * print of it. The order comes from a serialized xxwateritem extra or, if that is missing, from a
 * JSON string extra "xx". Both are kept in fields because the print button's listener reads them
 * again later. The details text is built by getXdDetails. If GlobalVar.current_phone is null or
 * empty, the screen shows only a red restart message, and its close button ends the whole process.
 */
package com.dalradex.fork;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.structs.xxwateritem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

public class ImXdDialog extends SwyActivity {
    private TextView tv_imcontents = null;
    private Button bt_imprintButton = null;
    private Button bt_imcloseButton = null;
    private  String _xx="";
    private xxwateritem xxwitem=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕长亮
        this.setContentView(R.layout.imxddlg);
        this.setFinishOnTouchOutside(true);
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.ll_mainimdlg);
        //设置对话框主容器宽度小于父容器（即屏幕）宽度的75%
        int mainwidth = (int) this.getResources().getDimension(R.dimen.popupdialog_width);
        // The dialog width is capped at 75% of the screen width (for example, a 1080 screen gives
        // 810). The layout is only changed when the configured dimension is wider than this cap.
        int maxwidth = Math.round(GlobalVar.screen_width * 0.75f);
        if (mainwidth > maxwidth) {
            android.view.ViewGroup.LayoutParams params = mainlayout.getLayoutParams();
            params.width = maxwidth;
            mainlayout.setLayoutParams(params);
        }
        tv_imcontents = (TextView) this.findViewById(R.id.tv_imdlgcontent);
        bt_imprintButton = (Button) this.findViewById(R.id.bt_imdlg_print);
        bt_imcloseButton = (Button) this.findViewById(R.id.bt_imdlg_close);

        // This returns early, so the detail text, the print listener and the normal close listener
        // below are never set up. The only way out is the close button, which kills the process.
        if (GlobalVar.current_phone == null || GlobalVar.current_phone.isEmpty()) {
            tv_imcontents.setTextColor(Color.RED);
            tv_imcontents.setText("请关闭窗口重新启动程序");
            bt_imprintButton.setVisibility(View.GONE);
            bt_imcloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.os.Process.killProcess(android.os.Process.myPid()); // 获取PID
                    System.exit(0);   // 常规java、C#的标准退出法，返回值为0代表正常退出
                    System.gc();
                }
            });
            return;
        }
        Intent _intent = this.getIntent();
        // The serialized item takes precedence. The JSON must contain seatcodeid, billstring,
        // type, paihao and staffname; remarks is optional, and a missing or null value becomes "".
        // The JSON path passes an empty time and a money of 0, so those lines are left out of the
        // details.
        xxwitem=(xxwateritem)_intent.getSerializableExtra("xxitem");
        String xxdetails="";
        if(xxwitem==null) {
            _xx = _intent.getStringExtra("xx");
            try {
                JSONObject xxobj = (JSONObject) (new JSONTokener(_xx).nextValue());
                String seatcodeid = xxobj.getString("seatcodeid");
                String souptxt = xxobj.getString("billstring");
                int _type = xxobj.getInt("type");
                String _paihao = xxobj.getString("paihao");
                String _staffname = xxobj.getString("staffname");
                String _remarks= (!xxobj.isNull("remarks"))?xxobj.getString("remarks"):"";
                xxdetails = this.getXdDetails(seatcodeid, _paihao, _staffname, souptxt, _remarks, "", 0);

            } catch (JSONException e) {

            }
        }
        else
            xxdetails = this.getXdDetails(xxwitem.seatcodeid, xxwitem.paihao, xxwitem.staffname,xxwitem.billstring,xxwitem.remarks,xxwitem.waterdt,xxwitem.money);
        // If the JSON could not be parsed, xxdetails is still "" and the text view is left blank.
        tv_imcontents.setText(xxdetails);

        this.bt_imprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When jabberserver is null, the click does nothing and no confirmation is shown.
                if(GlobalVar.jabberserver != null) {
                    if(xxwitem==null) {
                        try {
                            // The _xx string is parsed again here instead of reusing the values
                            // from onCreate. If parsing fails, the error is logged and the method
                            // returns before any task or confirmation.
                            JSONObject xxobj = (JSONObject) (new JSONTokener(_xx).nextValue());
                            String seatcodeid = xxobj.getString("seatcodeid");
                            String souptxt = xxobj.getString("billstring");
                            int _type = xxobj.getInt("type");
                            String _paihao = xxobj.getString("paihao");
                            String _staffname = xxobj.getString("staffname");
                            String _remarks = (!xxobj.isNull("remarks")) ? xxobj.getString("remarks") : "";
                            GlobalVar.jabberserver.addKitchenPrintTask(souptxt, seatcodeid, _type, _paihao, _staffname, _remarks);
                            Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");
                        } catch (JSONException e) {
                            Log.e("ServeOneJabber", "order data could not be read", e);
                            return;
                        }
                    }
                    else
                    {
                        GlobalVar.jabberserver.addKitchenPrintTask(xxwitem.billstring, xxwitem.seatcodeid, xxwitem.type, xxwitem.paihao, xxwitem.staffname, xxwitem.remarks);
                        Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");
                    }

                    // The confirmation is shown only after a task has been queued. The null
                    // listener means OK just dismisses it.
                    AlertDialog force2offlinedlg = new AlertDialog.Builder(ImXdDialog.this,
                            R.style.customDialog)
                            .setMessage("厨单打印任务已提交!")
                            .setPositiveButton(R.string.okay,
                                    null)
                            .create();
                    force2offlinedlg.setCanceledOnTouchOutside(true);
                    force2offlinedlg.show();
                }
            }
        });

        this.bt_imcloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImXdDialog.this.finish();
            }
        });
    }

    /**
     * Builds the multi-line order text: optional header lines first, then one line per dish.
     * waterdt_ and remarks_ must not be null, because length() is called on them.
     */
    private String getXdDetails(String seatcodeid,String paihao_,String staffname_,String souptxt,String remarks_,String waterdt_,float money_)
    {
        StringBuffer xdstringbuffer = new StringBuffer();
        SeatItem seatitem = GlobalVar.getSeatItemByCodeId(seatcodeid);
        // A seat code with no matching SeatItem is shown as "XXX".
        xdstringbuffer.append("桌位："+(seatitem!=null?seatitem.getName():"XXX")+"\n");
        if(waterdt_.length()>0)xdstringbuffer.append("时间："+waterdt_+"\n");
        if(remarks_.length()>0)xdstringbuffer.append("备注："+remarks_+"\n");
        // The amount is only shown when it is positive; for example, 12.5 gives "金额：¥12.5".
        if(money_>0F)xdstringbuffer.append("金额：\u00a5"+money_+"\n");
        // The seat code is compared as a string. Only the code "-1000" adds the paihao line, which
        // shows "无" when paihao_ is empty.
        if(seatcodeid.compareTo(String.valueOf(-1000))==0)
            xdstringbuffer.append("牌号："+(paihao_.equals("")?"无":paihao_)+"\n");
        if(staffname_.length()>0)xdstringbuffer.append("操作员："+staffname_+"\n");

        xdstringbuffer.append("\n菜品明细：");

        // Each dish line is the name, then "/size", "/taste" and "[practice]" when those are
        // non-empty, then "->price*counts" followed by the unit. For example, price 10.0 and
        // counts 2 give "->10.0*2".
        List<ChooseItem> choosesouplist=GlobalVar.DecodeBillFromXml(souptxt);
        for(ChooseItem item:choosesouplist)
        {
            xdstringbuffer.append("\n");
            xdstringbuffer.append(item.getFoodItem().getName());
            if(item.getSizemodels().length()>0)xdstringbuffer.append("/"+item.getSizemodels());
            if(item.getTastes().length()>0)xdstringbuffer.append("/"+item.getTastes());
            if(item.getPratice().length()>0)xdstringbuffer.append("["+item.getPratice()+"]");
            xdstringbuffer.append("->"+item.getPrice()+"*"+item.getCounts()+item.getFoodItem().getUnit());
        }
        return  xdstringbuffer.toString();
    }
}

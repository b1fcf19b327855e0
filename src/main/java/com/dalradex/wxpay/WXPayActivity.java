/*
 * Shows a QR code for a renewal payment and waits for its outcome. onCreate converts the float
 * amount to an integer total_fee and starts GetCodeUrlTask. On a "success" reply that task stores
 * out_trade_no, draws code_url as a 300x300 QR bitmap and posts MESSAGE_QUERY_BEGIN, which starts
 * a single QueryThread holding mHandler and the order number. MESSAGE_QUERY_COMPLETED messages on
 * mHandler map arg1 to RESULTCODE_WXPAY_OKAY or RESULTCODE_WXPAY_CANCEL with an errorstring. Until
 * this_out_trade_no is set, neither the quit button nor the back, home or settings keys send a
 * quit request.
 */
package com.dalradex.wxpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WXPayActivity extends SwyActivity {
    /**
     * Result codes given to setResult; callers compare against these.
     */
    public static final int RESULTCODE_WXPAY_OKAY = 1048577;
    public static final int RESULTCODE_WXPAY_CANCEL = 1048578;
    /**
     * Message kinds for mHandler: BEGIN starts the query thread, and COMPLETED carries the outcome
     * in arg1.
     */
    public static final int MESSAGE_QUERY_BEGIN = 0x00;
    public static final int MESSAGE_QUERY_COMPLETED = 0x01;

    String TAG = "com.dalradex.wxpaytest.MainActivity";

    private ImageView iv_QRcode = null;
    private Button bt_quitpayButton = null;
    /**
     * Empty until GetCodeUrlTask succeeds; a non-empty value enables quitting and is sent with the
     * quit request and handed to QueryThread.
     */
    private String this_out_trade_no = "";
    /**
     * Amount in yuan after truncation to whole hundredths, sent as money in the wx-renew request.
     */
    private float paymoney = 0.0f;
    private int paymonths = 0;

    private QueryThread queryThread = null;
    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread, which lets handleMessage call setResult and finish directly.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_QUERY_BEGIN: {
                    WXPayActivity.this.startQueryPayResult();
                }
                break;

                case MESSAGE_QUERY_COMPLETED: {

                    // arg1 0 means paid, 1 means the bill was closed and 2 means the wait timed
                    // out; any other value reports an unknown reason.
                    switch (msg.arg1) {
                        case 0: {
                            Intent intent = new Intent();
                            // Success carries no extras.
                            WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_OKAY, intent);
                            finish();
                        }
                        break;

                        case 1: {
                            Intent intent = new Intent();
                            intent.putExtra("errorstring", "支付帐单已经关闭!");
                            WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                            finish();
                        }
                        break;

                        case 2: {
                            Intent intent = new Intent();
                            intent.putExtra("errorstring", "支付等待超时!");
                            WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                            finish();
                        }
                        break;

                        default: {
                            Intent intent = new Intent();
                            intent.putExtra("errorstring", "未知原因!");
                            WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                            finish();
                        }
                        break;
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (GlobalVar.is_landscape)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.wxpay);

        setTitle("微信支付-扫一扫二维码");
        Intent intent = getIntent();
        float wx_paymoney = intent.getFloatExtra("paymoney", 0.0f);
        paymonths = intent.getIntExtra("paymonths", 0);

        // Order description built from paymonths and the current phone, later sent URL-encoded as
        // body.
        String body = "小调羹续费(" + paymonths + "::" + GlobalVar.current_phone + ")";

        TextView tv_promit = (TextView) findViewById(R.id.tv_promit);
        // Example: 12.5 times 100 is 1250.0, the string "1250.0" is cut before the dot to 1250,
        // and paymoney becomes 12.5; digits past the second decimal are truncated, not rounded.
        String fFee = String.valueOf(wx_paymoney * 100);
        int total_fee = Integer.parseInt(fFee.substring(0, fFee.indexOf(".")));
        paymoney = total_fee / 100.0f;
        DecimalFormat dformat = new DecimalFormat("0.00");
        tv_promit.setText("金额：" + dformat.format(paymoney) + " 元");

        iv_QRcode = (ImageView) findViewById(R.id.iv_QRcode);

        bt_quitpayButton = (Button) findViewById(R.id.bt_quitpay);
        bt_quitpayButton.setOnClickListener(new OnQuitPayClickListener());

        // total_fee goes as an integer string, while paymonths and paymoney are read from the
        // fields inside the task.
        new GetCodeUrlTask().execute(String.valueOf(total_fee), body);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bKeyAccept = false;

        // Back, home and settings keys are treated alike.
        bKeyAccept |= (keyCode == KeyEvent.KEYCODE_BACK);
        bKeyAccept |= (keyCode == KeyEvent.KEYCODE_HOME);
        bKeyAccept |= (keyCode == KeyEvent.KEYCODE_SETTINGS);

        // Keys are intercepted only once an order exists; before that they behave normally, so
        // leaving while the code is still loading asks nothing.
        if (bKeyAccept && this_out_trade_no.length() > 0) {
            new AlertDialog.Builder(this).setMessage("是否退出支付?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sends the quit request but does not itself close the
                            // activity.
                            new QuitPayTask().execute();
                        }
                    }).setNegativeButton("取消", null)
                    .setCancelable(true).show();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks the server to close the current order and reports only failures, as toasts; on success
     * the activity stays open and any result comes through the handler.
     */
    private class QuitPayTask extends AsyncTask<Void, Void, String> {
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WXPayActivity.this, WXPayActivity.this.getString(R.string.wait_closepay));
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                    String state = jsonObject.getString("state");
                    // Only state "error" is reported; every other state is taken as success.
                    if (state.compareTo("error") == 0) {
                        String errorstring = jsonObject.getString("errorstring");
                        Toast.makeText(getApplicationContext(), "请求失败?" + errorstring, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = WebPostAndroidWorker.weburl_renewpage;
            // Uses whatever order number is current when the task runs.
            String requestString = "code=wx-renew-quit" + "&out_trade_no=" + WXPayActivity.this.this_out_trade_no;
            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);
            return webresult;
        }
    }

    /**
     * Requests a payment order and its code_url, displays the code and starts the query; any
     * failure returns RESULTCODE_WXPAY_CANCEL with an errorstring.
     */
    private class GetCodeUrlTask extends AsyncTask<String, Void, String> {
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WXPayActivity.this, WXPayActivity.this.getString(R.string.wait_codeurl));
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                    String state = jsonObject.getString("state");
                    if (state.compareTo("success") == 0) {
                        String code_url = jsonObject.getString("code_url");
                        // Stored before the query starts so that QueryThread and the quit paths
                        // see it.
                        WXPayActivity.this.this_out_trade_no = jsonObject.getString("out_trade_no");

                        //构造二维码显示
                        Bitmap bitmap = ZxingUtils.createQRImage(code_url, 300, 300);
                        iv_QRcode.setImageBitmap(bitmap);
                        // The query begins only after the QR code is on screen.
                        mHandler.sendEmptyMessage(MESSAGE_QUERY_BEGIN);
                    }
                    else{
                        //服务器返回错误
                        String errorstring = jsonObject.getString("errorstring");

                        Intent intent = new Intent();
                        intent.putExtra("errorstring", errorstring);
                        WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                        finish();
                    }
                }catch (Exception e) {
                    Intent intent = new Intent();
                    intent.putExtra("errorstring", "请求失败!");
                    WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                    finish();
                }
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("errorstring", "请求失败!");
                WXPayActivity.this.setResult(WXPayActivity.RESULTCODE_WXPAY_CANCEL, intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String total_fee = params[0];
            String body = GlobalVar.encodeUtf8(params[1]);

            //请求微信-取得下单请求地址
            String url = WebPostAndroidWorker.weburl_renewpage;
            // money is the float paymoney, for example 12.5, and dt is the current time from
            // GlobalVar.getCurrentFullDateTime.
            String requestString = "code=wx-renew" + "&phone=" + GlobalVar.current_phone + "&totalfee=" + total_fee + "&body=" + body
                    + "&months=" + WXPayActivity.this.paymonths
                    + "&money=" + WXPayActivity.this.paymoney
                    + "&dt=" + GlobalVar.getCurrentFullDateTime();

            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);
            return webresult;
        }
    }

    private class OnQuitPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until an order number exists.
            if (WXPayActivity.this.this_out_trade_no.length() > 0) {
                new QuitPayTask().execute();
            }
        }
    }

    private void startQueryPayResult() {
        // The lock and null check allow at most one QueryThread per activity; queryThread is never
        // cleared here, so later BEGIN messages have no effect.
        synchronized (this) {
            if (null == queryThread) {
                //查询缴费结果状态
                queryThread = new QueryThread(this, mHandler, this_out_trade_no);
                queryThread.start();

            }
        }
    }
}

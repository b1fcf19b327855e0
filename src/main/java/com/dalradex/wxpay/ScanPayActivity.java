/*
 * Collects a payment code for a fixed amount, either typed into a text field or read from a QR
 * scan, and posts it to the server through one of two task chains chosen by the paytype extra:
 * "jialian" uses GotoPayByJiaLianTask, and any other value uses GotoPayByWeiXinTask. Each request
 * task either finishes at once, hands an order number to a matching query task for one follow-up
 * check, or ends with an error. Every successful path ends in completedScanPay, which returns
 * RESULTCODE_SCANPAY_OKAY with a paytypeid. Server-reported failures return
 * RESULTCODE_SCANPAY_CANCEL with an errorstring extra. The amount string read in onCreate is
 * shared by both request tasks.
 */
package com.dalradex.wxpay;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.ProgressDialogUtil;
import com.zxing.activity.CaptureActivity;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScanPayActivity extends SwyActivity {
    /**
     * Result codes passed to setResult; callers compare against these rather than the platform
     * RESULT_OK.
     */
    public static final int RESULTCODE_SCANPAY_OKAY = 1114113;
    public static final int RESULTCODE_SCANPAY_CANCEL = 1114114;
    private String _paytype = "wx";
    /**
     * Amount as received in the "paymoney" extra, kept as a string and sent unchanged as totalfee
     * by both request tasks.
     */
    private String will_wx_pay_money = "";

    private EditText editText = null;
    private TextWatcher textWatcher = new TextWatcher() {
        // Set on the first trigger and never cleared, so typing can start at most one payment per
        // activity; the scan button is not guarded by this flag.
        private boolean payRequested = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String sPayTransactionID = s.toString();
            // Fires only when the text is exactly 18 characters long, so shorter input simply
            // waits and edits after the first trigger are ignored.
            if(18 == sPayTransactionID.length() && !payRequested)
            {
                // Set before the task starts so that further edits arriving while the request runs
                // cannot launch a second task.
                payRequested = true;
                if( _paytype.compareTo("jialian") == 0 ) {
                    new GotoPayByJiaLianTask().execute(sPayTransactionID);
                }
                else {
                    new GotoPayByWeiXinTask().execute(sPayTransactionID);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if( GlobalVar.is_landscape )
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.scanpay);

        setTitle("微信支付宝扫码支付");

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        //_paytype, 使用 wx 或者 jialian
        _paytype = intent.getStringExtra("paytype");

        //paymoney 形式为 10000, 表示100元
        will_wx_pay_money = intent.getStringExtra("paymoney");
        // Without an amount there is nothing to pay, so the activity closes before any view is
        // bound, and return keeps the rest of onCreate from running on a finishing activity.
        if(will_wx_pay_money == null || will_wx_pay_money.isEmpty()) {
            finish();
            return;
        }

        TextView tv_paymoney = (TextView) findViewById(R.id.tv_paymoney);
        // The extra must parse as an int; for example "10000" divided by 100 gives 100.0, which
        // the format below shows as "100.00".
        float paymoney = Integer.parseInt(will_wx_pay_money)/100.0f;
        DecimalFormat dformat = new DecimalFormat("0.00");
        tv_paymoney.setText("金额："+dformat.format(paymoney)+" 元");

        Button btn_scanqrcode = (Button)this.findViewById(R.id.btn_scanqrcode);
        btn_scanqrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanPayActivity.this.startScanQrcode();
            }
        });

        editText = (EditText) findViewById(R.id.et_paynumber);
        // Typed input arrives through textWatcher and scanned input through onActivityResult; both
        // feed the same two tasks.
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12017 is the request code gotoScanQrcode uses, so only scanner results are handled here
        // and anything else goes to the superclass.
        if(12017 == requestCode){
            // A cancelled or failed scan is ignored and the activity stays open for another
            // attempt.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The decoded text comes back under the "result" key and is sent as the authcode.
                String scanResult = bundle.getString("result");
                if( _paytype.compareTo("jialian") == 0 ) {
                    new GotoPayByJiaLianTask().execute(scanResult);
                }
                else {
                    new GotoPayByWeiXinTask().execute(scanResult);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startScanQrcode(){
        // When the permission check returns false nothing more happens here; the scanner opens
        // only when it returns true.
        if( DevicePermissionUtil.checkHadCameraPermission(this) ){
            gotoScanQrcode();
        }
    }

    private void gotoScanQrcode(){
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("title", "扫一扫支付二维码");
        // The scan result returns to onActivityResult under this same request code.
        startActivityForResult(intent, 12017);
    }

    //完成扫码支付过程
    private void completedScanPay(int iPaytypeId){
        // Reports success to the caller: iPaytypeId is 12 when the server reported pay_type
        // "alipay" and 11 otherwise, including every success on the wx path.
        Intent intent = new Intent();
        intent.putExtra("paytypeid", iPaytypeId);
        this.setResult(ScanPayActivity.RESULTCODE_SCANPAY_OKAY, intent);
        finish();
    }

    /**
     * Makes one follow-up status request for a jialian payment whose first reply did not report
     * status "2"; params are, in order, out_trade_no, transaction_id and total fee.
     */
    private class QueryJiaLianPayStateTask extends AsyncTask<String, Void, String> {
        /**
         * pay_type from the first reply; decides whether success is reported with 12 or 11.
         */
        private String jl_paytype = "wx";
        QueryJiaLianPayStateTask( String paytype){
            jl_paytype = paytype;
        }
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ScanPayActivity.this,"正在完成支付...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // doInBackground returns a non-null string on every path, so any value other than
            // "success" is treated as a failure message.
            if (result.compareTo("success") == 0){
                if( jl_paytype.compareTo("alipay") == 0 ) {
                    completedScanPay(12);
                }
                else {
                    completedScanPay(11);
                }
            }
            else{
                Intent intent = new Intent();
                // errorstring may be the server's text, the empty string after a parse failure, or
                // the request-failed text.
                intent.putExtra("errorstring", result);
                ScanPayActivity.this.setResult(ScanPayActivity.RESULTCODE_SCANPAY_CANCEL, intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays "success" unless the response is missing, cannot be parsed, or carries a state
            // other than "success".
            String result = "success";

            String outTradeNo = params[0];
            String transactionId = params[1];
            String totalFee = params[2];

            String url = WebPostAndroidWorker.weburl_jialianpaypage;
            String requestString = "code=jialian-pay-query"
                    + "&phone=" + GlobalVar.current_phone
                    + "&totalfee=" + totalFee
                    + "&out_trade_no=" + outTradeNo
                    + "&transaction_id=" + transactionId;

            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);
            if (webresult != null) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(webresult).nextValue();
                    String state = jsonObject.getString("state");
                    if (state.compareTo("success") != 0) {
                        String errorstring = jsonObject.getString("errorstring");
                        result = errorstring;
                    }
                } catch (Exception e) {
                    // Any parse error or missing key yields an empty message instead of
                    // propagating an exception.
                    result = "";
                }
            } else {
                result = "请求失败?";
            }

            return result;
        }
    }

    /**
     * Sends the authcode to the jialian endpoint and acts on the JSON reply in onPostExecute.
     */
    private class GotoPayByJiaLianTask extends AsyncTask<String, Void, String> {
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ScanPayActivity.this,"正在请求支付...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // null means the post produced no response.
            if(result != null) {
                try {
                    JSONObject jsonObject = (JSONObject)new JSONTokener(result).nextValue();
                    String state = jsonObject.getString("state");
                    if (state.compareTo("success") == 0) {
                        // All five keys must be present; getString throws on a missing key, which
                        // lands in the catch below and closes the activity.
                        String status = jsonObject.getString("status");
                        String transaction_id = jsonObject.getString("transaction_id");//嘉联的交易号
                        String pay_type = jsonObject.getString("pay_type");
                        String total_fee = jsonObject.getString("total_fee");
                        String out_trade_no = jsonObject.getString("out_trade_no");//我方的帐号

                        //付款请求一次直接完成-
                        if(status.compareTo("2") == 0) {
                            if( pay_type.compareTo("alipay") == 0 ) {
                                completedScanPay(12);
                            }
                            else {
                                completedScanPay(11);
                            }
                        }
                        else{
                            // Any status other than "2" starts exactly one status query, passing
                            // out_trade_no, transaction_id and total_fee in the order
                            // doInBackground reads them.
                            new QueryJiaLianPayStateTask(pay_type).execute(out_trade_no,transaction_id,total_fee);
                        }
                    }
                    else{
                        //服务器返回错误
                        String errorstring = jsonObject.getString("errorstring");
                        Intent intent = new Intent();
                        intent.putExtra("errorstring", errorstring);
                        ScanPayActivity.this.setResult(ScanPayActivity.RESULTCODE_SCANPAY_CANCEL, intent);
                        finish();
                    }
                }catch (Exception e) {
                    // Parse failures and missing keys close the activity without calling
                    // setResult, so the caller receives no errorstring.
                    Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            else{
                Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String authcode = params[0];
            String url = WebPostAndroidWorker.weburl_jialianpaypage;
            // Only the authcode goes through GlobalVar.encodeUtf8; phone and totalfee are appended
            // as they are.
            String requestString = "code=jialian-payment-authcode"
                    + "&phone=" + GlobalVar.current_phone
                    + "&totalfee=" + will_wx_pay_money
                    + "&authcode=" + GlobalVar.encodeUtf8(authcode);

            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);

            // The raw reply, possibly null, is parsed on the UI thread in onPostExecute.
            return webresult;
        }
    }

    /**
     * Follow-up status request for a wx payment whose first reply was "userpaying"; it takes only
     * the out_trade_no.
     */
    private class QueryWeiXinPayStateTask extends AsyncTask<String, Void, String> {
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ScanPayActivity.this,"正在完成支付...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result.compareTo("success") == 0){
                // Success on the wx path is always reported with paytypeid 11.
                completedScanPay(11);
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("errorstring", result);
                ScanPayActivity.this.setResult(ScanPayActivity.RESULTCODE_SCANPAY_CANCEL, intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "success";

            String outTradeNo = params[0];
            String url = WebPostAndroidWorker.weburl_wxpaypage;
            String requestString = "code=wx-pay-query"
                                    + "&phone=" + GlobalVar.current_phone
                                    + "&out_trade_no=" + outTradeNo;

            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);
            if (webresult != null) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(webresult).nextValue();
                    String state = jsonObject.getString("state");
                    if (state.compareTo("success") != 0) {
                        String errorstring = jsonObject.getString("errorstring");
                        result = errorstring;
                    }
                } catch (Exception e) {
                    result = "";
                }
            } else {
                result = "请求失败?";
            }

            return result;
        }
    }

    /**
     * Sends the authcode to the wx endpoint, and the reply's state picks one of three outcomes:
     * "success" finishes, "userpaying" starts one QueryWeiXinPayStateTask, and anything else
     * returns the server's errorstring.
     */
    private class GotoPayByWeiXinTask extends AsyncTask<String, Void, String> {
        //在doInBackground执行前调用
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ScanPayActivity.this,"正在请求支付...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if(result != null) {
                try {
                    JSONObject jsonObject = (JSONObject)new JSONTokener(result).nextValue();
                    String state = jsonObject.getString("state");
                    if (state.compareTo("success") == 0){
                        completedScanPay(11);
                    }
                    else if(state.compareTo("userpaying") == 0){
                        //等待支付中
                        String out_trade_no = jsonObject.getString("out_trade_no");
                        // A missing out_trade_no key throws here and ends in the catch below.
                        new QueryWeiXinPayStateTask().execute(out_trade_no);

                    }
                    else{
                        //服务器返回错误
                        String errorstring = jsonObject.getString("errorstring");
                        Intent intent = new Intent();
                        intent.putExtra("errorstring", errorstring);
                        ScanPayActivity.this.setResult(ScanPayActivity.RESULTCODE_SCANPAY_CANCEL, intent);
                        finish();
                    }
                }catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            else{
                Toast.makeText(getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String authcode = params[0];
            String url = WebPostAndroidWorker.weburl_wxpaypage;
            // Same form as the jialian request, but with code "wx-payment" and posted to
            // weburl_wxpaypage.
            String requestString = "code=wx-payment"
                    + "&phone=" + GlobalVar.current_phone
                    + "&totalfee=" + will_wx_pay_money
                    + "&authcode=" + GlobalVar.encodeUtf8(authcode);

            String webresult = WebPostAndroidWorker.doInBackground(url, requestString);
            return webresult;
        }
    }
}

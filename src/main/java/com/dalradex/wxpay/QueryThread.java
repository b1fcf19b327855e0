/*
 * Runs as a background thread that asks the renew page whether a WeChat order, identified by its
 * out_trade_no, has been paid. It posts the order number through
 * WebPostAndroidWorker.doInBackground. The reply becomes a status code, which is sent to the given
 * Handler as message what=1 with the code in arg1. The result is therefore handled on the
 * Handler's own thread.
 */
package com.dalradex.wxpay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalradex.server.WebPostAndroidWorker;

public class QueryThread extends Thread {
    private Handler mHandler=null;
    private String  this_out_trade_no="";

    public QueryThread(Context cxt,Handler h,String out_trade_no){
        mHandler = h;
        this_out_trade_no = out_trade_no;
    }

    @Override
    public void run() {
        // -1 stays in place when the request returns null, meaning no reply was obtained.
        int flag = -1 ;
        //调用tablet-renew-page.aspx查询微信订单交易状态

        String stringUrl_BuyWxOnline = WebPostAndroidWorker.weburl_renewpage;

        String params = "code=wx-renew-judement&out_trade_no="+this_out_trade_no;
        String result =  WebPostAndroidWorker.doInBackground(stringUrl_BuyWxOnline,params);

        if(result!=null){

            // The comparisons are exact and case-sensitive, so a reply such as "Success" falls
            // into the "other" code 2.
            if(result.compareTo("success")==0){
                flag = 0; // 支付成功
            }else{
                if(result.compareTo("closed")==0) flag = 1;// 订单已关闭
                else
                    flag = 2;// 其他状态
            }
        }
        // arg1 carries the code (-1 no reply, 0 paid, 1 closed, 2 other), arg2 is always -1 and
        // obj is an empty string.
        Message msg = mHandler.obtainMessage(1,flag,-1,"");
        msg.sendToTarget();
    }

    private String dividePayQureyString(String ss){
      String   res = ss;
        if(ss == "REFUND")  res = "转入退款";
        else if(ss == "NOTPAY")  res = "未支付";
        else if(ss == "CLOSED")  res = "已关闭";
        else if(ss == "REVOKED")  res = "已撤销(刷卡支付)";
        else if(ss == "USERPAYING")  res = "用户支付中";
        else if(ss == "PAYERROR")  res = "其他原因，如银行返回失败";
      return res;
    }
}

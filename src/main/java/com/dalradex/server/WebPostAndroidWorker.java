/*
 * Sends form-encoded POST requests to a fixed set of server pages and turns the URL-decoded
 * replies into results for the app. A worker instance is built with a Handler, a work type and a
 * body, and is then started as a thread: the constructor picks the page for the work type, and
 * run() posts the body, parses the reply for that type and reports it as a Handler message, some
 * paths also filling shared fields in GlobalVar. The static doInBackground() makes the same kind
 * of request on the caller's thread and returns the decoded text. printerdoInBackground() first
 * asks the dynamic page whether the main device is online and, depending on the reply, sends the
 * request and broadcasts an offline notice.
 */
package com.dalradex.server;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalradex.fork.GlobalVar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance carries one request, so a new worker is built and started for every call; what
 * run() reports depends only on the fields set in the constructor.
 */
public class WebPostAndroidWorker extends Thread {

	/**
	 * The base address comes from the "fork.server" system property, with a built-in default;
	 * every page URL below is fixed when the class is first loaded, so setting the property later
	 * has no effect.
	 */
	public static final String _webserver_address = System.getProperty("fork.server", "http://203.0.113.60");
	public static final String weburl_welcomepage = _webserver_address + "/tablet-welcome-page.aspx";
	public static final String weburl_connectpermission = _webserver_address + "/tablet-server-page.aspx";
	public static final String weburl_registeruser = _webserver_address + "/tablet-register-user.aspx";
	public static final String weburl_dynamicpage = _webserver_address + "/tablet-dynamic-page.aspx";
	public static final String weburl_paymentpage = _webserver_address + "/tablet-payment-page.aspx";
	public static final String weburl_querypage = _webserver_address + "/tablet-query-page.aspx";
	public static final String weburl_wxpaypage = _webserver_address + "/tablet-wxpay-page.aspx";
	public static final String weburl_senddxpage = _webserver_address + "/tablet-senddx-page.aspx";
	public static final String weburl_xcxxiadanpage = _webserver_address + "/tablet-xcxxiadan-page.aspx";
	public static final String weburl_jialianpaypage = _webserver_address + "/tablet-jialianpay-page.aspx";
	
	public static final String weburl_renewpage = _webserver_address + "/tablet-renew-page.aspx";
	public static final String weburl_messagepage = _webserver_address + "/tablet-message-page.aspx";
	public static final String weburl_workerpage = _webserver_address + "/tablet-worker-page.aspx";
	public static final String weburl_passwordpage = _webserver_address + "/tablet-password-page.aspx";
	public static final String weburl_innpage = _webserver_address + "/tablet-inn-page.aspx";
	
	private static String TAG = "WebPostAndroidWorker";
	
	/**
	 * Receives every result of run(); the success branches use it without a null check, while the
	 * failure branch skips sending when it is null.
	 */
	private Handler mHandler = null;
	
	private int work_type = -1;
	
	private String weburlString = null;
	private String webparamstring = null;
	
	/**
	 * MESSAGE_ERROR is the what-code for failed requests and is also used as an arg filler in
	 * several success messages.
	 */
	public static final int MESSAGE_ERROR = -1;
	public static final int MESSAGE_SUCCESS = 0;
	
	/**
	 * 60000 ms, applied to both connecting and reading, so one request can block for up to about
	 * two minutes.
	 */
	public static final int REQUEST_TIMEOUT = 60*1000;
	/**
	 * Work types 1 to 7 are passed in by callers; the codes from 101 up are the what-values of the
	 * messages run() sends back.
	 */
	public static final int CHECK_CONNECTION = 1;
	public static final int CHECK_USER_PERMISSION = 2;
	public static final int REGISTER_USER = 3;
	public static final int CHANGE_PASSWORD = 4;
	public static final int UPDATE_PASSWORD = 5;
	public static final int SUBMIT_PAYMNET = 6;
	public static final int CHECK_MAIN_PASSWORD = 7;
	public static final int CHECK_CONNECTION_SUCCESS = 101;
	public static final int CHECK_USER_PERMISSION_SUCCESS = 102;
	public static final int CHECK_USER_PERMISSION_UNSUCCESS = 103;
	public static final int SUBMIT_PAYMENT_SUCCESS = 104;
	public static final int SUBMIT_PAYMENT_UNSUCCESS = 105;
	public static final int MESSAGE_UPLOAD_COMPLETE = 106;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 107;
	public static final int CHECK_USER_PERMISSION_SUCCESS_STAFF = 108;
	public static final int CHECK_MAIN_PASSWORD_SUCCESS = 109;
	public static final int CHECK_MAIN_PASSWORD_UNSUCCESS = 110;
	
	/**
	 * Both CHANGE_PASSWORD and UPDATE_PASSWORD go to the password page, and CHECK_MAIN_PASSWORD
	 * shares the login page with CHECK_USER_PERMISSION; any other work type leaves weburlString
	 * null.
	 */
	public WebPostAndroidWorker(Handler handler,int work_type, String webparameterstring)
	{
		mHandler = handler;
		this.work_type = work_type;
		webparamstring = webparameterstring;
		
		if (CHECK_CONNECTION == work_type){
			weburlString = weburl_welcomepage;
		}else if (CHECK_USER_PERMISSION == work_type){
			weburlString = weburl_connectpermission;
		}else if (REGISTER_USER == work_type){
			weburlString = weburl_registeruser;
		}else if ( (CHANGE_PASSWORD == work_type) || (UPDATE_PASSWORD == work_type) ){
			weburlString = weburl_passwordpage;
		}else if (SUBMIT_PAYMNET == work_type){
			weburlString = weburl_paymentpage;
		}else if (CHECK_MAIN_PASSWORD == work_type){
			weburlString = weburl_connectpermission;
		}
	}
	
	@Override
	public void run()
	{
		// connected becomes true only on HTTP 200; a null messagestr marks an I/O failure as
		// opposed to a bad status code.
		boolean connected    = false;
		String  messagestr = "";
		
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(weburlString).openConnection();		
	    	conn.setConnectTimeout(REQUEST_TIMEOUT);
	    	conn.setReadTimeout(REQUEST_TIMEOUT);		    		   
	    	conn.setDoInput(true);		    		
	    	conn.setDoOutput(true);	
	    	conn.setRequestMethod("POST");		    		    	
	    	conn.setUseCaches(false);		    	
	    	conn.setDefaultUseCaches(false);
	    	
	    	// The body is written unchanged, so callers must pass it already as key=value pairs
	    	// joined with '&'.
	    	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		    	
	    	conn.setRequestProperty("Content-Length", String.valueOf(webparamstring.length()));
	    	
	    	OutputStream os = conn.getOutputStream();		    	
	    	os.write(webparamstring.getBytes());
	    	os.close();
	    		    			    	
	    	// Asking for the response code after the body stream is closed is what sends the
	    	// request and waits for the reply.
	    	final int resCode = conn.getResponseCode();		
	    	if (HttpURLConnection.HTTP_OK==resCode)
	    	{		    		
	    		InputStream is = conn.getInputStream();		    	
		    	// The reply is read in 1024-byte chunks, each turned into text with the platform
		    	// default charset, and the whole text is then URL-decoded as UTF-8, so the server
		    	// is expected to send its reply percent-encoded.
		    	byte[] b = new byte[1024];		    					    			    	
		    	StringBuffer temp = new StringBuffer();
		    	int len = 0;
		    	while((len= is.read(b)) != -1)		    		
		    		temp.append(new String(b,0,len));		    				    	
		    	is.close();	
		    	
		    	messagestr = URLDecoder.decode(temp.toString(), "utf-8");
		    	
		    	connected = true;
	    	}
	    	else if (404 == resCode)
	    	{
	    		messagestr = "访问的资源不存在?";
	    		connected = false;
	    	}
	    	else if (408 == resCode)
	    	{
	    		messagestr = "访问网络超时?";
	    		connected = false;
	    	}
	    	else
	    	{
	    		messagestr = "访问服务器失败?";
	    		connected = false;
	    	}
		} catch (IOException e) {
			// Null tells the failure branch that there was no HTTP reply at all, so it substitutes
			// the generic network message.
			messagestr = null;
			e.printStackTrace();
		} finally {
			// The connection is released on every path, including after an exception.
			if (null != conn)
				conn.disconnect();
		}
		
		if ( (true == connected) && (null != messagestr) ){
			
			Log.d(TAG,messagestr);
			
			if (CHECK_CONNECTION == work_type){
				mHandler.obtainMessage(CHECK_CONNECTION_SUCCESS,MESSAGE_SUCCESS,MESSAGE_ERROR,messagestr).sendToTarget();
			}else if (CHECK_USER_PERMISSION == work_type){
				
				// A reply that is not a JSON object, or lacks any key read below, throws and falls
				// into the catch, which reports a generic login failure.
				try{
					JSONTokener jsonTokener = new JSONTokener(messagestr);
					JSONObject infojsonObject = (JSONObject) jsonTokener.nextValue();
					String state = infojsonObject.getString("state");
					// Main-account login: the shared GlobalVar fields are filled from the reply
					// and staff_name is set to a fixed label; the message carries leftdays in
					// arg1, isonemachine in arg2 and oneposstate as obj.
					if (0==state.compareTo("success")){	
						int leftdays = infojsonObject.getInt("leftdays");
						int isonemachine = infojsonObject.getInt("isonemachine");
						String oneposstate = infojsonObject.getString("oneposstate");
						String business_model = infojsonObject.getString("businessmodel");
						
						GlobalVar.tel = infojsonObject.getString("tel");
						GlobalVar.mainpage_url = infojsonObject.getString("mainpage");
						GlobalVar.taobao_url = infojsonObject.getString("taobaourl");
						GlobalVar.one_machine_url = infojsonObject.getString("oneposurl");
						GlobalVar.bluetooth_print_url = infojsonObject.getString("bluetoothprinturl");
						GlobalVar.parper_print_url    = infojsonObject.getString("paperprinturl");
						
						GlobalVar.qqhao = infojsonObject.getString("qqhao");
						GlobalVar.weixinhao = infojsonObject.getString("weixinhao");
						GlobalVar.see_video_url = infojsonObject.getString("seevideourl");
						GlobalVar.oemhao= infojsonObject.getString("oem");
						GlobalVar.cloud_print_url = infojsonObject.getString("cloudprinturl");
						GlobalVar.staff_name = "管理员";
						GlobalVar.business_model = business_model;

						
						mHandler.obtainMessage(CHECK_USER_PERMISSION_SUCCESS,leftdays,isonemachine,oneposstate).sendToTarget();
					}else if (0==state.compareTo("staffsuccess")) {
						String currentphone = infojsonObject.getString("parent");
						String staffname = infojsonObject.getString("staffname");
						int    stafftype = infojsonObject.getInt("opertype");
						String      oneposstate = infojsonObject.getString("oneposstate");
						String business_model = infojsonObject.getString("businessmodel");
						String oem= infojsonObject.getString("oem");
						int isonemachine = infojsonObject.getInt("isonemachine");
						
						GlobalVar.current_phone = currentphone;
						GlobalVar.staff_name = staffname;
						GlobalVar.staff_type = stafftype;
						GlobalVar.oemhao = oem;
						GlobalVar.business_model = business_model;
						
						mHandler.obtainMessage(CHECK_USER_PERMISSION_SUCCESS_STAFF,MESSAGE_SUCCESS,isonemachine,oneposstate).sendToTarget();
					}else if (0==state.compareTo("error")){	
						String errorstring = infojsonObject.getString("errorstring");
						if (0==errorstring.compareTo("zhanghao")){	
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"此帐号不存在?").sendToTarget();
						}
						else if (0==errorstring.compareTo("password")){
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"登录密码不正确?").sendToTarget();
						}else{
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"未知错误?登录失败！").sendToTarget();
						}
					}else if (0==state.compareTo("stafferror")){	
						String errorstring = infojsonObject.getString("errorstring");
						if (0==errorstring.compareTo("password")){
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"员工密码不正确?").sendToTarget();
						}
						else if (0==errorstring.compareTo("isoperator")){
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"此员工不是操作员?").sendToTarget();
						}else if (0==errorstring.compareTo("oneposrenew")) {
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"主帐号已到期，请续费?").sendToTarget();
						}else if (0==errorstring.compareTo("oneposoffline")) {
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"主机未登录?").sendToTarget();
						}
						else{
							mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"未知错误?登录失败！").sendToTarget();
						}
					}else{
						mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"未知错误???").sendToTarget();
					}
				}catch(Exception ex)
				{
					mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,"未知错误?登录失败！").sendToTarget();
					
				}
			}else if (SUBMIT_PAYMNET == work_type){
				// Only the first seven characters, the length of "success", are compared; for the
				// reply "success//Paid 10" temp is "success" and the split yields "Paid 10" as
				// obj. Shorter replies are compared whole so substring cannot throw.
				String temp = messagestr.length() >= 7 ? messagestr.substring(0,7) : messagestr;
				if (0 == temp.compareTo("success")){
					String payment_desc = messagestr.split("//")[1];
					mHandler.obtainMessage(SUBMIT_PAYMENT_SUCCESS,MESSAGE_ERROR,MESSAGE_ERROR,payment_desc).sendToTarget();
				}else{
					// arg1 here is MESSAGE_ERROR+2, which is 1, and obj is the server's full
					// reply.
					mHandler.obtainMessage(SUBMIT_PAYMENT_UNSUCCESS,MESSAGE_ERROR+2,MESSAGE_ERROR,messagestr).sendToTarget();
				}				
			}
			else if (CHECK_MAIN_PASSWORD == work_type){
				// Unlike the payment prefix test, the whole reply must equal "success".
				if (0==messagestr.compareTo("success")){
					mHandler.obtainMessage(CHECK_MAIN_PASSWORD_SUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,null).sendToTarget();
				}else {
					mHandler.obtainMessage(CHECK_MAIN_PASSWORD_UNSUCCESS,MESSAGE_SUCCESS,MESSAGE_SUCCESS,null).sendToTarget();
				}
				
			}else{
				// registering and the password changes: the server's reply as it came, with the work type
				mHandler.obtainMessage(MESSAGE_SUCCESS,work_type,MESSAGE_SUCCESS,messagestr).sendToTarget();
			}
		}else{
			
			// Only I/O failures arrive here with null; status-code failures already carry their
			// own text.
			if (null == messagestr)
				messagestr = "网络异常，请检查网络连接！";
			
			Message msg = null;
			// The text travels in the Bundle under "content" rather than as obj.
			if (null != mHandler) {
				msg = mHandler.obtainMessage(MESSAGE_ERROR);
				Bundle data = new Bundle();
				data.putString("content", messagestr);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * Runs on the calling thread and blocks for the whole request; it returns "" on a non-200
	 * status or an I/O error, so callers cannot tell an empty reply from a failure.
	 */
	public static String doInBackground(String _webserver,String _webparamstring) {
		
		String result = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_webserver).openConnection();		
	    	conn.setConnectTimeout(REQUEST_TIMEOUT);
	    	conn.setReadTimeout(REQUEST_TIMEOUT);		    		   
	    	conn.setDoInput(true);		    		
	    	conn.setDoOutput(true);	
	    	conn.setRequestMethod("POST");		    		    	
	    	conn.setUseCaches(false);		    	
	    	conn.setDefaultUseCaches(false);

	    	conn.setRequestProperty("Charsert", "UTF-8");
	    	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		    	
	    	conn.setRequestProperty("Content-Length", String.valueOf(_webparamstring.length()));
	    	OutputStream os = conn.getOutputStream();		    	
	    	os.write(_webparamstring.getBytes());
	    	os.close();
	    		    			    	
	    	final int resCode = conn.getResponseCode();		
	    	if (HttpURLConnection.HTTP_OK==resCode)
	    	{		    		
	    		InputStream is = conn.getInputStream();		    	
		    	byte[] b = new byte[1024];		    					    			    	
		    	StringBuffer temp = new StringBuffer();
		    	int len = 0;
		    	while((len= is.read(b)) != -1)		    		
		    		temp.append(new String(b,0,len));		    				    	
		    	is.close();	
		    	
		    	Log.d("http",temp.toString());
		    	result = URLDecoder.decode(temp.toString(),"utf-8");
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != conn)
				conn.disconnect();
		}

		return result;
	}
	
	/**
	 * Makes two requests in sequence: the online check always runs first, then the real request
	 * runs or is skipped depending on requestnofeedback.
	 */
	public static String printerdoInBackground(String _webserver,String _webparamstring,boolean requestnofeedback) {
		
		String onlineurl = weburl_dynamicpage;
		// The phone number is read from GlobalVar.current_phone when the call is made, so it must
		// be set first, as the login paths in run() do.
		String onlineparamstring = "code=check-onepos-state"		
				+"&phone="+GlobalVar.current_phone;

		String onlineresult = doInBackground(onlineurl,onlineparamstring);
		
		String result = "";
		
		if (requestnofeedback){
			
			// Only the exact reply "on" counts as online; an empty result from a failed check
			// skips the request.
			if (onlineresult.equals("on")){
				result = doInBackground(_webserver,_webparamstring);
			}
		}else{
			result = doInBackground(_webserver,_webparamstring);
		}
		
		// The offline broadcast goes out whenever the check did not return "on", even when the
		// request was still sent, and it needs GlobalVar.applicationContext to be set.
		if (!onlineresult.equals("on")){
			Intent mainposintent = new Intent();
			mainposintent.setAction("com.dalradex.broadcast.msg.mainposstate");
			mainposintent.putExtra("content", "主机不在线!");
			GlobalVar.applicationContext.sendBroadcast(mainposintent);
		}
		
		return result;
	}
}

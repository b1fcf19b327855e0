/*
 * Collects free-text feedback and posts it to a server. The send menu item strips symbols and
 * whitespace via GlobalVar.clearSpecialSymbols, rejects an empty result, URL-encodes the text and
 * hands a form body to SendMsgTask, which shows a progress dialog, posts in the background and
 * closes the screen only on a "success" reply; any other reply, null included, shows a failure
 * toast and keeps the text for another try.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.ProgressDialogUtil;

import java.net.URLEncoder;

public class MessageActivity extends SwyActivity {
    private EditText et_messageText=null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.message);
		setTitle("反馈消息");  
		ActionBar actionBar = getActionBar();  
		// The mask limits the change to the home-as-up bit, and the XOR sets that bit to the
		// opposite of its current state.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);  		
		et_messageText=(EditText)findViewById(R.id.et_message);
	} 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_menu, menu);
        return super.onCreateOptionsMenu(menu);	
	}   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.sendmessage_item:            
            //----------发送反馈消息------
        	String _message=GlobalVar.clearSpecialSymbols(et_messageText.getText().toString().trim());
        	// Emptiness is checked after trimming and symbol cleaning, so a message of only spaces
        	// or stripped symbols is rejected without starting a task.
        	if(_message.length()<=0){
        		Toast.makeText(MessageActivity.this, "消息不能为空?",Toast.LENGTH_LONG).show();
        		return super.onOptionsItemSelected(item);
        	}
        	try {
        		// Encoding the message keeps characters such as & and = from splitting the form
        		// fields; the phone is inserted unencoded.
        		_message = URLEncoder.encode(_message, "utf-8");
        		new SendMsgTask().execute(
    					"code=message&phone="+GlobalVar.current_phone+
    					"&message="+_message);            
			} catch (Exception e) {
				e.printStackTrace();
			}  
            break;
        }
        return super.onOptionsItemSelected(item);
    }	 		
	/**
	 * 发送反馈消息网络异步任务
	 */
	private class SendMsgTask extends AsyncTask<String, Void, String> {		 
		@Override  
		protected void onPreExecute() {  
		    //更新界面
			ProgressDialogUtil.showProgressDialog(MessageActivity.this,"正在发送数据...");
		}  
		@Override  
		protected void onPostExecute(String result) {  
		    //处理服务器返回来的数据 
            ProgressDialogUtil.dismiss();
		    // The null check covers a missing reply before compareTo is called, sending it to the
		    // failure toast.
		    if(result != null&&result.compareTo("success")==0){ 
                Toast.makeText(MessageActivity.this, "消息发送成功!",Toast.LENGTH_LONG).show();  
				MessageActivity.this.finish();
            }else{ 
                Toast.makeText(MessageActivity.this, "消息发送失败?",Toast.LENGTH_LONG).show();  
            }
		}  
		@Override  
		protected void onCancelled(){  
		    super.onCancelled();  
		}  
		@Override  
		protected String doInBackground(String... url) {
		    // url[0] is the whole form body built in onOptionsItemSelected, posted to the feedback
		    // page.
		    return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_messagepage, url[0]);			
		}  
	}	
}

/*
 * Shows the text from the intent's "content" extra on a dialog-styled screen that touching outside
 * does not close; its OK button finishes the screen.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;

public class ToastDialog extends SwyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.toastdlg);
        
        this.setFinishOnTouchOutside(false);

        Intent i = getIntent();
        String messageString = i.getStringExtra("content");
        
        TextView tv_toastcontent = (TextView)findViewById(R.id.tv_toastcontent);
        tv_toastcontent.setText(messageString);
        
        Button bt_okdlg_okButton = (Button)findViewById(R.id.bt_toastdlg_okay);
        bt_okdlg_okButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {

				finish();
			}
		});  
	}
	
	@Override  
    protected void onDestroy() {  
        super.onDestroy();    
        
        // Runs on every destroy, including after the OK button finishes this screen.
        GlobalVar.applicationContext.brokenThisProgram();
	}
}

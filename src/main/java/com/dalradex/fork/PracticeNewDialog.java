/*
 * Lets the user edit one ordered item's practice note and quantity, then returns it with a result
 * code naming the action. The ChooseItem, an item id and an isdown flag arrive in the intent and
 * go back together with the edited fields. With isdown false the buttons confirm (0x2008) or
 * delete (0x2017). With isdown true the practice is locked, and the buttons confirm, return a
 * quantity (0x2024) or give one away (0x2025). Names picked from GlobalVar.zuofaItems are appended
 * to the note.
 */
package com.dalradex.fork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.structs.ChooseItem;

import java.util.ArrayList;

public class PracticeNewDialog extends SwyActivity {

	private EditText et_practice = null;
	private EditText et_fengliang = null;
	private Button okayButton = null;
	private Button cancelButton = null;
	private Button deleteButton = null;
	private Button songButton = null;
	private ChooseItem chooseItem = null;
	/**
	 * Starts as the item's quantity and takes the last value accepted by the confirm button.
	 */
	private float newcounts = 1;//默认为1
	/**
	 * Practice names copied from GlobalVar.zuofaItems in onCreate; the picker's index maps
	 * straight into this list.
	 */
	private ArrayList<String> namelist = new ArrayList<String>();
	
	/**
	 * When true, the practice field and picker are disabled, delete becomes a return and the gift
	 * button is shown.
	 */
	private boolean _isdown = false;
	private int _itemid = -1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_new_dialog);
		this.setFinishOnTouchOutside(false);
		
		LinearLayout linearLayout_parent = (LinearLayout)findViewById(R.id.ll_mainpractice);
		int marginwidth = (int)getResources().getDimension(R.dimen.popupdialog_width);
		// Caps the dialog at three quarters of the screen: on an 800-pixel screen the limit is
		// 600, so a 700-pixel dimension is narrowed to 600 while 500 is left as laid out.
		int tmp_width = Math.round(GlobalVar.screen_width * 0.75f);
		if(marginwidth>tmp_width)
		{
			ViewGroup.LayoutParams params = linearLayout_parent.getLayoutParams();
			params.width = tmp_width;
			linearLayout_parent.setLayoutParams(params);
		}
		
		Intent intent = getIntent();
		_isdown = intent.getBooleanExtra("isdown", false);
		
		chooseItem = (ChooseItem)intent.getSerializableExtra("choose");
		_itemid = intent.getIntExtra("itemid", -1);
		String foodname = chooseItem.getFoodItem().getName();
		String practice = chooseItem.getPratice();
		newcounts = chooseItem.getCounts();
				
		this.setTitle(foodname);
		TextView title = (TextView)findViewById(R.id.tv_practicetitle);
		title.setText(foodname);
		if(_isdown)
		{
			TextView tv_tuiokay_promit = (TextView)findViewById(R.id.tv_tuiokaypromit);
			String content = this.getResources().getString(R.string.practicetuiokay_promit);
			tv_tuiokay_promit.setText(content);
		}
		
		loadZuoFaTypesDatas();
		
		et_practice = (EditText)findViewById(R.id.et_pratice);		
		et_practice.setText(practice);

		et_practice.setSelectAllOnFocus(true);

        if(_isdown)
        	et_practice.setEnabled(false);
		
		et_fengliang = (EditText)findViewById(R.id.et_fengliang);
		et_fengliang.setText(GlobalVar.getSmartF(newcounts));
		et_fengliang.setSelectAllOnFocus(true);
        if(_isdown)
        	et_fengliang.setSelection(et_fengliang.getText().length());
		
		//作法点击按钮
		okayButton = (Button)findViewById(R.id.bt_countspractice_okay);
		okayButton.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View arg0) {
				String str = et_practice.getText().toString().trim();
				// The note is trimmed and cleaned before comparing, so only a real change is
				// written to the item.
				str = GlobalVar.clearSpecialSymbols(str);
				
				if(!chooseItem.getPratice().equals(str))
				{
					chooseItem.setPratice(str);
				}
				
				str = et_fengliang.getText().toString().trim();
				
				float tmpcounts = 0;
				try{
					tmpcounts = Float.parseFloat(str);
				}catch (Exception e) {
				}
				// Unparseable input leaves tmpcounts at 0, so "abc", "0" or anything above 100000
				// gets a toast while "0.5" is accepted.
				if(tmpcounts>0 && tmpcounts<=100000)
				{
					newcounts = tmpcounts;
					if(chooseItem.getCounts()!=newcounts)
					{
						chooseItem.setCounts(newcounts);
					}
					
					Intent intent = new Intent();
			        intent.putExtra("choose", chooseItem);
			        intent.putExtra("isdown", _isdown);
			        intent.putExtra("itemid", _itemid);
					// The item, flag and unchanged itemid go back together with 0x2008.
					PracticeNewDialog.this.setResult(0x2008, intent);
					finish();
				}else{
					Toast.makeText(PracticeNewDialog.this, "数量无效?",Toast.LENGTH_SHORT).show();
				}
			}
        	
        });
		
	    //取消作法
	    cancelButton = (Button)findViewById(R.id.bt_countspractice_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
        	
        });
		
		deleteButton = (Button)findViewById(R.id.bt_countspractice_delete);
		if(_isdown)
			deleteButton.setText("退品");
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(_isdown)//点击退货按钮时
				{
					String str = et_fengliang.getText().toString().trim();
					
					float tmpcounts = 0;
					try{
						tmpcounts = Float.parseFloat(str);
					}catch (Exception e) {
					}
					// The entered number is the quantity to return and must not exceed the current
					// one: with 3 ordered, 2 is accepted and sent back as the item's count, while
					// 4 is refused.
					if(tmpcounts>0 && tmpcounts<=chooseItem.getCounts())
					{												
						chooseItem.setCounts(tmpcounts);
						
						Intent intent = new Intent();
				        intent.putExtra("choose", chooseItem);
				        intent.putExtra("isdown", _isdown);
				        intent.putExtra("itemid", _itemid);
		    			PracticeNewDialog.this.setResult(0x2024, intent);
		    			finish();
					}else{
						Toast.makeText(PracticeNewDialog.this, "退品数量不得大于原数量?",Toast.LENGTH_SHORT).show();
					}
					
				}else{//点击删除按钮时
					// Delete needs no quantity check; the item goes back as it stands with 0x2017.
					Intent intent = new Intent();
			        intent.putExtra("choose", chooseItem);
			        intent.putExtra("isdown", _isdown);
			        intent.putExtra("itemid", _itemid);
					PracticeNewDialog.this.setResult(0x2017, intent);
					finish();
				}
			}
        	
        });
		
		songButton = (Button)findViewById(R.id.bt_countspractice_zhengsong);
		// Gifting applies only to sent items; besides being hidden otherwise, its handler does
		// nothing unless isdown is set.
		if(!_isdown)
		{
			songButton.setVisibility(View.GONE);
		}
			
		
		songButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(_isdown)//点击赠送按钮时
				{
					String str = et_fengliang.getText().toString().trim();
					
					float tmpcounts = 0;
					try{
						tmpcounts = Float.parseFloat(str);
					}catch (Exception e) {
					}
					// Same bound as a return: the gift quantity must be above 0 and at most the
					// current count, and it replaces the item's count.
					if(tmpcounts>0 && tmpcounts<=chooseItem.getCounts())
					{												
						chooseItem.setCounts(tmpcounts);
							
						Intent intent = new Intent();
					    intent.putExtra("choose", chooseItem);
					    intent.putExtra("isdown", _isdown);
					    intent.putExtra("itemid", _itemid);
			    	    PracticeNewDialog.this.setResult(0x2025, intent);
			    	    finish();
					}else{
						Toast.makeText(PracticeNewDialog.this, "赠送数量不得大于原数量?",Toast.LENGTH_SHORT).show();
					}
						
				}
			}
        	
        });
		
        
        ////普通点击
        Button xunpanbutton = (Button)findViewById(R.id.bt_choosezuofa);
		if(_isdown)
			xunpanbutton.setEnabled(false);
			
		xunpanbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int count = namelist.size();						
				// With no practice names loaded the picker does not open.
				if(count>0){					
					String[] items = new String[count];
					for(int i=0;i<count;i++)
					{
						items[i] = namelist.get(i);
					}
					AlertDialog dlg = new AlertDialog.Builder(PracticeNewDialog.this)
							.setTitle("做法")
							.setItems(items, new DialogInterface.OnClickListener() {//添加列表
								public void onClick(DialogInterface dialog,
										int which) {
									String content = namelist.get(which);
									String tmpstr = et_practice.getText().toString().trim();
						    		//加上做法
									if(tmpstr.length()>0)
									{
										// Picks are appended with a semicolon, e.g. note "A" plus
										// pick "B" gives "A;B", and the cursor then moves to the
										// end.
										tmpstr += ";";
										tmpstr += content;
										et_practice.setText(tmpstr);
									}else{
										et_practice.setText(content);
									}
						    		et_practice.setSelection(et_practice.getText().length());
								}
								
							}).create();
					dlg.show();
				}
			}
        	
        });
	}
	
	private void loadZuoFaTypesDatas(){
		namelist.clear();
		for(int i=0;i<GlobalVar.zuofaItems.size();i++)
		{
			namelist.add(GlobalVar.zuofaItems.get(i).getName());
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Consuming settings, home and back keeps the dialog open until one of its buttons is
		// used.
		boolean endkeydown = (keyCode == KeyEvent.KEYCODE_SETTINGS) | (keyCode == KeyEvent.KEYCODE_HOME) |
    			   (keyCode == KeyEvent.KEYCODE_BACK);
    	if(endkeydown)
    		return true;  
		return super.onKeyDown(keyCode, event);
	}

}

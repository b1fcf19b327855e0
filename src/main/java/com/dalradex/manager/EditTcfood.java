/*
 * Dialog-style screen that creates or changes one set-meal item. It reads "addorupdate" (default
 * true) and, for updates, the existing FoodTaochan under "tcf", then prefills the name, count and
 * unit fields. The fields can also be filled from a food chosen in SelectFoodLand. Confirm
 * validates and cleans the input, builds a new FoodTaochan and returns it under "tcf" with
 * EditTaochanDlg's RESULT_NEW_OKAY or RESULT_UPDATE_OKAY; cancel finishes without setting a
 * result.
 */
package com.dalradex.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FoodTaochan;

public class EditTcfood extends SwyActivity
{
	private EditText et_tcfname=null;
	private EditText et_tcfcounts=null;
	private EditText et_tcfunit=null;
	
	/**
	 * A missing "addorupdate" extra counts as adding.
	 */
	private boolean addorupdate=true;//添加还是修改
	private FoodTaochan foodtaochan=null;
	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		Intent receive=getIntent();
		addorupdate=receive.getBooleanExtra("addorupdate",true);
		if(!addorupdate)
		{
			// Only update mode reads the item; in add mode foodtaochan stays null, and each use of
			// it is guarded by !addorupdate.
			foodtaochan=(FoodTaochan) receive.getSerializableExtra("tcf");
		}
		setContentView(R.layout.edittcf);
		
		// Touches outside the window do not close it, so the user leaves through the buttons or
		// back.
		this.setFinishOnTouchOutside(false);
		LinearLayout ll=(LinearLayout) findViewById(R.id.ll_mainkftypedlg);
		
		//如果屏幕宽度比对话框的宽度小了，就调整对话框的尺寸，如果不是这样，就不用调整
		int dialog_width=(int)getResources().getDimension(R.dimen.popupdialog_width);
		// For example, a screen width of 600 with a dialog dimension of 700 gives a width of 450;
		// a screen at least as wide as the dimension keeps the layout width.
		if(GlobalVar.screen_width<dialog_width)
		{
			ViewGroup.LayoutParams params=ll.getLayoutParams();
			params.width=GlobalVar.screen_width*3/4;//四分之三屏幕
			ll.setLayoutParams(params);
		}
		
		TextView tvtitle=(TextView) findViewById(R.id.tv_ftypetitle);
		if(addorupdate)
		{
			this.setTitle("添加套餐菜品");
			tvtitle.setText("添加套餐菜品");
		}
		else
		{
			this.setTitle("修改套餐菜品");
			tvtitle.setText("修改套餐菜品");
		}
	
		
		et_tcfname=(EditText) findViewById(R.id.et_tcfname);
		et_tcfcounts=(EditText) findViewById(R.id.et_tcfcounts);
		et_tcfunit=(EditText) findViewById(R.id.et_tcfunit);
		if(!addorupdate)
		{
			et_tcfname.setText(foodtaochan.getName());
			et_tcfcounts.setText(String.valueOf(foodtaochan.getCount()));
			et_tcfunit.setText(foodtaochan.getUnit());
		}
		
		Button btchoosefood=(Button) findViewById(R.id.bt_choosefood);
		btchoosefood.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//添加或者修改套餐的菜品名称
				Intent intent=new Intent(EditTcfood.this,SelectFoodLand.class);
				// onActivityResult matches request code 4097 together with result code 8233.
				startActivityForResult(intent,4097);
			}
		});
		
		Button btokay=(Button) findViewById(R.id.bt_auftype_okay);
		btokay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//检查一下  菜品名称是不是空的
				String name=et_tcfname.getText().toString();
				name=GlobalVar.clearSpecialSymbols(name);
				String strcount=et_tcfcounts.getText().toString();
				// A parse failure leaves count at 0, which the range check below rejects.
				float count=0;
				try
				{
					count=Float.parseFloat(strcount);
				}catch(Exception e){}
				String unit_str=et_tcfunit.getText().toString();
				string_process:
				{
					unit_str=GlobalVar.clearSpecialSymbols(unit_str);
					if(unit_str.length()==0)
					{
						unit_str="份";
					}
				}
				
				// Rejects an empty cleaned name, a count at or below 0, and a count above 1000:
				// "2.5" passes, while "0" or "1500" shows the toast and keeps the dialog open.
				if(name.length()>0&&!(count<=0.0f)&&!(count>1000))
				{
					// This local shadows the field, so the original id is read through
					// EditTcfood.this; in add mode no id is set here and EditTaochanDlg assigns
					// one.
					FoodTaochan foodtaochan=new FoodTaochan();
					if(!addorupdate)
					{
						foodtaochan.setId(EditTcfood.this.foodtaochan.getId());
					}
					foodtaochan.setName(name);
					foodtaochan.setCount(count);
					foodtaochan.setUnit(unit_str);
					
					//返回
					Intent intent=new Intent();
					intent.putExtra("tcf", foodtaochan);
					if(addorupdate)
					{
						EditTcfood.this.setResult(EditTaochanDlg.RESULT_NEW_OKAY, intent);
					}
					else
					{
						EditTcfood.this.setResult(EditTaochanDlg.RESULT_UPDATE_OKAY, intent);
					}
					
					finish();
				}
				else
				{
					Toast.makeText(EditTcfood.this, "菜品名称为空或者有无效字符，且数量不能小雁0", Toast.LENGTH_LONG).show();
					
				}
			}
		});
		
		
		Button btcancel=(Button) findViewById(R.id.bt_auftype_cancel);
		btcancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				EditTcfood.this.finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Prefills the fields from the chosen FoodItem and resets the count to 1, overwriting
		// anything already typed; other results leave the fields untouched.
		if(requestCode==4097&&resultCode==8233&&data!=null)
		{
			FoodItem fooditem=(FoodItem)data.getSerializableExtra("fooditem");
			et_tcfname.setText(fooditem.getName());
			et_tcfcounts.setText("1");
			et_tcfunit.setText(fooditem.getUnit());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}

/*
 * Edits a dish's list of tastes held as plain strings. The "tasteslist" extra is decoded and each
 * entry is shown as a row. Entries can be deleted, typed in, or picked from names copied from
 * GlobalVar.zuofaItems. Every change redraws all rows from tasteslist, and each row's view id is
 * its list index as of the last redraw. Confirm joins the entries with "/" and returns them with
 * result code 6, even when the list is empty.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;

import java.util.ArrayList;
import java.util.List;

//编辑菜品口味
public class EditTastesDlg extends SwyActivity
{
	private LinearLayout main_listLayout=null;
	
	/**
	 * Entries in display order; duplicates are allowed because neither add path checks for them.
	 */
	private List<String> tasteslist=new ArrayList<String>();
	private String tastesstring="";
	/**
	 * Choice names are copied from GlobalVar.zuofaItems once in onCreate, so later changes to that
	 * list are not seen by this activity.
	 */
	private ArrayList<String> namelist=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// In landscape the window is narrowed to half the screen width; portrait keeps the
			// layout's width.
			lp.width=GlobalVar.screen_width/2;
			
			getWindow().setAttributes(lp);
		}	
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		
		// Reuses the set-meal layout, of which only the list container and the confirm button are
		// used here.
		setContentView(R.layout.edittaochanfoods);
		setTitle("菜品口味编辑");
		
		ActionBar actionbar=getActionBar();
		actionbar.setDisplayOptions(actionbar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		Intent receive=getIntent();
		tastesstring=receive.getStringExtra("tasteslist");
		
		main_listLayout=(LinearLayout) findViewById(R.id.foods_list_layout);
		tasteslist=GlobalVar.DecodeTastes(tastesstring);
		showTastesDatas();
		
		
		Button btokay=(Button) findViewById(R.id.bt_auftype_okay);
		btokay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finishThisActivity();
			}
		});
		
		//装入做法信息
		loadZuoFaTypesDatas();
	}
	
	private void showTastesDatas()
	{
		// Rebuilding renumbers the row ids, which keeps them equal to the current indices after a
		// deletion.
		main_listLayout.removeAllViews();
		for(int i=0;i<tasteslist.size();i++)
		{
			String taste=tasteslist.get(i);
			addItemToTablelayout(main_listLayout, i, taste);
		}
	}
	
	private void addItemToTablelayout(LinearLayout parentlayout,int count,String onetaste)
	{
		View item_view=getLayoutInflater().inflate(R.layout.columns_one, null);
		item_view.setClickable(true);
		// The row is identified by index, not content: after index 0 is deleted from ["a","b"],
		// the redraw gives "b" id 0.
		item_view.setId(count);
		item_view.setOnClickListener(new onFoodItemClickListener());
		TextView tv_2kweisu=(TextView)item_view.findViewById(R.id.tv_data1);
		tv_2kweisu.setText(onetaste);
	
		parentlayout.addView(item_view);
		
		//下面是添加一道横线
		View view=new View(this);
	
		view.setBackgroundColor(Color.DKGRAY);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
		view.setLayoutParams(params);
		
		parentlayout.addView(view);
	}
	

	
	private class onFoodItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			final int id=arg0.getId();
			new AlertDialog.Builder(EditTastesDlg.this)
			.setItems(R.array.show_delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if(which==0)
					{
						// id is an int, so this calls List.remove(int index) rather than
						// remove(Object); it relies on the last redraw having kept ids equal to
						// indices.
						tasteslist.remove(id);
						showTastesDatas();
					}
				}
			})
			.create().show();
		}
		
	}
	
	private void finishThisActivity()
	{
		String list="";
		// For example, ["a","b"] becomes "a/b", and an empty list gives "".
		for(int i=0;i<tasteslist.size();i++)
		{
			if(i>0)
			{
				list+="/";
			}
			
			String onetaste=tasteslist.get(i);
			list+=onetaste;
		}
	
		//传一个意图，回传
		Intent intent=new Intent();
		intent.putExtra("tasteslist", list);
		// Result code 6 carries the joined string under "tasteslist", whether or not it is empty.
		this.setResult(6, intent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(R.menu.add_tastes_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();//结束当前的Activity
			break;
			
		case R.id.add_tas_item:
		{
			final EditText et=new EditText(this);
			new AlertDialog.Builder(this)
			.setTitle("请输入做法名称")
			.setView(et)
			.setIcon(R.drawable.a_content_new2)
			.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String txt = et.getText().toString();
					// Symbols are stripped before the emptiness check, so input made only of
					// stripped characters is discarded.
					txt=GlobalVar.clearSpecialSymbols(txt);
					if(!txt.isEmpty())
					{
						tasteslist.add(txt);
						showTastesDatas();
					}
				}
			})
			.setNegativeButton("取消", null)
			.setCancelable(false)
			.show();
		}
			break;
		case R.id.select_tas_item:
		{
			//选择做法种类
			int total_count = namelist.size();
			// When no choice names are loaded, no dialog is shown, but the menu item still counts
			// as handled.
			if(total_count>0)
			{
				String items[] = new String[total_count];
				for (int i = 0; i < total_count; i++)
				{
					items[i] = namelist.get(i);
				}
				new AlertDialog.Builder(EditTastesDlg.this).setTitle("做法口味")
						.setItems(items, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// which is a position in items, which was filled in namelist
								// order, so it indexes namelist directly.
								String name = namelist.get(which);
								tasteslist.add(name);
								showTastesDatas();
							}
						}).create().show();
			}
			
		}
			return true;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//装入做法数据
	private void loadZuoFaTypesDatas()
	{
		// Cleared first so that a repeated call does not append duplicate names.
		namelist.clear();
		for (int i = 0; i < GlobalVar.zuofaItems.size(); i++)
		{
			String name = GlobalVar.zuofaItems.get(i).getName();		
			namelist.add(name);
		}
	}
}

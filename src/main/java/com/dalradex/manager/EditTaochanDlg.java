/*
 * Lets the user edit the dishes that make up a set meal. The "taochanlist" extra is decoded into
 * FoodTaochan items in taochanfoodlist, and each item is drawn as a row. Adding (from the options
 * menu) and updating (by tapping a row) both launch EditTcfood with REQUESTCODE_EDIT_TAOCHAN, and
 * onActivityResult merges the returned item into the list by its id. Every change redraws all rows
 * from the list, so view ids mirror item ids. Confirm encodes the list back to a string and
 * returns it with result code 5, but only when at least one item exists.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FoodTaochan;

import java.util.ArrayList;
import java.util.List;

//菜品套餐明细编辑对话框
public class EditTaochanDlg extends SwyActivity
{
	/**
	 * One request code serves both add and update launches, so onActivityResult tells them apart
	 * by result code, not request code.
	 */
	public static final int REQUESTCODE_EDIT_TAOCHAN=0;
	/**
	 * EditTcfood sets these result codes; RESULT_NEW_OKAY makes onActivityResult assign a fresh id
	 * and append the item, while RESULT_UPDATE_OKAY copies fields onto the matching item.
	 */
	public static final int RESULT_NEW_OKAY=1;//新增肯定了
	public static final int RESULT_UPDATE_OKAY=2;//修改肯定了
	
	private LinearLayout main_listLayout=null;
	/**
	 * Working copy of the items: it is replaced in onCreate by the decoded extra, edited in place
	 * afterwards, and encoded only in finishThisActivity.
	 */
	private List<FoodTaochan> taochanfoodlist=new ArrayList<FoodTaochan>();
	private String taochanfoodstring="";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// In landscape the window is narrowed to half the screen width, e.g. 1280 becomes 640
		// pixels; portrait keeps the layout's width.
		if(GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.width=GlobalVar.screen_width/2;
			
			getWindow().setAttributes(lp);
		}	
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		
		setContentView(R.layout.edittaochanfoods);
		setTitle("套餐菜品明细编辑");
		
		
		ActionBar actionbar=getActionBar();
		// setDisplayOptions changes only the bits in the mask, so XOR-ing the current options
		// flips the home-as-up flag from its present state; presses on it are handled in
		// onOptionsItemSelected.
		actionbar.setDisplayOptions(actionbar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		
		Intent receive=getIntent();
		taochanfoodstring=receive.getStringExtra("taochanlist");
		
		
		
		main_listLayout=(LinearLayout) findViewById(R.id.foods_list_layout);
		
		// Decoding follows the lookup of main_listLayout because showTaochanFoodsDatas draws
		// straight into it.
		taochanfoodlist=GlobalVar.DecodeTaochanList(taochanfoodstring);
		showTaochanFoodsDatas();
		
		Button btokay=(Button) findViewById(R.id.bt_auftype_okay);
		btokay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finishThisActivity();
			}
		});
		
	}
	
	private void showTaochanFoodsDatas()
	{
		// Old rows are cleared first; without this, each redraw would append a second copy after
		// the earlier rows.
		main_listLayout.removeAllViews();
		for(int i=0;i<taochanfoodlist.size();i++)
		{
			FoodTaochan foodtaochan=taochanfoodlist.get(i);
			addItemToTablelayout(main_listLayout, foodtaochan);
		}
	}
	
	private void addItemToTablelayout(LinearLayout parentlayout,FoodTaochan foodtaochan)
	{
		View item_view=getLayoutInflater().inflate(R.layout.columns_three, null);
		item_view.setClickable(true);
		// The item id becomes the view id so the click listener can find the item again through
		// getFoodTaochanById; two items with the same id would both resolve to the first match.
		item_view.setId(foodtaochan.getId());
		item_view.setOnClickListener(new onFoodItemClickListener());
		TextView tv_2kweisu=(TextView)item_view.findViewById(R.id.tv_data1);
		tv_2kweisu.setText(foodtaochan.getName());
		
		TextView tv_2kgongsu=(TextView)item_view.findViewById(R.id.tv_data2);
		tv_2kgongsu.setText(String.valueOf(foodtaochan.getCount()));
		
		TextView tv_4kgong=(TextView)item_view.findViewById(R.id.tv_data3);
		tv_4kgong.setText(foodtaochan.getUnit());
		
		parentlayout.addView(item_view);
		
		//下面是添加一道横线
		View view=new View(this);
		// Each row is followed by a one-pixel dark gray divider view.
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
			new AlertDialog.Builder(EditTaochanDlg.this)
			.setItems(R.array.show_delete_update3, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Option 0 edits and option 1 deletes; any other option index does nothing.
					if(which==0)
					{
						updateOneItem(id);
					}
					else if(1==which)
					{
						deleteOneItem(id);
					}
				}
			})
			.create().show();
		}
		
	}
	
	private void deleteOneItem(int id)
	{
		// The item is found by id and removed as an object; an id with no match is ignored and
		// nothing is redrawn.
		FoodTaochan foodtaochan=getFoodTaochanById(id);
		if(foodtaochan!=null)
		{
			taochanfoodlist.remove(foodtaochan);
			showTaochanFoodsDatas();
		}
	}
	
	private void updateOneItem(int id)
	{
		FoodTaochan foodtaochan=getFoodTaochanById(id);
		if(foodtaochan!=null)
		{
			Intent intent=new Intent(this,EditTcfood.class);
			// With false, EditTcfood prefills its fields from "tcf" and returns RESULT_UPDATE_OKAY
			// carrying the same id.
			intent.putExtra("addorupdate",false);//是修改
			intent.putExtra("tcf", foodtaochan);
			startActivityForResult(intent, REQUESTCODE_EDIT_TAOCHAN);
		}
	}
	
	/**
	 * Linear scan that returns the first item with this id, or null if none matches.
	 */
	private FoodTaochan getFoodTaochanById(int id)
	{
		for(FoodTaochan tc:taochanfoodlist)
		{
			if(id==tc.getId())
			{
				return tc;
			}
		}
		return null;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Cancelled or unrecognised results match neither branch and leave the list unchanged.
		if(requestCode==REQUESTCODE_EDIT_TAOCHAN&&resultCode==RESULT_NEW_OKAY&&data!=null)
		{
			FoodTaochan foodtaochan=(FoodTaochan) data.getSerializableExtra("tcf");
			//取一个比现有id都大的id，保证不重复
			int newid=0;
			// newid stays one above the largest id seen: ids 0, 3, 1 give 1, then 4, then still 4;
			// an empty list gives 0.
			for(FoodTaochan tc:taochanfoodlist)
			{
				if(tc.getId()>=newid)
				{
					newid=tc.getId()+1;
				}
			}
			foodtaochan.setId(newid);
			taochanfoodlist.add(foodtaochan);
			showTaochanFoodsDatas();
		}
		else if(requestCode==REQUESTCODE_EDIT_TAOCHAN&&resultCode==RESULT_UPDATE_OKAY&&data!=null)
		{
			FoodTaochan foodtaochan=(FoodTaochan) data.getSerializableExtra("tcf");
			
			
			// Fields are copied onto the existing object instead of replacing it, so the item
			// keeps its position; if the id is no longer present, the result is dropped.
			FoodTaochan old_foodtaochan=getFoodTaochanById(foodtaochan.getId());
			if(old_foodtaochan!=null)
			{
				//证明找到了  修改
				old_foodtaochan.setName(foodtaochan.getName());
				old_foodtaochan.setCount(foodtaochan.getCount());
				old_foodtaochan.setUnit(foodtaochan.getUnit());
				showTaochanFoodsDatas();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void finishThisActivity()
	{
		// Items are encoded as name/count/unit and joined by "//": ("Rice", 2, "") and ("Soup", 1,
		// "bowl") give "Rice/2.0/份//Soup/1.0/bowl", because a float concatenates with its decimal
		// part.
		String list="";
		for(int i=0;i<taochanfoodlist.size();i++)
		{
			if(i>0)
			{
				list+="//";
			}
			
			FoodTaochan foodtaochan=taochanfoodlist.get(i);
			String name=foodtaochan.getName();
			float count=foodtaochan.getCount();
			String unit=foodtaochan.getUnit();
			// Cleaning runs on every item, including those decoded from the input string that were
			// never edited in EditTcfood.
			name=GlobalVar.clearSpecialSymbols(name);
			unit=GlobalVar.clearSpecialSymbols(unit);
			if(unit.length()==0)
			{
				unit="份";
			}
			
			String onefood_string=name+"/"+count+"/"+unit;
			list+=onefood_string;
		}
		if(list.length()>0)
		{
			//传一个意图，回传
			Intent intent=new Intent();
			intent.putExtra("taochanlist", list);
			// Result code 5 carries the string under "taochanlist"; leaving through the home
			// button finishes without setting a result.
			this.setResult(5, intent);
			finish();
		}
		else
		{
			// An empty list blocks confirmation and the activity stays open.
			Toast.makeText(this, "请至少添加一个套餐明细", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(R.menu.add_menu, menu);
		// Retitles the first entry of the inflated add menu for this screen.
		MenuItem subject=menu.getItem(0);
		subject.setTitle("添加菜品");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			// After finishing, control breaks out to the superclass handler's return value.
			finish();//结束当前的Activity
			break;
			
		case R.id.addtion_item:
		{
			Intent intent=new Intent(this,EditTcfood.class);
			// true makes EditTcfood return RESULT_NEW_OKAY; whatever id the item carries is
			// replaced in onActivityResult.
			intent.putExtra("addorupdate",true);
			startActivityForResult(intent, REQUESTCODE_EDIT_TAOCHAN);
			
		}
			return true;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

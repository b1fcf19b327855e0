/*
 * Shows every food grouped under its food type as a tappable list and returns the tapped food to
 * the caller. onCreate sets full screen, the orientation from GlobalVar.is_landscape and the up
 * button, then loadAllFoodsDatas builds one section per type from GlobalVar.ftypeItems and
 * GlobalVar.foodItems, with addItemToTablelayout adding each food row. Each row's view id holds
 * its food id, which the click listener turns back into a FoodItem, puts in the result intent and
 * then ends the activity.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;

public class SelectFoodActivity extends SwyActivity {

	private LinearLayout main_listLayout = null;
	
	private LayoutInflater  factory = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏，隐藏状态栏
		
		if (GlobalVar.is_landscape)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
		
		setContentView(R.layout.selectfood_activity);
		setTitle("选择菜品");
		{
			ActionBar T=getActionBar();
			// The mask limits the change to DISPLAY_HOME_AS_UP, and XOR flips that bit from its
			// current value, so the up arrow ends up in the opposite state to the one it had
			// before.
			T.setDisplayOptions( //异或切换返回上级图标的显示
			T.getDisplayOptions()
			 ^T.DISPLAY_HOME_AS_UP,T.DISPLAY_HOME_AS_UP);

	        factory = LayoutInflater.from(this);
			
			main_listLayout = (LinearLayout)findViewById(R.id.choose_list_layout);
			
			// The list is built once here and reads the shared GlobalVar lists as they stand when
			// the screen opens.
			loadAllFoodsDatas();
	        
			return;
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id=item.getItemId();
		// Up finishes the screen without calling setResult, so no food extra reaches the caller.
		if (id==android.R.id.home)
		{
			this.finish();  
		}

		return super.onOptionsItemSelected(item);
	}
	
	private class onFoodItemClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int valueid = v.getId();

			// The tapped view's id was set to the food id in addItemToTablelayout, so it maps
			// straight back to the food.
			FoodItem fooditem=GlobalVar.getFoodItemByid(valueid);
			
			if (fooditem==null)
				return; //没找到就不处理了
    
    		Intent intent = new Intent();//先开始生成一个空数据，然后往里边填东西
        	intent.putExtra("fooditem", fooditem);//需要可序列化
    		// The caller must check for result code 8233 and read the FoodItem from the "fooditem"
    		// extra.
    		setResult(8233,intent);
        	finish();
		}
	}
	
	public void loadAllFoodsDatas()
	{
		int i; 
		
		// Clearing first keeps a second call from stacking duplicate sections.
		main_listLayout.removeAllViews();
		
		LinearLayout view_tb = null;
		View view = null;

	     int m=0;//行序号，在tablelayout里是child的序号
	     
         // Types appear in GlobalVar.ftypeItems order and foods within a type in
         // GlobalVar.foodItems order; a type whose id is 10000 is never shown here.
         for (FtypeItem ftypeitem: GlobalVar.ftypeItems)
         {
        	i=ftypeitem.getId();
             if (10000 == i)
                 continue;
             
             int j = 0;
        	 int k = 0; 
        	 
             //fooditems
             for (FoodItem fooditem: GlobalVar.foodItems)
             {
                 if (i == fooditem.getFtypeid())
                 {
                	// j counts this type's foods so far, so the section header and its inner table
                	// are inflated only on the first match; for a type with foods at positions 2
                	// and 5, the section is made at 2 and reused at 5.
                	if (j == 0)
                    {
                         //add ftype
                		
                		view = factory.inflate(R.layout.choosed_list_item,null);
    					TextView tv_choosename = (TextView) view.findViewById(R.id.tv_choosename);
    					tv_choosename.setText(ftypeitem.getName());
    					 
    					view_tb=(LinearLayout) view.findViewById(R.id.tb_choosetable);
                    }
                 
                	addItemToTablelayout(view_tb,m,k,fooditem,true);
                	
                    m++;
                    j++;
                }
                k++;
            }
            // A section is attached only if it received at least one food, so types without foods
            // leave no empty heading.
            if (j > 0)
            {
                //add ftype
            	
            	main_listLayout.addView(view);
            }
        }

	}
	
	/**
	 * Adds one tappable food row to the given table, followed by a one-pixel dark gray separator
	 * that spans the full width.
	 */
	public void addItemToTablelayout(LinearLayout view_tb,int m,int k,FoodItem fooditem,boolean canclickitem)
	{
		//column
     	LayoutInflater inflaterx = getLayoutInflater();
		TextView tv_data; 

		//java.lang.IllegalArgumentException: The specified child already has a parent. 
		//You must call removeView() on the child's parent first.
		View view=inflaterx.inflate(R.layout.columns_one,null);
		
		view.setClickable(true);
		// The food id doubles as the view id so the click listener can find the food without a
		// separate map.
		view.setId(fooditem.getId());//id就是菜品id
		view.setOnClickListener(new onFoodItemClickListener());
 
		tv_data=(TextView) view.findViewById(R.id.tv_data1);
		String fooditemname=fooditem.getName();
		tv_data.setText(fooditemname);//columns_one
		
		view_tb.addView(view);
		
		//分隔线
		View view_interval_bar=new View(this);
		view_interval_bar.setBackgroundColor(Color.DKGRAY);
		view_interval_bar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));//public static final int FILL_PARENT = -1;
		view_tb.addView(view_interval_bar);
	}

}

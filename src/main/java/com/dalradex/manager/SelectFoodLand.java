/*
 * Lets the user pick a food in two panes, a list of food types and, in the embedded FoodFragment,
 * the foods of the chosen type, and returns the tapped food to the caller. The "forstock" and
 * "stockorunstock" intent extras decide whether type 10000 is listed and whether foods are
 * filtered by presence in GlobalVar.stockItems. loadFoodTypesDatas fills the type lists, picks the
 * type to highlight and asks the fragment to load it; tapping a type reloads the fragment and
 * redraws the type list. Tapping a food calls back into selectedThisOne, which puts the FoodItem
 * in the result and finishes.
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

import androidx.fragment.app.Fragment;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.StockItem;

import java.util.ArrayList;
import java.util.List;

public class SelectFoodLand extends SwyFragmentActivity {
	
	/**
	 * idlist, namelist and showstringlist are filled together in loadFoodTypesDatas, so index i in
	 * each describes the same type; a type row's view id is that index.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	private List<String> showstringlist= new ArrayList<String>();
	
	/**
	 * When true, type 10000 is listed and foods are filtered by whether they appear in
	 * GlobalVar.stockItems.
	 */
	private boolean _forstock=false;
	private boolean _stockorunstock=false;//显示库存表中的菜品，还是非库存表的
	
	/**
	 * Position of the highlighted type in idlist, or -1 when no type is listed.
	 */
	private int _currentitemindex=-1;
	private LinearLayout main_listLayout = null;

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
		
		setContentView(R.layout.selectfood_land);
		setTitle("选择菜品");

		ActionBar T=getActionBar();
		// XOR under the DISPLAY_HOME_AS_UP mask flips only the up-arrow bit, leaving it opposite
		// to its current state.
		T.setDisplayOptions( //异或切换返回上级图标的显示
		T.getDisplayOptions() ^T.DISPLAY_HOME_AS_UP,T.DISPLAY_HOME_AS_UP);
		
        Intent intent=getIntent();
        // Both flags default to false, which lists every type except 10000 and shows all foods of
        // a type.
        _forstock= intent.getBooleanExtra("forstock",false);
        _stockorunstock= intent.getBooleanExtra("stockorunstock",false);
 
        main_listLayout = (LinearLayout)findViewById(R.id.ftypes_list_layout);
		
		loadFoodTypesDatas();

		return;
	}
	
	
    private void loadFoodTypesDatas()
    {
    	idlist.clear();
    	namelist.clear();
    	showstringlist.clear();

        // Type 10000 is added only when _forstock is set; every other type is added, in
        // GlobalVar.ftypeItems order.
        for (FtypeItem ftypeitem: GlobalVar.ftypeItems)
        {
             int ftypeid=ftypeitem.getId();
             if (10000 == ftypeid)
             {
                 if (_forstock)
                 {
                     String showstring=ftypeitem.getName();
                     showstringlist.add(showstring);

                     idlist.add(ftypeid);
                     namelist.add(showstring);
                 }
                 continue;
             }
             String showstring=ftypeitem.getName();
             showstringlist.add(showstring);

             idlist.add(ftypeid);
             namelist.add(showstring);
         }
        
        // The fragment is found by its layout id, and its view must already exist because
        // loadFoodsByFtype fills views made in its onCreateView.
        FoodFragment fragment=(FoodFragment) getSupportFragmentManager().findFragmentById(R.id.foodfragment);
        //这里能获取fragment
        
        int last_ftypeid=fragment.getChooseFtypeid();
        
        // The previously shown type stays selected if still listed, otherwise the first listed
        // type is used; with idlist [3, 5, 7], a last type of 5 keeps 5 and the initial -1 falls
        // back to 3. With no types, ftypeid stays -1.
        int ftypeid=-1;
        if (idlist.size()>0)
        {
            boolean bfound=false;
	        for (int i=0;i<idlist.size();i++)
	        {
	            // Comparing the int with the Integer from the list unboxes it, so values are
	            // compared rather than references.
	            if (last_ftypeid==idlist.get(i))
	            {
	                bfound=true;
	                break;
	            }
	        }
	        if (bfound)
	        {
	            ftypeid=last_ftypeid;
	        }
	        else
	        {
	            ftypeid=idlist.get(0);
	            
	        }
        }
        else
        {
        	_currentitemindex=-1;            
        }
        
        // The whole type list is rebuilt so that only the chosen type's row carries the selected
        // colours.
        main_listLayout.removeAllViews();

        for (int i=0;i<(idlist.size());i++)
        {
            boolean b_choosed=false;
            if (idlist.get(i)==ftypeid)
            {
                b_choosed=true;
            }
            
            addItemToTablelayout(main_listLayout,i,i,b_choosed);
            
            if (b_choosed)
            {
            	_currentitemindex=i;
            }
        }
        
       	// The fragment loads even when ftypeid is -1, clearing its food list and updating the
       	// subtitle with however many foods carry that id.
       	fragment.loadFoodsByFtype(ftypeid,_forstock,_stockorunstock);
       	
        return;
    }
    
    /**
     * Inflates one type row whose id is k, its index into the parallel lists, so the click
     * listener can recover the tapped type; the selected row gets a steel blue background with
     * white text, others the row selector with black text, and a one-pixel dark gray separator
     * follows each row.
     */
    private void addItemToTablelayout(LinearLayout main_listLayout,int m,int k,boolean bselected)
	{
		//column
     	LayoutInflater inflaterx = getLayoutInflater();
            
        View view=inflaterx.inflate(R.layout.columns_one,null);
	    view.setClickable(true);
	    view.setId(k);//id就是ftyp在idlist中的次序号
	    view.setOnClickListener(new onFtypeItemClickListener());
	        
	    TextView tv_data=(TextView) view.findViewById(R.id.tv_data1);
	    tv_data.setText(showstringlist.get(k));//columns_one
	           
	    if (bselected)
	    {
	    	view.setBackgroundColor(getResources().getColor(R.color.steelblue));
	    	tv_data.setTextColor(Color.WHITE);
	    }
	    else
	    {
	    	view.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
	    	tv_data.setTextColor(Color.BLACK);
	            
	    }
	    
	    main_listLayout.addView(view);

		//分隔线
		View view_interval_bar=new View(this);
		view_interval_bar.setBackgroundColor(Color.DKGRAY);
		view_interval_bar.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, 1));//public static final int FILL_PARENT = -1;
		main_listLayout.addView(view_interval_bar);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id=item.getItemId();
		if (id==android.R.id.home)
		{
			finish();  
		}

		return super.onOptionsItemSelected(item);
	}
	
    
    private class onFtypeItemClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The view id is the row's index in idlist, set in addItemToTablelayout.
			_currentitemindex = v.getId();
			
			int ftypeid=idlist.get(_currentitemindex);

			FoodFragment fragment=(FoodFragment) getSupportFragmentManager().findFragmentById(R.id.foodfragment);
			fragment.loadFoodsByFtype(ftypeid,_forstock,_stockorunstock);
			
			//然后这里找到主点击那个Layout，清空后重画
            main_listLayout.removeAllViews();
            
            for (int i=0;i<idlist.size();i++)
            {    
                boolean b_choosed=false;
                if (idlist.get(i)==ftypeid)
                {
                    b_choosed=true;
                }
                addItemToTablelayout(main_listLayout,i,i,b_choosed);
            }

		}
	}
    
    
    /**
     * Pane listing the foods of one type; it keeps the current type id so the activity can restore
     * the selection when the type list is reloaded.
     */
    public static class FoodFragment extends Fragment
	{
    	/**
    	 * Stays -1 until loadFoodsByFtype first runs, which makes the activity fall back to the
    	 * first listed type.
    	 */
    	private int _ftypeid=-1;
    	private LinearLayout main_listLayout = null;
    	
    	private LayoutInflater  factory = null;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
		}
		
		@Override    
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The inflater and list container saved here are used by loadFoodsByFtype and
			// addItemToTablelayout, so those must not run before this view is created.
			factory = inflater;
			
			View viewtop = inflater.inflate(R.layout.foods, container, false);//初始里边没有东西
			
			main_listLayout = (LinearLayout)viewtop.findViewById(R.id.foods_list_layout);
			
			return viewtop;
		}
		
		public  int getChooseFtypeid()
		{
		    return _ftypeid;
		}
		
		/**
		 * Linear scan of GlobalVar.stockItems that returns true at the first entry whose foodid
		 * matches.
		 */
		private boolean checkFoodIsStockFood(int foodid)
		{
		    boolean btemp=false;
		    
		    for (StockItem stockitem: GlobalVar.stockItems)
	        {
	            if (stockitem.foodid==foodid)
	            {
	                btemp=true;
	                break;
	            }
	        }
		    
		    return btemp;
		}
		
		public void  loadFoodsByFtype(int ftypeid,boolean forstock,boolean stockorunstock)
		{        
		    //先清空
			_ftypeid=ftypeid;
		    
			main_listLayout.removeAllViews();
			
		    int index=0;
		    if (forstock)
		    {
		        //stockorunstock表示选择库存表中的，还是非库存表的
		    	
		        for (FoodItem fooditem: GlobalVar.foodItems)
		        {
		            boolean bfoodOK=true;
		            
		            // A food is kept only if its stock membership equals stockorunstock and its
		            // type matches; with stockorunstock true only foods listed in stockItems
		            // remain, with false only foods not listed.
		            if (stockorunstock!=checkFoodIsStockFood(fooditem.getId()))
		            {
		                bfoodOK=false;
		            }
		            if (ftypeid!=fooditem.getFtypeid())
		            {
		                bfoodOK=false;
		            }
		            
		            if (bfoodOK)
		            {
		                addItemToTablelayout(main_listLayout,fooditem);
		                
		                index++;
		            }
		        }
		    }
		    else
		    {
		    	for (FoodItem fooditem: GlobalVar.foodItems)
		        {
		    		if (_ftypeid==fooditem.getFtypeid())
		            {
		    			
		    			addItemToTablelayout(main_listLayout,fooditem);
		                
		                index++;
		            }
		        }
		    }
		    
		    //在action bar上显示此分类的菜品数量
		    ActionBar abar = getActivity().getActionBar ();
		    // index counts the rows actually added, so the subtitle shows how many foods passed
		    // the filter.
		    abar.setSubtitle("此分类共 "+index+" 份菜品");
		    
		    return;
		}
		
		private void addItemToTablelayout(LinearLayout main_listLayout,FoodItem fooditem)
		{
			int foodid=fooditem.getId();
		    String foodname=fooditem.getName();
		    float foodprice=fooditem.getPrice();
		    
		    // Food rows use the food id as view id, so a tap hands that id straight to the
		    // activity.
		    View view=factory.inflate(R.layout.columns_one,null);
		            
		    view.setClickable(true);
		    view.setId(foodid);
		    view.setOnClickListener(new onFoodItemClickListener());
		        
		    TextView tv_data=(TextView) view.findViewById(R.id.tv_data1);
           
		    // Row text is the name followed by the price in parentheses; a food named Tea priced
		    // 12.5 shows as Tea (￥12.5).
		    tv_data.setText(foodname+" (￥"+foodprice+")");//columns_one
		           
		    main_listLayout.addView(view);

			//分隔线
			View view_interval_bar=new View(this.getActivity());
			view_interval_bar.setBackgroundColor(Color.DKGRAY);
			view_interval_bar.setLayoutParams(new ViewGroup.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT, 1));//public static final int FILL_PARENT = -1;
			main_listLayout.addView(view_interval_bar);
		}
		
		private class onFoodItemClickListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				// The cast below means this fragment works only inside SelectFoodLand;
				// selectedThisOne is private but reachable because the fragment is nested in that
				// class.
				int foodid = v.getId();

				((SelectFoodLand)getActivity()).selectedThisOne(foodid);
			}
		}
	}

	/**
	 * Unknown ids are ignored and the screen stays open; otherwise the caller gets result code
	 * 8233 with the FoodItem in the "fooditem" extra.
	 */
	private void selectedThisOne(int foodid)
	{
		FoodItem fooditem=GlobalVar.getFoodItemByid(foodid);
		
		if (fooditem==null)
			return; //没找到就不处理了
		
		Intent intent = new Intent();//先开始生成一个空数据，然后往里边填东西
    	intent.putExtra("fooditem", fooditem);//需要可序列化
		setResult(8233,intent);
    	finish();

		return;
	}

}

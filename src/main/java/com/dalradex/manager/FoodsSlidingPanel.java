/*
 * Manages dish categories and their dishes on a two-pane screen. The left pane lists categories
 * from GlobalVar.ftypeItems, and the nested FoodFragment lists the dishes of the selected category
 * from GlobalVar.foodItems. Selecting a category row records its index, tells the fragment to
 * reload, and rebuilds the category list to move the highlight. Adds and edits go through
 * AUFTypeActivity or AUFoodActivity via startActivityForResult and reload on success. Deletes and
 * recommend reorders post form strings through WebPostAndroidWorker in AsyncTasks whose
 * onPostExecute patch the shared GlobalVar lists and then rebuild the views. Each row's view id
 * and button ids are set to its position, and listeners read getId() back as an index into
 * parallel lists, so those lists must not change between building the rows and a click.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodGuige;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.PrinterStruct;
import com.dalradex.utils.ProgressDialogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FoodsSlidingPanel extends SwyFragmentActivity
{
	/**
	 * Request code for the category add/edit screen and the result codes it may return;
	 * onActivityResult reloads the categories only for RESULT_NEWFTYPE_OKAY.
	 */
	public static final int REQUESTCODE_NEWFTYPE=0,RESULT_NEWFTYPE_OKAY=1,RESULT_NEWFTYPE_CANCEL=2;

	private SlidingPaneLayout mSlidingLayout;	
	private ActionBarHelper mActionBar;
	
	/**
	 * idlist, namelist, showstringlist and recommandlist are parallel: entry i of each describes
	 * the category shown at row i, and loadFoodTypesDatas clears and refills all four together.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String>  namelist = new ArrayList<String>();
	private List<String>  showstringlist = new ArrayList<String>();
	/**
	 * Resolves a printer id plus printer type to a printer entry whose name goes into each row's
	 * text.
	 */
	private PrinterStruct printerStruct = new PrinterStruct(false);
	private List<Integer> recommandlist = new ArrayList<Integer>();

	private LinearLayout main_listLayout=null;
	
	/**
	 * Row index of the selected category, or -1 when none is selected; the update, delete and
	 * add-dish actions refuse to run while it is -1.
	 */
	private int _currentitemindex=-1;
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sliding_foods_pane_layout);
        this.setTitle("菜品管理");
        
        ActionBar bar = getActionBar();
        // XORs the current options with DISPLAY_HOME_AS_UP and applies the result under that mask,
        // so the home-as-up bit is flipped; ActionBarHelperICS.init then enables it explicitly.
        bar.setDisplayOptions(bar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        
        LinearLayout ll_slidingpaneleft = (LinearLayout)findViewById(R.id.ll_slidingpaneleft);
        int w = (int) getResources().getDimension(R.dimen.slider_plane_left_width);
        // On screens wider than the dimension resource, the left pane takes 80% of the screen
        // width, e.g. a 1080 px screen with a 600 px dimension gives an 864 px pane; narrower
        // screens keep the layout width.
        if (GlobalVar.screen_width > w){
        	ViewGroup.LayoutParams layoutParams = ll_slidingpaneleft.getLayoutParams();
        	layoutParams.width = (int) (GlobalVar.screen_width*0.8f);
        	ll_slidingpaneleft.setLayoutParams(layoutParams);
        }
        
        // Find our drawer view
        mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        main_listLayout = (LinearLayout)findViewById(R.id.ftypes_list_layout);

        // Set a listener to change the text of the bar title
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        // Starts with the category pane open so a category is chosen before its dishes are shown.
        mSlidingLayout.openPane();

        mActionBar = createActionBarHelper();
        // init must run before the setTitle call below, because init resets mTitle to the activity
        // title and would overwrite the category name.
        mActionBar.init();

        // Check to see if it will be locked by default..
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());  
        
        // Needs main_listLayout found above and the fragment at R.id.foodfragment already holding
        // its view, since it rebuilds both the category rows and the dish rows.
        loadFoodTypesDatas();
        // A fresh fragment reports -1 as its chosen category, so the first row is the highlighted
        // one and this title matches it. The title is only stored here and is shown once the pane
        // closes.
        if (namelist.size() > 0){
        	mActionBar.setTitle(namelist.get(0));        	
        }
        
        Button bt_addfoodtype = (Button)findViewById(R.id.bt_addfoodtype);
        bt_addfoodtype.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra "addorupdate" set to true opens the screen in add mode;
				// onActivityResult reloads the list when it returns RESULT_NEWFTYPE_OKAY.
				Intent intent = new Intent(FoodsSlidingPanel.this,AUFTypeActivity.class);
				intent.putExtra("addorupdate", true);
				startActivityForResult(intent,REQUESTCODE_NEWFTYPE);
			}
		});
        
        Button bt_updatefoodtype = (Button)findViewById(R.id.bt_updatefoodtype);
        bt_updatefoodtype.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Update and delete act on the highlighted row, so they are blocked with a toast
				// until a row has been selected or auto-selected.
				if (-1 == _currentitemindex){
					Toast.makeText(FoodsSlidingPanel.this, "请选择一个菜品分类", Toast.LENGTH_SHORT).show();
				}else{
					updateOneItem(_currentitemindex);
				}
			}
		});
        
        Button bt_deletefoodtype = (Button)findViewById(R.id.bt_deletefoodtype);
        bt_deletefoodtype.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (-1 == _currentitemindex){
					Toast.makeText(FoodsSlidingPanel.this, "请选择一个菜品分类", Toast.LENGTH_SHORT).show();
				}else{
					deleteOneItem(_currentitemindex);
				}
			}
		});
    }
    
    private void updateOneItem(int position){
    	// Finds the shared category by the row's id and passes its id with "addorupdate" set to
    	// false for edit mode. The reload happens in onActivityResult.
    	FtypeItem ftypeItem = GlobalVar.getFtypeItemByid(idlist.get(position));
    	Intent intent = new Intent(FoodsSlidingPanel.this,AUFTypeActivity.class);
		intent.putExtra("addorupdate", false);
		intent.putExtra("ftypeid", ftypeItem.getId());
		startActivityForResult(intent,REQUESTCODE_NEWFTYPE);
    }
    
    /**
     * Asks for confirmation, then deletes on the server only if no dish still belongs to the
     * category; the local list is updated in DelFTypeToServerTask.onPostExecute.
     */
    private void deleteOneItem(int position){
    	final int ftypeid = idlist.get(position);
    	String showmessage = "你是否确定删除 [" + namelist.get(position)+ "] 此菜品分类?";
    	new AlertDialog.Builder(FoodsSlidingPanel.this).setTitle(showmessage)
    	.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The count is taken when the user confirms, against the current
				// GlobalVar.foodItems, so a category that still holds dishes is never sent for
				// deletion.
				int count = getCurrentTypeFoodCounts(ftypeid);
				if (count > 0){
			    	new AlertDialog.Builder(FoodsSlidingPanel.this)
			    	.setTitle("此分类中还有菜品，请先将分类中菜品全部删除!")
			    	.setNegativeButton(R.string.cancel, null).create().show();
				}else{
					// Form-encoded body for the server, identified by GlobalVar.current_phone; the
					// task removes the category locally only when the reply contains "success".
					String postdatas = "code=del-ftype&phone=" + GlobalVar.current_phone + "&ftypeid=" + ftypeid;
					new DelFTypeToServerTask(ftypeid).execute(postdatas);	
				}
			}
    		
		}).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Rebuilds the four parallel lists from GlobalVar.ftypeItems in their stored order, picks
     * which category to select, redraws the rows and makes the fragment show that category's
     * dishes.
     */
    private void loadFoodTypesDatas(){
    	idlist.clear();
        namelist.clear();
        recommandlist.clear();
        showstringlist.clear();
    	
        for (FtypeItem ftypeItem:GlobalVar.ftypeItems) {
        	int id = ftypeItem.getId();
        	// type 10000 is not listed here
        	if (10000 == id){
        		continue;
        	}
        	String name = ftypeItem.getName();
            int pt = ftypeItem.getPrinttype();
            String pid = ftypeItem.getPrinterid();
            int recommend = ftypeItem.getRecommend();
            int cpt = ftypeItem.getChuancaiptype();
            String cpid = ftypeItem.getChuancaipid();
            
            // Row text is the name plus two lines: the printer found for printerid/printtype and
            // the one found for chuancaipid/chuancaiptype. A line shows the none marker when the
            // type is 0 or less, or when no printer matches.
            String showstring = name;
            
            PrinterStruct.PrinterItem printerItem = printerStruct.getPrinterItemByPrinterId(pid, pt);
            if (pt > 0 && printerItem != null){
            	showstring += "\n(厨打:" + printerItem.name + ")";
            }
            else{
            	showstring += "\n(厨打:无)";
            }
            
            PrinterStruct.PrinterItem printerItem2 = printerStruct.getPrinterItemByPrinterId(cpid, cpt);
            if (cpt > 0 && printerItem2 != null){
            	showstring += "\n(传打:" + printerItem2.name + ")";
            }
            else{
            	showstring += "\n(传打:无)";
            }
            showstringlist.add(showstring);
            
            idlist.add(id);
            namelist.add(name);
            recommandlist.add(recommend);
        }
        // Keeps the fragment's current category selected if it still exists; otherwise it falls
        // back to the first row. For example, with ids [3, 7] and a current id of 7, row 1 is
        // kept; if 7 was deleted, id 3 is chosen.
        FoodFragment foodFragment = (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
        int currentselectedfoodtypeid = foodFragment.getChooseFtypeid();
        int properfoodtypeid = -1;
        if (idlist.size() > 0){        	
        	boolean isfind = false;
        	for (int i = 0; i < idlist.size(); i++) {
				if (currentselectedfoodtypeid == idlist.get(i)){
					isfind = true;
					break;
				}
			}
        	if (!isfind){
        		properfoodtypeid=idlist.get(0);
        	}else{
        		properfoodtypeid = currentselectedfoodtypeid;
        	}
        }else{
        	// With no categories, properfoodtypeid stays -1, so no row is highlighted and the
        	// fragment loads dishes for id -1.
        	_currentitemindex=-1;
        }
               
        // Clears both rows and separator lines before re-adding, so repeated reloads never
        // duplicate rows.
        main_listLayout.removeAllViews();     
		for (int i = 0; i < idlist.size(); i++) {
			boolean ischecked = false;
			if (idlist.get(i) == properfoodtypeid){
				ischecked = true;
			}
			addItemToTablelayout(main_listLayout,i,i,ischecked);
			if (ischecked){
				// On a non-empty list exactly one row matches, because properfoodtypeid is always
				// taken from idlist; that row's index becomes the selection.
				_currentitemindex = i;
			}
		}        
        
        foodFragment.loadFoodsByFtype(properfoodtypeid);
    }
    
    /**
     * Inflates one category row and wires its click and its three reorder buttons. Callers pass
     * the same value for index and id, and only id is read: it becomes the view id and indexes
     * showstringlist.
     */
    private void addItemToTablelayout(LinearLayout linearLayout,int index,int id,boolean ischecked){
        LayoutInflater factory = getLayoutInflater();//提取布局
        View textEntryView = factory.inflate(R.layout.ftype_item, null);
        textEntryView.setClickable(true);  
        // The listener reads this id back as the row position, so it must equal the index into the
        // parallel lists.
        textEntryView.setId(id);
        textEntryView.setOnClickListener(new onFtypeItemClickListener());
        
        TextView tv_ftypeinfo = (TextView)textEntryView.findViewById(R.id.tv_ftypeinfo);
        tv_ftypeinfo.setText(showstringlist.get(id));
        
        // The selected row gets a solid steel-blue background with white text; other rows use the
        // selector drawable with black text.
        if (ischecked){
        	textEntryView.setBackgroundColor(getResources().getColor(R.color.steelblue));
        	tv_ftypeinfo.setTextColor(0xffffffff);
        }else{
        	textEntryView.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
        	tv_ftypeinfo.setTextColor(0xff000000);
        }
        
        // All three buttons carry the row position as their id, which the reorder listeners use to
        // find this row and its neighbours.
        ImageButton bt_topffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_topffrecommand);
        bt_topffrecommand.setId(id);
        ImageButton bt_downffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_downffrecommand);
        bt_downffrecommand.setId(id);
        ImageButton bt_upffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_upffrecommand);
        bt_upffrecommand.setId(id);
        
        bt_topffrecommand.setOnClickListener(new onRecommandTopCountsListener());
        bt_downffrecommand.setOnClickListener(new onRecommandDownCountsListener());
        bt_upffrecommand.setOnClickListener(new onRecommandUpCountsListener());
        
        linearLayout.addView(textEntryView);
        
        // A 1 px separator follows every row, so the container holds two children per category.
        View line = new View(this);
        line.setBackgroundColor(0xff444444);
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(line);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.add_menu, menu);//加载布局文件
        // Only the first menu item is renamed; the menu resource decides what that item is.
        MenuItem item=menu.getItem(0);//获取布局
        item.setTitle("添加菜品");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {    	
    	int id = item.getItemId();
        switch (id)
        {
        case R.id.addtion_item://"添加"项被点击
        	// Adding a dish needs a selected category, because the fragment passes its current
        	// category id to the add screen.
        	if (-1 == _currentitemindex){
        		Toast.makeText(FoodsSlidingPanel.this, "请选择一个菜品分类", Toast.LENGTH_SHORT).show();
        	}
        	else{
        		// Closes the pane so the dish list receives focus while the add screen opens.
        		if (mSlidingLayout.isOpen()){
        			mSlidingLayout.closePane();
        		}
        		FoodFragment foodFragment = (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
        		foodFragment.addNewFood();
        	}
            return true;
        case android.R.id.home:
        	// Home first reveals the category pane; only when the pane is already open does it
        	// finish the activity.
        	if(!mSlidingLayout.isOpen())
        	{
        		mSlidingLayout.openPane();
        		return true;
        	}
        	// After finish, control breaks out of the switch and still reaches the superclass
        	// handler.
        	finish();
        	break;
        default:
        	break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Counts dishes in GlobalVar.foodItems whose category id equals ftypeid; returns 0 for an
     * empty list or an unknown id.
     */
    private int getCurrentTypeFoodCounts(int ftypeid)
    {
    	int counts = 0;
    	for (FoodItem item1:GlobalVar.foodItems) {
    		if (ftypeid ==  item1.getFtypeid()){
   			 counts++;
    		}
		}
    	return counts;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the category screen reports RESULT_NEWFTYPE_OKAY; cancel or other
		// codes leave the list unchanged.
		if (requestCode == REQUESTCODE_NEWFTYPE
				&& resultCode == RESULT_NEWFTYPE_OKAY) {
			loadFoodTypesDatas();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onBackPressed() {
    	 // Back behaves like home: it first reopens a closed pane, and only exits when the pane is
    	 // open.
    	 if (!mSlidingLayout.isOpen()) {
     		mSlidingLayout.openPane();
     		return;
    	 }
    	super.onBackPressed();
    }

    /**
     * Create the ActionBarHelper used by this activity.
     */
    private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelperICS();
    }

    /**
     * No-op base helper; subclasses update the action bar as the panel
     * opens and closes.
     */
    private class ActionBarHelper {
        /**
         * Every hook is empty, so the activity can call them without caring which helper it holds.
         */
        public void init(){}        
        public void onPanelClosed(){}
        public void onPanelOpened(){}            
        public void onFirstLayout(){}        
        public void setTitle(CharSequence title){}
    }
    
    /**
     * Helper that interacts with the platform ActionBar.
     */
    private class ActionBarHelperICS extends ActionBarHelper {
        private final ActionBar mActionBar;
        /**
         * mDrawerTitle is the activity title shown while the pane is open; mTitle is the category
         * name shown while it is closed.
         */
        private CharSequence mDrawerTitle;
        private CharSequence mTitle;

        ActionBarHelperICS() {
            mActionBar = getActionBar();
        }

        @Override
        public void init() {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mDrawerTitle = getTitle();
            mTitle = mDrawerTitle;
        }
        
        @Override
        public void onPanelClosed() {
            super.onPanelClosed();
            // While the pane is closed, the bar shows the selected category's name.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(mTitle);
        }

        @Override
        public void onPanelOpened() {
            super.onPanelOpened();
            // While the pane is open, the bar shows the activity title instead of the category.
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mDrawerTitle);
        }

        @Override
        public void onFirstLayout() {
            // Before any slide event arrives, the layout state decides the title: a slideable,
            // closed pane gets the category name, and every other state gets the activity title.
            if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
            	onPanelClosed();
            }
            else{
            	onPanelOpened();
            }
        }
        
        @Override
        public void setTitle(CharSequence title) {
                // Only stores the title; it reaches the bar on the next onPanelClosed, so
                // selecting a category while the pane is open leaves the bar unchanged.
                mTitle = title;
        }
    }

    /**
     * Used to detect when the panel opens/closes so we can change the title
     */
    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {

        @Override
        public void onPanelOpened(View panel) {
            // Forwards slide events to the helper so the bar title follows the pane state.
            mActionBar.onPanelOpened();
        }

        @Override
        public void onPanelClosed(View panel) {
            mActionBar.onPanelClosed();
        }
    }

    /**
     * Attempts to detect when the {@link SlidingPaneLayout}'s layout first happens
     * which is useful for determining if we are locked or not.
     */
    private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
        public void onGlobalLayout() {
            // We want to cleanup this listener when it first happens.
            mActionBar.onFirstLayout();
            // Removing itself here means onFirstLayout runs once, on the first global layout, and
            // not on every later relayout.
            mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
    
    /**
     * 选中一个菜品分类：加载该分类的菜品并刷新分类列表的选中状态
     */
    private class onFtypeItemClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The row's view id is its position, set in addItemToTablelayout.
			_currentitemindex = v.getId();
			int ftypeid = idlist.get(_currentitemindex);
			
	        FoodFragment foodFragment = (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
	        foodFragment.loadFoodsByFtype(ftypeid);
	        
	        // Rebuilds every row to move the highlight instead of restyling two views; the pane
	        // stays open.
	        main_listLayout.removeAllViews();
    		for (int i = 0; i < idlist.size(); i++) {
    			boolean ischecked = false;
    			if (idlist.get(i)  == ftypeid){
    				ischecked = true;
    			}
    			addItemToTablelayout(main_listLayout,i,i,ischecked);
    		}
			
			// Stored for when the pane closes; the list lookup uses the same position as idlist.
			mActionBar.setTitle(namelist.get(_currentitemindex));
		}
	}
    
    public static class FoodFragment extends Fragment {
    	/**
    	 * REQUESTCODE_NEWFOOD is used for both add and edit; the result code tells them apart: 1
    	 * means added, 2 means updated.
    	 */
    	public static final int REQUESTCODE_NEWFOOD=0,RESULT_NEWFOOD_OKAY=1,RESULT_UPDATEFOOD_OKAY=2;

		/**
		 * Parallel lists of the dishes shown, indexed by row position and rebuilt by
		 * loadFoodsByFtype.
		 */
		private List<Integer> idlist = new ArrayList<Integer>();
		private List<String>  namelist = new ArrayList<String>();
		private List<Integer> recommandlist = new ArrayList<Integer>();
		private LinearLayout main_listLayout=null;
		/**
		 * Category whose dishes are listed; -1 until the activity first calls loadFoodsByFtype.
		 */
		private int _ftypeid = -1;
		
		/**
		 * Set in onCreateView, so rows can only be built after the view exists.
		 */
		private LayoutInflater factory = null;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
        }
      
		/**
		 * 加载的是foods.xml布局文件
		 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        	factory = inflater;
        	View view = inflater.inflate(R.layout.foods, container, false);
            main_listLayout = (LinearLayout)view.findViewById(R.id.foods_list_layout);
            return view;
        }
		
		/**
		 * Opens the dish screen in add mode with the current category id so the new dish belongs
		 * to it.
		 */
		public void addNewFood(){
			Intent intent = new Intent(getActivity(),AUFoodActivity.class);
			intent.putExtra("addorupdate", true);
			intent.putExtra("ftypeid", _ftypeid);
			startActivityForResult(intent,REQUESTCODE_NEWFOOD);
		}
		
		public int getChooseFtypeid()
		{
			return _ftypeid;
		}
		
		/**
		 * Reloads the current category; used after adds, edits, deletes and reorders.
		 */
		public void loadFoodsByFtype(){
			loadFoodsByFtype(_ftypeid);
		}

		/**
		 * Collects the dishes of GlobalVar.foodItems with this category id, in list order. Each
		 * label reads name, price and a discount label; a rebate of exactly 100 reads as
		 * discountable, and any other value as not.
		 */
		public void loadFoodsByFtype(int ftypeid){
			_ftypeid = ftypeid;
			
			idlist.clear();
	        namelist.clear();
	        recommandlist.clear();
			for (FoodItem foodItem:GlobalVar.foodItems) {
				int fftypeid = foodItem.getFtypeid();
				if (_ftypeid == fftypeid){
					int id = foodItem.getId();
					String name = foodItem.getName();
		            float price = foodItem.getPrice();
		            int rb = foodItem.getRebate();
		            int recommend = foodItem.getRecommend();
		            String rebatestring = (rb==100)?"可折扣":"不可折扣";
		            
		            idlist.add(id);
		            recommandlist.add(recommend);
		            namelist.add(name + " (￥"+price+", "+rebatestring+")");
				}
			}
			// The activity's subtitle shows how many dishes this category holds, e.g. 0 for an
			// empty or unknown category.
			getActivity().getActionBar().setSubtitle("此分类共 " + idlist.size() + " 份菜品");
	        
        	main_listLayout.removeAllViews();
			for (int i = 0; i < idlist.size(); i++) {
				addItemToTablelayout(main_listLayout,i,i,false);
			}
		}
		
		/**
		 * Builds one dish row. The row and its three buttons carry the position as their id;
		 * ischecked is not read here, and every dish row uses the selector background.
		 */
		private void addItemToTablelayout(LinearLayout linearLayout,int index,int id,boolean ischecked){
	        View textEntryView = factory.inflate(R.layout.food_item, null);
	        textEntryView.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
	        textEntryView.setClickable(true);  
	        textEntryView.setId(id);
	        textEntryView.setOnClickListener(new onFoodItemClickListener());
	        
	        TextView tv_foodinfo = (TextView)textEntryView.findViewById(R.id.tv_foodinfo);
	        tv_foodinfo.setText(namelist.get(id));
	        
	        ImageButton bt_topffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_topffrecommand);
	        bt_topffrecommand.setId(id);
	        ImageButton bt_downffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_downffrecommand);
	        bt_downffrecommand.setId(id);
	        ImageButton bt_upffrecommand = (ImageButton)textEntryView.findViewById(R.id.bt_upffrecommand);
	        bt_upffrecommand.setId(id);
	        
	        bt_topffrecommand.setOnClickListener(new onRecommandTopCountsListener());
	        bt_downffrecommand.setOnClickListener(new onRecommandDownCountsListener());
	        bt_upffrecommand.setOnClickListener(new onRecommandUpCountsListener());	        
	        
	        linearLayout.addView(textEntryView);
	        
	        View line = new View(getActivity());
	        line.setBackgroundColor(0xff888888);
	        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
	        linearLayout.addView(line);

		}
		
	    /**
	     * Downloads and decodes an image over HttpURLConnection. Returns null when an IOException
	     * occurs or when BitmapFactory cannot decode the stream. It blocks, so it is called from
	     * SyncDownloadBitmapTask.doInBackground.
	     */
	    private Bitmap getBitmapFromServer(String urlString){
	    	Bitmap bitmap=null;
	    	
	    	URL fileurl = null;

            try {
                    fileurl = new URL(urlString);
            } catch (MalformedURLException e) {
                    e.printStackTrace();
            }
            try {
                    HttpURLConnection conn = (HttpURLConnection) fileurl
                                    .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
            } catch (IOException e) {
                    e.printStackTrace();
            }

            return bitmap;
	    }

		/**
		 * Shows a read-only dialog with the dish's fields; nothing appears if the id is no longer
		 * in GlobalVar.foodItems.
		 */
		private void showOneItem(int position){
			FoodItem fItem = GlobalVar.getFoodItemByid(idlist.get(position));
			if (fItem != null){
				String foodcode = fItem.getCodeid();
				String foodname = fItem.getName();
				float price = fItem.getPrice();
				String unit = fItem.getUnit();
				int rebate = fItem.getRebate();
				String helpcode = fItem.getHelpcode();
				String info = fItem.getInfo();				
				String rebatestr = rebate==100?"可折扣":"不可折扣";
				String sizemodels = fItem.getSizemodels();
				String tastes = fItem.getTastes();
				
				// Each size model becomes a "name：price" line, and tastes are joined with a
				// trailing ";", e.g. tastes a and b give "a;b;".
				List<FoodGuige> foodsizes = GlobalVar.DecodeSizeModels(sizemodels);
				String sizes = "";
				for (int j = 0; j < foodsizes.size(); j++) {
					FoodGuige fguige = foodsizes.get(j);
					sizes += fguige.getName() + "：" + fguige.getPrice() + "\n";
				}
				
				List<String> foodtaste = GlobalVar.DecodeTastes(tastes);
				String alltaste = "";
				for (int j = 0; j < foodtaste.size(); j++) {
					alltaste += foodtaste.get(j) + ";";
				}
				String showinfo = "编码：" + foodcode + "\n" +
						"单价：￥" + price+ "\n" +"单位：" + unit+ "\n" +
						"折扣：" + rebatestr + "\n" +
						"助记码：" + helpcode+ "\n" +
						"描述：" + info + "\n\n"+
						"[规格]：\n" + sizes + "\n" +
						"[做法口味]：\n" + alltaste;
				
		    	new AlertDialog.Builder(getActivity())
		    	.setTitle(foodname)
		    	.setMessage(showinfo)
		    	.setPositiveButton(R.string.okay, null).create().show();
			}
		}
		
		/**
		 * Confirms by the row label, then posts del-food; the local dish is removed only when the
		 * server reply contains "success".
		 */
		private void deleteOneItem(int position){
			
			final int foodid = idlist.get(position);
			final String namestring = namelist.get(position);  
	    	new AlertDialog.Builder(getActivity()).setTitle("你是否确定删除 [" + namestring+ "] 此菜品?")
	    	.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String postdatas = "code=del-food&phone=" + GlobalVar.current_phone + "&foodid=" + foodid;
					new DelFoodToServerTask(foodid).execute(postdatas);	
				}
	    		
			}).setNegativeButton(R.string.cancel, null).create().show();
		}
		
		/**
		 * Edit mode with the dish id; a RESULT_UPDATEFOOD_OKAY result with data triggers the
		 * reload.
		 */
		private void updateOneItem(int position){
			int foodid = idlist.get(position);
			Intent intent = new Intent(getActivity(),AUFoodActivity.class);
			intent.putExtra("addorupdate", false);
			intent.putExtra("foodid", foodid);
			startActivityForResult(intent,REQUESTCODE_NEWFOOD);
		}
		
		/**
		 * Uses plain startActivity, so printing a label never triggers a reload.
		 */
		private void printLabel(int position){
			int foodid = idlist.get(position);
			Intent intent = new Intent(getActivity(),PrintBarLabelActivity.class);
			intent.putExtra("foodid", foodid);
			startActivity(intent);
		}

    	@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		// Both branches also require non-null data, so a result without an intent is ignored
    		// even when its code is right.
    		if (requestCode == REQUESTCODE_NEWFOOD
    				&& resultCode == RESULT_NEWFOOD_OKAY
    				&& data != null) {
    			Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
    			loadFoodsByFtype();
    		}
    		else
    		if (requestCode == REQUESTCODE_NEWFOOD
    				&& resultCode == RESULT_UPDATEFOOD_OKAY
    				&& data != null) {
    			Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
    			loadFoodsByFtype();
    		}
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    	
    	
    	
        /**
         * Loads a bitmap off the UI thread and sets it on the given ImageView only when the
         * download succeeded.
         */
        private class SyncDownloadBitmapTask extends AsyncTask<String, Void,Bitmap>{
        	private ImageView imageView;
        	
        	SyncDownloadBitmapTask(ImageView imgv){
        		imageView = imgv;
        	}
        	
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null){
					imageView.setImageBitmap(result);
				}
			}
			
			@Override
			protected Bitmap doInBackground(String... params) {
				String url = params[0];
				return getBitmapFromServer(url);
			}
        }
        
        /**
         * Posts a recommend change and merges the dishes returned under "foods" into
         * GlobalVar.foodItems, then redraws the list.
         */
        private class UFoodRecommendToServerTask extends AsyncTask<String, Void, String>
        {
			@Override
			protected void onPreExecute() {
				ProgressDialogUtil.showProgressDialog(getActivity(), "正在保存数据...");
			}
			
			@Override
			protected void onPostExecute(String result)
	        {
				ProgressDialogUtil.dismiss();
				// An empty reply means failure; a non-empty reply that does not parse shows the
				// same failure toast inside the catch.
				if (result.length() > 0){
					try{
						JSONTokener jsonParser = new JSONTokener(result);  
				        JSONObject jsonJsonObject = (JSONObject) jsonParser.nextValue();
				        JSONArray foodJsonArray = jsonJsonObject.getJSONArray("foods");
				        for (int i = 0; i < foodJsonArray.length(); i++)
						{
							JSONObject oneobj = foodJsonArray.getJSONObject(i);
	
							int cid = oneobj.getInt("id");// 注意这里的类型必须和服务器端发过来的类型一致！！！
							String codeid  = oneobj.getString("code"); 
							String name = oneobj.getString("name");
							int ftypeid = oneobj.getInt("ftypeid");
							float price = (float)oneobj.getDouble("price");
							String unit = oneobj.getString("unit");
							int rebate = oneobj.getInt("rebate");
							String helpcode = oneobj.getString("helpcode");
							int recommend = oneobj.getInt("recommend");
							String buildtime = oneobj.getString("buildtime");
							String info = oneobj.getString("info");
							// sizemodels and tastes may be JSON null; they become empty strings
							// instead.
							String sizemodels="";
							if (!oneobj.isNull("sizemodels"))
							{
								sizemodels = oneobj.getString("sizemodels");
							}
							String tastes = "";
							if (!oneobj.isNull("tastes"))
							{
								tastes = oneobj.getString("tastes");
							}
				            
							FoodItem fItem = new FoodItem();
				            fItem.setId(cid);
				            fItem.setCodeid(codeid);
				            fItem.setName(name);
				            fItem.setFtypeid(ftypeid);
				            fItem.setPrice(price);
				            fItem.setUnit(unit);
				            fItem.setRebate(rebate);
				            fItem.setHelpcode(helpcode);
				            fItem.setRecommend(recommend);
				            fItem.setBuildtime(buildtime);
				            fItem.setInfo(info);
				            fItem.setSizemodels(sizemodels);
				            fItem.setTastes(tastes);
				            
							// Row height is recomputed for the new item, because the replacement
							// FoodItem is built from scratch.
							int height = GlobalVar.getFoodItemShowHeight(getActivity(), fItem);
				            fItem.setHeight(height);
				            
				            // Replaces any existing dish with the same id while carrying over its
				            // guqing flag, which the server reply does not contain. The new object
				            // goes to the end of the list.
				            FoodItem foodItem = GlobalVar.getFoodItemByid(cid);
				            if (foodItem != null){
				            	fItem.setGuqing(foodItem.isGuqing());
				            	GlobalVar.foodItems.remove(foodItem);
				            }
				            GlobalVar.foodItems.add(fItem);
						}
					}catch(Exception e){
						
						Toast.makeText(getActivity(), "数据保存失败?", Toast.LENGTH_SHORT).show();
					}
					// Reloads even after a parse error, so items replaced before the exception
					// still show their new values.
					loadFoodsByFtype();
				}
				else{
					Toast.makeText(getActivity(), "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected String doInBackground(String... params) 
			{
				// All server tasks post to the same endpoint, WebPostAndroidWorker.weburl_innpage,
				// and differ only in the code parameter.
				String url = WebPostAndroidWorker.weburl_innpage;
				String postDatas = params[0];
				String resultstring= WebPostAndroidWorker.doInBackground(url, postDatas);
				return resultstring;
			}
        }
        
        private class DelFoodToServerTask extends AsyncTask<String, Void, String>{
        	private int _foodid = -1;
        	
        	public DelFoodToServerTask(int foodid){
        		_foodid = foodid;
        	}
			@Override
			protected void onPreExecute() {
				ProgressDialogUtil.showProgressDialog(getActivity(), "正在删除数据...");
			}
			
			@Override
			protected void onPostExecute(String result) {
				ProgressDialogUtil.dismiss();
				
				// Success is detected by the substring "success" anywhere in the reply; a null
				// reply counts as failure.
				if (result != null && result.contains("success")){
				    FoodItem foodItem = GlobalVar.getFoodItemByid(_foodid);
				    if (foodItem != null){
				    	GlobalVar.foodItems.remove(foodItem);
				    }
				    loadFoodsByFtype();
				}else{
					Toast.makeText(getActivity(), "数据删除失败?", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				String url = WebPostAndroidWorker.weburl_innpage;
				String postDatas = params[0];
				
				String resultstring= WebPostAndroidWorker.doInBackground(url, postDatas);
				return resultstring;
			}
        	
        }
        
        private class onFoodItemClickListener implements OnClickListener {
    		@Override
    		public void onClick(View v) {
    			// Captured before the dialog opens, so the chosen action applies to the row that
    			// was tapped.
    			final int currentposition = v.getId();
    			
    			new AlertDialog.Builder(getActivity())
    	    	.setItems(R.array.show_delete_update8, new DialogInterface.OnClickListener(){
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			// The array resource order maps to actions: 0 shows, 1 edits, 2 deletes, 3
    	    			// prints a label; other indexes do nothing.
    	    			if (which == 0){
    	    				showOneItem(currentposition);
    	    			}
    	    			else if (1 == which){
    	    				updateOneItem(currentposition);
    	    			}
    	    			else if (2 == which){
    	    				deleteOneItem(currentposition);
    	    			}
    	    			else if (3 == which){
    	    				printLabel(currentposition);
    	    			}
    	    		}
    	    	}
    	    	).create().show();
    		}
    	}
        
        /**
         * Moves a dish to the top by giving it a recommend value one below the first row's,
         * skipping 0. For example, a first value of 5 gives 4, and a first value of 1 gives -1.
         */
        private class onRecommandTopCountsListener implements OnClickListener
        {
    		@Override
    		public void onClick(View v) 
    		{
    			int cindex = v.getId();
    			// Row 0 is already on top, so it sends nothing.
    			if (cindex > 0){
    				int topindex = 0;
    				int newrecommand = recommandlist.get(topindex) - 1;
    				if (newrecommand == 0){
    					newrecommand -= 1;
    				}
    				
    				// Only one dish changes, so the second id/value pair is sent empty.
    				String postDatas = "code=update-food-recommend&phone=" + GlobalVar.current_phone
    						+ "&foodid1=" + idlist.get(cindex) + "&recommend1=" + newrecommand
    						+ "&foodid2=&recommend2=";
    				new UFoodRecommendToServerTask().execute(postDatas);
    			}
    		}
    	}
        
        /**
         * Swaps recommend values with the row above. For example, row 2 with 7 and row 1 with 9
         * sends 9 for row 2 and 7 for row 1.
         */
        private class onRecommandUpCountsListener implements OnClickListener
        {
    		@Override
    		public void onClick(View v) 
    		{
    			int cindex = v.getId();
    			int upindex = cindex - 1;
    			// Row 0 has no row above it, so the request is skipped.
    			if (upindex >= 0){
    		        int crecommand = recommandlist.get(cindex);
    		        int urecommand = recommandlist.get(upindex);
    		        
    				String postDatas = "code=update-food-recommend&phone=" + GlobalVar.current_phone
    						+ "&foodid1=" + idlist.get(cindex) + "&recommend1=" + urecommand
    						+ "&foodid2=" + idlist.get(upindex) + "&recommend2=" + crecommand;
    				new UFoodRecommendToServerTask().execute(postDatas);
    			}
    		}
    	}
        
        /**
         * Swaps recommend values with the row below; the last row is skipped because downindex
         * would be past the end.
         */
        private class onRecommandDownCountsListener implements OnClickListener
        {
    		@Override
    		public void onClick(View v) 
    		{
    			int cindex = v.getId();
    			int downindex = cindex + 1;
    			if (downindex<recommandlist.size()){
    		        int crecommand = recommandlist.get(cindex);
    		        int drecommand = recommandlist.get(downindex);
    		        
    				String postDatas = "code=update-food-recommend&phone=" + GlobalVar.current_phone
    						+ "&foodid1=" + idlist.get(cindex) + "&recommend1=" + drecommand
    						+ "&foodid2=" + idlist.get(downindex) + "&recommend2=" + crecommand;
    				new UFoodRecommendToServerTask().execute(postDatas);
    			}
    		}
    	}
    }
    
    /**
     * Category version of move-to-top: applies the same one-below-the-first rule with zero
     * skipped, and posts update-ftype-recommend.
     */
    private class onRecommandTopCountsListener implements OnClickListener
    {
		@Override
		public void onClick(View v) 
		{
			int cindex = v.getId();
			if (cindex > 0){
				int topindex = 0;
				int newrecommand = recommandlist.get(topindex) - 1;
				if (newrecommand == 0){
					newrecommand -= 1;
				}
				
				String postDatas = "code=update-ftype-recommend&phone=" + GlobalVar.current_phone
						+ "&ftypeid1=" + idlist.get(cindex) + "&recommend1=" + newrecommand
						+ "&ftypeid2=&recommend2=";
				new UFtypeRecommendToServerTask().execute(postDatas);
			}
		}
	}
    
    /**
     * Swaps the category's recommend value with the row above, e.g. values 4 and 6 become 6 and 4;
     * row 0 sends nothing.
     */
    private class onRecommandUpCountsListener implements OnClickListener
    {
		@Override
		public void onClick(View v) 
		{
			int cindex = v.getId();
			int upindex = cindex - 1;
			if (upindex >= 0){
		        int crecommand = recommandlist.get(cindex);
		        int urecommand = recommandlist.get(upindex);
		        
				String postDatas = "code=update-ftype-recommend&phone=" + GlobalVar.current_phone
						+ "&ftypeid1=" + idlist.get(cindex) + "&recommend1=" + urecommand
						+ "&ftypeid2=" + idlist.get(upindex) + "&recommend2=" + crecommand;
				new UFtypeRecommendToServerTask().execute(postDatas);
			}
		}
	}
    
    /**
     * Swaps the category's recommend value with the row below; nothing is sent from the last row.
     */
    private class onRecommandDownCountsListener implements OnClickListener
    {
		@Override
		public void onClick(View v) 
		{
			int cindex = v.getId();
			int downindex = cindex + 1;
			if (downindex<recommandlist.size()){
		        int crecommand = recommandlist.get(cindex);
		        int drecommand = recommandlist.get(downindex);
		        
				String postDatas = "code=update-ftype-recommend&phone=" + GlobalVar.current_phone
						+ "&ftypeid1=" + idlist.get(cindex) + "&recommend1=" + drecommand
						+ "&ftypeid2=" + idlist.get(downindex) + "&recommend2=" + crecommand;
				new UFtypeRecommendToServerTask().execute(postDatas);
			}
		}
	}
    
    /**
     * Posts a category recommend change and merges the categories returned under "ftypes" into
     * GlobalVar.ftypeItems, then rebuilds both panes through loadFoodTypesDatas.
     */
    private class UFtypeRecommendToServerTask extends AsyncTask<String, Void, String>
    {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoodsSlidingPanel.this, "正在保存数据...");
		}
		
		@Override
		protected void onPostExecute(String result)
        {
			ProgressDialogUtil.dismiss();
			if (result.length() > 0){
				try{
					JSONTokener jsonParser = new JSONTokener(result);  
			        JSONObject jsonJsonObject = (JSONObject) jsonParser.nextValue();
			        JSONArray foodJsonArray = jsonJsonObject.getJSONArray("ftypes");
			        for (int i = 0; i < foodJsonArray.length(); i++)
					{
						JSONObject oneobj = foodJsonArray.getJSONObject(i);
			            
			            int  id = oneobj.getInt("id"); 
			            String  name = oneobj.getString("name");
			            int  printertype = oneobj.getInt("printertype");
			            String  printerid  = oneobj.getString("printerid"); 
			            String  info = oneobj.getString("info");
			            int  recommend = oneobj.getInt("recommend");
			            int  chuancaiptype = oneobj.getInt("chuancaiptype");
			            String  chuancaipid  = oneobj.getString("chuancaipid"); 
			            
			            FtypeItem ftypeItem = new FtypeItem();
			            ftypeItem.setId(id);
			            ftypeItem.setName(name);
			            ftypeItem.setPrinttype(printertype);
			            ftypeItem.setPrinterid(printerid);
			            ftypeItem.setInfo(info);
			            ftypeItem.setRecommend(recommend);
			            ftypeItem.setChuancaipid(chuancaipid);
			            ftypeItem.setChuancaiptype(chuancaiptype);
			            
			            // Replaces a category with the same id; the new object is appended at the
			            // end, and loadFoodTypesDatas lists categories in that stored order.
			            FtypeItem pItem = GlobalVar.getFtypeItemByid(id);
			            if (pItem != null){
			            	GlobalVar.ftypeItems.remove(pItem);
			            }
			            GlobalVar.ftypeItems.add(ftypeItem);
					}
				}catch(Exception e){
					
					Toast.makeText(FoodsSlidingPanel.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
				// Reloads after a parse error too, so any categories merged before the failure
				// appear.
				loadFoodTypesDatas();
			}
			else{
				Toast.makeText(FoodsSlidingPanel.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String url = WebPostAndroidWorker.weburl_innpage;
			String postDatas = params[0];
			String resultstring= WebPostAndroidWorker.doInBackground(url, postDatas);
			return resultstring;
		}
    }
    
    /**
     * Deletes a category on the server and, on a reply containing "success", removes it locally
     * and reloads, which moves the selection to a remaining category.
     */
    private class DelFTypeToServerTask extends AsyncTask<String, Void, String>{
    	private int _ftypeid = -1;
    	
    	public DelFTypeToServerTask(int ftypeid){
    		_ftypeid = ftypeid;
    	}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoodsSlidingPanel.this, "正在删除数据...");
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (result != null && result.contains("success")){
			    FtypeItem ftypeItem = GlobalVar.getFtypeItemByid(_ftypeid);
			    if (ftypeItem != null){
			    	GlobalVar.ftypeItems.remove(ftypeItem);
			    }
			    loadFoodTypesDatas();
			}else{
				Toast.makeText(FoodsSlidingPanel.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = WebPostAndroidWorker.weburl_innpage;
			String postDatas = params[0];
			
			String resultstring= WebPostAndroidWorker.doInBackground(url, postDatas);
			return resultstring;
		}
    	
    }
}

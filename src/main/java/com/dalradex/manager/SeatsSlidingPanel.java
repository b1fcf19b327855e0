/*
 * Manages dining halls and their seats on a two-pane screen. A sliding left pane lists the halls
 * in GlobalVar.floorItems, and the SeatFragment on the right lists the seats from
 * GlobalVar.seatItems that belong to the chosen hall. The fragment's floor id is the shared record
 * of which hall is chosen: loadFloorTypesDatas reads it to keep the highlight, then calls
 * loadSeatsByFloor to change it. Adding or editing goes through AUFloorActivity or AUSeatActivity,
 * and the lists reload when those screens report success. Deleting posts a request from an
 * AsyncTask; only a reply containing "success" drops the item from the GlobalVar list and redraws.
 * A small action-bar helper swaps the title between the screen title and the chosen hall name as
 * the pane opens and closes.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;

//边栏主体
public class SeatsSlidingPanel extends SwyFragmentActivity {

	
	/**
	 * Holds the hall list pane and the seat fragment; the home button, the back key and the
	 * add-seat menu item open or close it.
	 */
	private SlidingPaneLayout mSlidingLayout;

    private ArrayList<Integer> idlist = new ArrayList<Integer>();//厅室ID的链表
    private ArrayList<String> namelist = new ArrayList<String>();//厅室名称的链表

    /**
     * Container the hall rows are inflated into; each hall adds a row plus a 1-pixel separator, so
     * it holds two children per hall.
     */
    private LinearLayout main_listLayout = null;
	
    /**
     * Index into idlist and namelist of the highlighted hall, or -1 when there is none; the
     * update, delete and add-seat actions refuse to run while it is -1.
     */
    private int _currentitemindex = -1;

    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//固定竖屏
		
        setContentView(R.layout.sliding_seats_pane_layout);
        // ActionBarHelperICS.init captures this title as the open-pane title, so it has to be set
        // before init runs below.
        setTitle("桌位管理");

        ActionBar actionBar = getActionBar();
        // The XOR flips the current home-as-up bit, and the mask limits the change to that bit;
        // init below then enables it explicitly either way.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_slidingpaneleft);
		float defaultDim = getResources().getDimension(R.dimen.slider_plane_left_width);
		// The pane is resized only when the screen is wider than the default left-pane width, and
		// then to 80 percent of the screen; on a 1080-pixel-wide screen it becomes 864 pixels.
		if(GlobalVar.screen_width>defaultDim){
	        ViewGroup.LayoutParams params = ll.getLayoutParams();
	        params.width = (int) ((float)GlobalVar.screen_width*0.8f);//留出的边栏
	        ll.setLayoutParams(params);
		}      

        mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        main_listLayout = (LinearLayout) findViewById(R.id.floors_list_layout);//楼层列表的主框架

        mSlidingLayout.setPanelSlideListener(new SliderListener());
        // Start with the hall list showing so a hall can be picked first.
        mSlidingLayout.openPane();

        // Both the slide listener and the first-layout listener call into this helper, and the
        // first-layout one fires only after a layout pass has run.
        mActionBar = createActionBarHelper();
        mActionBar.init();

        // Brings the action bar in line with the pane state once the first layout pass has decided
        // whether the pane is slideable.
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());

        // Fills idlist and namelist, highlights a hall and loads its seats into the fragment; the
        // title step below depends on namelist being filled.
        loadFloorTypesDatas();
        
		// The helper only stores this name as the closed-pane title; it reaches the action bar
		// once the pane closes.
		if(namelist.size()>0)
			mActionBar.setTitle(namelist.get(0));

        Button newfloor = (Button)findViewById(R.id.bt_addfloortype);
        newfloor.setOnClickListener(new View.OnClickListener(){       	
        	@Override
            public void onClick(View arg0) {
                // Adding and updating share REQUESTCODE_NEWFLOOR; the addorupdate extra tells
                // AUFloorActivity which of the two it is.
                Intent intent = new Intent(SeatsSlidingPanel.this,AUFloorActivity.class);
                intent.putExtra("addorupdate", true);
                startActivityForResult(intent,REQUESTCODE_NEWFLOOR);
            }        	
        });
        
        Button updatefloor = (Button)findViewById(R.id.bt_updatefloortype);
        updatefloor.setOnClickListener(new View.OnClickListener(){       	
        	@Override
            public void onClick(View arg0) {
                if(-1==_currentitemindex)
                {	
                	Toast.makeText(SeatsSlidingPanel.this, "请选择一个厅室", Toast.LENGTH_SHORT).show();
                }
                else
                	updateOneItem(_currentitemindex);
            }        	
        });

        
        Button deletefloor = (Button)findViewById(R.id.bt_deletefloortype);
        deletefloor.setOnClickListener(new View.OnClickListener(){       	
        	@Override
            public void onClick(View arg0) {
                if(-1==_currentitemindex)//没有选择一个厅室
                {	
                	Toast.makeText(SeatsSlidingPanel.this, "请选择一个厅室", Toast.LENGTH_SHORT).show();
                }
                else
                	deleteOneItem(_currentitemindex);
            }        	
        });

        
    }
      
			
    /**
     * Opens AUFloorActivity in edit mode for the hall at this list index; onActivityResult reloads
     * the halls when it returns RESULT_NEWFLOOR_OKAY.
     */
    private void updateOneItem(int position)
    {  	
    	final int floorid = idlist.get(position);

		Intent intent = new Intent(SeatsSlidingPanel.this,AUFloorActivity.class);
    	intent.putExtra("addorupdate", false);
    	intent.putExtra("floorid", floorid);  
    	startActivityForResult(intent,REQUESTCODE_NEWFLOOR);
    	    			
    }
      
    /**
     * Asks for confirmation, then refuses if any seat still belongs to the hall; otherwise it
     * sends a del-floor request. The hall is removed locally only after the server answers, in
     * DelFloorToServerTask.
     */
    private void deleteOneItem(int position)
    {
    	final int floorid = idlist.get(position);
    	
        new AlertDialog.Builder(this)
        .setTitle("你是否确定删除 ["+namelist.get(position)+"] 此厅室数据?")
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
			
	    		if(getCurrentTypeSeatCounts(floorid)>0)//厅室中还有桌位时不允许删除
	    		{

	    			new AlertDialog.Builder(SeatsSlidingPanel.this)
	    	        .setTitle("此厅室中还有桌位，请先将厅室中桌位全部删除!")
	    	        .setNegativeButton(R.string.cancel, null)
	    	        .create().show();
	    		}
	    		else//删除服务器数据
	    		{
	    		    // Form-encoded body naming the operation, the current account phone and the
	    		    // hall id.
	    		    String postContets                                   
	            	= "code=del-floor"
	            	+ "&phone="+GlobalVar.current_phone
	            	+ "&floorid="+floorid;
	
	            	new DelFloorToServerTask(floorid).execute(postContets);    	            	
	    		}
	    		
			}}).setNegativeButton(R.string.cancel, null)
			.create().show();

    }
    
    
    /**
     * Rebuilds the hall lists from GlobalVar.floorItems and redraws every row. The hall the
     * fragment is showing stays selected if it still exists; otherwise the first hall is chosen.
     * With ids [3, 7, 9] and fragment floor 7, the choice is 7 at index 1; if 7 was just deleted,
     * it becomes 3. With no halls, the chosen id stays -1 and the fragment is asked to load floor
     * -1.
     */
    private void loadFloorTypesDatas()
    {
    	int chooseFloorid = -1;

        idlist.clear();
        namelist.clear();

	    for(int i=0;i<GlobalVar.floorItems.size();i++)
	    {
	    	int id = GlobalVar.floorItems.get(i).getId();
	    	String name = GlobalVar.floorItems.get(i).getName();
	        idlist.add(id);//将此楼层的编号存入链表中
	        namelist.add(name);//将此楼层的名称存入链表中
	    }
	   	
		// The fragment's floor id is read before the rows are rebuilt, because it is the only
		// record of which hall was showing.
		SeatFragment seatfrag = (SeatFragment) getSupportFragmentManager() .findFragmentById(R.id.seatfragment);
		int targetitemid = seatfrag.getChooseFloorid();
		
		if(idlist.size()>0)
		{
	        boolean finded = false;
	        for(int i=0;i<idlist.size();i++)
	        {
	        	if(targetitemid==idlist.get(i))
	        	{
	        		finded=true;
	        		break;
	        	}
	        }
	        
	        if(finded)
	        	chooseFloorid = targetitemid;
	        else
	        	chooseFloorid = idlist.get(0);
		}
		else
		{
			// With no halls nothing can be selected, so the update, delete and add-seat actions
			// stay blocked.
			_currentitemindex = -1;
		}
		
		// Rows are recreated rather than updated, so each call discards the old views and their
		// listeners.
		main_listLayout.removeAllViews();  
		
        int vrowindex = 0;
		for(int i=0;i<idlist.size();i++)
		{
    		int lastid = idlist.get(i).intValue();

	    	boolean isSelectRow;
	    	if(lastid==chooseFloorid)
	    	{
	    		isSelectRow = true;
	    	}
	    	else
	    	{
	    		isSelectRow = false;
	    	}
	
	    	addItemToTablelayout(main_listLayout,vrowindex++,i,isSelectRow);		

			// If ids repeat, every matching row is highlighted and the index of the last one is
			// kept.
			if(isSelectRow)
				_currentitemindex=i;
			
		}

		// Hands the chosen id to the fragment, which stores it and refreshes the seat list and
		// subtitle.
		seatfrag.loadSeatsByFloor(chooseFloorid);

    }//加载楼层数据
    
    
    
    /**
     * Handles a tap on a hall row, whose view id is its index in idlist as set by
     * addItemToTablelayout. It loads that hall's seats and redraws all rows so only the tapped one
     * is highlighted. It then stores the hall name as the closed-pane title.
     */
    private class onFloorItemClickListener implements View.OnClickListener
    {
	public void onClick(View v)
		{
			_currentitemindex = v.getId();
	    	int selectedfloorid = idlist.get(_currentitemindex);
	    	
			SeatFragment seatfrag = (SeatFragment) getSupportFragmentManager().findFragmentById(R.id.seatfragment);
			seatfrag.loadSeatsByFloor(selectedfloorid);

	    	
			// Redrawing every row is how the highlight moves; the old row views are discarded.
			main_listLayout.removeAllViews();  
    	                    
            int vrowindex = 0;
            for(int j=0;j<idlist.size();j++)
            {
            	int chooseFloorid = idlist.get(j);
            	boolean isSelectRow = (chooseFloorid==selectedfloorid) ? true : false;
            	addItemToTablelayout(main_listLayout,vrowindex++,j,isSelectRow);
            }
            

            mActionBar.setTitle(namelist.get(_currentitemindex));//更改标题
                           
		};
	 }

        
	 
	 /**
	  * Inflates one hall row and uses its list index as the view id, so the click listener can
	  * find the hall. A selected row gets steel blue with white text; any other row gets the row
	  * selector with black text. A dark gray 1-pixel separator follows each row.
	  */
	 private void addItemToTablelayout(LinearLayout layout,int viewid,int floorposition,boolean IsSelectRow)
	 {

			LayoutInflater oInflater =getLayoutInflater();
		
			View view = oInflater.inflate(R.layout.floor_item, null);
			view.setClickable(true);    				
			view.setId(floorposition);

			view.setOnClickListener(new onFloorItemClickListener());
			
			TextView floorinfo = (TextView)(view.findViewById(R.id.tv_floorinfo));

			floorinfo.setText(namelist.get(floorposition));
		
			if(IsSelectRow)
			{
				view.setBackgroundColor(this.getResources().getColor(R.color.steelblue));
				floorinfo.setTextColor(Color.WHITE);
			}
			else
			{
				view.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
				floorinfo.setTextColor(Color.BLACK);
			}
		

        layout.addView(view);

            
      		View separeteView1 = new View(this);
            separeteView1.setBackgroundColor(Color.DKGRAY);
            separeteView1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

            layout.addView(separeteView1);
  
	 }


	 
	 /**
	  * Request code used for both adding and editing a hall; onActivityResult reloads only on
	  * RESULT_NEWFLOOR_OKAY.
	  */
	 public static final int REQUESTCODE_NEWFLOOR = 0;
	 
	 public static final int RESULT_NEWFLOOR_OKAY = 1;
	 public static final int RESULT_NEWFLOOR_CANCEL = 2;	 

	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.add_menu, menu);
	     // Retitles the first item of the inflated add_menu to "add seat", the action handled as
	     // addtion_item below.
	     menu.getItem(0).setTitle("添加桌位");            
	     return super.onCreateOptionsMenu(menu);
	 }

	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
	         // Home reopens a closed pane first and finishes the activity only when the pane is
	         // already open, matching onBackPressed.
	         if (!mSlidingLayout.isOpen()) {
	             mSlidingLayout.openPane();
	             return true;
	         }

	         finish();
	         break;

	     case R.id.addtion_item:
	    	 
             // A seat has to belong to a hall, so nothing is added without a selected one; the
             // item is reported as handled either way.
             if(-1==_currentitemindex)
             {	
             	Toast.makeText(SeatsSlidingPanel.this, "请选择一个厅室", Toast.LENGTH_SHORT).show();
             }
             else
             {
	 	         // Closing the pane reveals the seat list the new seat will join.
	 	         if(mSlidingLayout.isOpen())
	 	         {
	 	             mSlidingLayout.closePane();
	 	         }

	 	         
	         		SeatFragment seatfrag = (SeatFragment) getSupportFragmentManager() .findFragmentById(R.id.seatfragment);
	         		seatfrag.addNewSeat();
             }
	    	 
	         return true;
	     }

	     return super.onOptionsItemSelected(item);
	 }

	   
	 /**
	  * Linear count of the seats whose floor id matches; serves as the guard before a hall is
	  * deleted.
	  */
	 private int getCurrentTypeSeatCounts(int floorid)
	 {
	 	int counts = 0;
	 	for(SeatItem seatitem : GlobalVar.seatItems)
	 	{
	 		if(floorid==seatitem.getFloorid())
	 			counts++;
	 	}
	 	
	 	return counts;
	 }


	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	     // Only a successful add or edit reloads the halls; super is called for every result.
	     if (REQUESTCODE_NEWFLOOR == requestCode&&RESULT_NEWFLOOR_OKAY == resultCode) {
	    	 
	    	 loadFloorTypesDatas();

	     }
	     
	     super.onActivityResult(requestCode, resultCode, data);
	 }
	

	 //从服务器端删除厅室数据
	 private class DelFloorToServerTask extends AsyncTask<String,Void,String>{
		 
	 	/**
	 	 * Id of the hall being deleted, kept so onPostExecute can remove it from
	 	 * GlobalVar.floorItems after the reply.
	 	 */
	 	private int _floorid = -1;

	 	public DelFloorToServerTask(int floorid) {
	 		super();
	 		_floorid = floorid;
	 	}

	 	@Override
	 	protected void onPreExecute(){
	 		ProgressDialogUtil.showProgressDialog(SeatsSlidingPanel.this, "正在删除数据...");  			
	 	}

	 	protected void onPostExecute(String result){
	 		ProgressDialogUtil.dismiss();
			
	 		// A null reply, or one without the substring "success", counts as failure and leaves
	 		// the local data untouched.
	 		if(null==result||!result.contains("success"))//服务器端是否删除成功
			{

	 			Toast.makeText(SeatsSlidingPanel.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
			else//删除成功，刷新厅室列表
			{
				
				// The hall is dropped locally only after the server confirms. The reload then
				// falls back to the first hall, because the fragment still holds the deleted id.
				FloorItem fi = GlobalVar.getFloorItemByid(_floorid);
				if(null!=fi)
					GlobalVar.floorItems.remove(fi);
				
				
				loadFloorTypesDatas();
				// After the reload the index points at the new selection, so its name becomes the
				// closed-pane title; with no halls left it is -1 and the title is left alone.
				if(-1!=_currentitemindex)
					mActionBar.setTitle(namelist.get(_currentitemindex));
			}
			
	 	}
	 	
		@Override
		protected String doInBackground(String... params) {

		    // Runs off the UI thread; the body built in deleteOneItem arrives as the only
		    // parameter, and the raw reply goes to onPostExecute.
		    String androidURL = WebPostAndroidWorker.weburl_innpage;
		    String postContent = params[0];
		   
		    String backstr = WebPostAndroidWorker.doInBackground(androidURL, postContent);
			  
			return backstr;
		}
	 }

	 

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	    
	    @Override
	    public void onBackPressed() {
	        // Back acts like home: a closed pane is reopened first, and only a press with the pane
	        // open leaves the screen.
	        if(!mSlidingLayout.isOpen()) {
	            mSlidingLayout.openPane();
	            return;
	        }

	        super.onBackPressed();
	    }

	    private ActionBarHelper createActionBarHelper() {
	        return new ActionBarHelperICS();
	    }


	    private ActionBarHelper mActionBar;

	        /**
	         * Base helper whose methods do nothing; the activity calls it without checks, and
	         * ActionBarHelperICS supplies the real behavior.
	         */
	        private class ActionBarHelper {
	            public void init() {}
	            public void onPanelClosed() {}
	            public void onPanelOpened() {}
	            public void onFirstLayout() {}
	            public void setTitle(CharSequence title) {}
	        }

	        private class ActionBarHelperICS extends ActionBarHelper {
	            private final ActionBar mActionBar;
	            /**
	             * mTitle is the chosen hall name shown while the pane is closed; mDrawerTitle is
	             * the screen title captured in init and shown while the pane is open.
	             */
	            private CharSequence mTitle;
	            private CharSequence mDrawerTitle;

	            ActionBarHelperICS() {
	                mActionBar = getActionBar();
	            }

	            @Override
	            public void init() {
	                mActionBar.setDisplayHomeAsUpEnabled(true);
	                mActionBar.setHomeButtonEnabled(true);
	                // Both titles start as the activity title, so until setTitle is called a
	                // closed pane also shows the screen title.
	                mTitle = mDrawerTitle = getTitle();
	            }

	            /**
	             * When the panel is closed, show the title last set through setTitle.
	             */
	            @Override
	            public void onPanelClosed() {
	                super.onPanelClosed();
	                mActionBar.setDisplayHomeAsUpEnabled(true);
	                mActionBar.setHomeButtonEnabled(true);
	                mActionBar.setTitle(mTitle);
	            }

	            /**
	             * When the panel is open, show the activity's initial title.
	             */
	            @Override
	            public void onPanelOpened() {
	                super.onPanelOpened();
	                mActionBar.setHomeButtonEnabled(true);
	                mActionBar.setDisplayHomeAsUpEnabled(true);
	                mActionBar.setTitle(mDrawerTitle);
	            }

	            @Override
	            public void onFirstLayout() {
	                // When both panes fit side by side the layout is not slideable, so the
	                // open-pane title is shown.
	                if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
	                    onPanelClosed();
	                } else {
	                    onPanelOpened();
	                }
	            }

	            @Override
	            public void setTitle(CharSequence title) {
	                // Only stored here; it reaches the action bar the next time the pane closes.
	                mTitle = title;
	            }
	        }

	        /**
	         * Runs once after the first layout pass to bring the action bar in line
	         * with the pane state.
	         */
	        private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	            @Override
	            public void onGlobalLayout() {
	                mActionBar.onFirstLayout();
	                // Removing itself keeps onFirstLayout from running on every later layout pass.
	                mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
	        }

	        private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
	            @Override
	            public void onPanelOpened(View panel) {
	                // Setup action bar for an 'open' panel.
	                mActionBar.onPanelOpened();
	            }

	            @Override
	            public void onPanelClosed(View panel) {
	                // Setup action bar for a 'closed' panel.
	                mActionBar.onPanelClosed();
	            }

	        }
	        
	        
	        /**
	         * Seat list for the chosen hall. It keeps its own idlist and namelist, parallel by
	         * index, which loadSeatsByFloor fills from GlobalVar.seatItems. Its floor id is also
	         * the activity's record of which hall is selected.
	         */
	        public static class SeatFragment extends ListFragment {
	                     
	            /**
	             * Adding and editing share this request code; the two result codes below only
	             * choose which toast follows a success.
	             */
	            public static final int REQUESTCODE_NEWSEAT = 0;
	            
	            public static final int RESULT_NEWSEAT_OKAY = 1;
	            public static final int RESULT_UPDATESEAT_OKAY = 2;
	                           
	            /**
	             * Created on the first load, because setting it up needs the list view.
	             */
	            private ArrayAdapter<String> mAdapter = null;
	          
	            private ArrayList<Integer> idlist = new ArrayList<Integer>();//桌位ID的链表
	            private ArrayList<String> namelist = new ArrayList<String>();//桌位名称的链表

	            @Override
	            public void onActivityCreated(Bundle savedInstanceState) {
	                super.onActivityCreated(savedInstanceState);
	             
	            }

	            @Override
	            public void onSaveInstanceState(Bundle outState) {
	                super.onSaveInstanceState(outState);
	            }

	             @Override
	             public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                     Bundle savedInstanceState) {
	                 return super.onCreateView(inflater, container, savedInstanceState);
	             }

	            /**
	             * Binds the adapter to namelist itself, so later clears and adds in
	             * loadSeatsByFloor appear after notifyDataSetChanged. It also sets up the menu
	             * shown when a seat is tapped.
	             */
	            private void initListUi()
	            {
	            	mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, namelist);
	                setListAdapter(mAdapter);
	                getListView().setTextFilterEnabled(true);
	                getListView().setBackgroundColor(getResources().getColor(R.color.oceanblue));
	                
	    	        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			 			public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) 
						{
							// The tapped text is looked up in namelist instead of using the
							// position directly; when two seats share a name and seat count,
							// indexOf returns the first of them.
							final int currentposition = namelist.indexOf(adapterView.getItemAtPosition(position));
							AlertDialog ad = new AlertDialog.Builder(getActivity())
			 	            .setItems(R.array.show_delete_update4, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								// Choices from show_delete_update4 are matched by index: 0 shows
								// details, 1 edits and 2 deletes; any other index does nothing.
								if(which==0)
								{
									showOneItem(currentposition);
								}
								else if(1==which)
								{			
									updateOneItem(currentposition);
								}
								else if(2==which)
								{
									deleteOneItem(currentposition);
								}
							}})
	 			            .create();
							ad.show();
			 				  
						}});
	            }
	            
	            /**
	             * Chosen hall id, -1 until loadSeatsByFloor is first called; addNewSeat creates
	             * new seats in this hall.
	             */
	            private int _floorid = -1;
	            
	            public void addNewSeat()
	            {
	            	Intent intent = new Intent(getActivity(),AUSeatActivity.class);
	            	intent.putExtra("addorupdate", true);  //为true表明是要新增桌位，否则是修改桌位               
	            	intent.putExtra("floorid", _floorid); 
	            	startActivityForResult(intent, REQUESTCODE_NEWSEAT);     
	            }
	            

	            public int getChooseFloorid()
	            {
	            	return _floorid;
	            }

	            /**
	             * Reloads the current hall; used after a seat is added, edited or deleted.
	             */
	            public void loadSeatsByFloor()//重新加载，根据厅室
	            {
	            	loadSeatsByFloor(_floorid);
	            }
	            
	            /**
	             * Stores the hall id, then refills idlist and namelist with that hall's seats in
	             * GlobalVar.seatItems order. Each label is the name followed by the seat count in
	             * brackets, for example "A1 (6)". The subtitle then shows how many seats matched.
	             */
	            public void loadSeatsByFloor(int floorid)//重新加载，根据厅室
	            {
	            	_floorid = floorid;
	            	
	            	idlist.clear();
	            	namelist.clear();
	                      
	            	int counts = 0;
	                for(SeatItem seatitem : GlobalVar.seatItems)
	                {
	                	if(_floorid==seatitem.getFloorid())
	                	{
	    	                int _id = seatitem.getId();
	    	                String _name = seatitem.getName();
	    	                int _sites = seatitem.getSites();
	    	                idlist.add(_id);//将此桌位的编号存入链表中
	    	                namelist.add(_name+" ("+_sites+")");//将此桌位的名称存入链表中
	    	                
	    	                counts++;
	                	}
	                }
	                
	                // The first call builds the adapter over namelist; later calls only notify it.
	                if(null==mAdapter)
	                	initListUi();
	                
	                mAdapter.notifyDataSetChanged();//刷新listview
	                
	                getActivity().getActionBar().setSubtitle("此厅室共 "+counts+" 个桌位");
	            }
	          
	          
	            
	            /**
	             * Shows the code, name, seat count, service fee and description of the tapped
	             * seat; if its id is no longer in GlobalVar.seatItems, nothing is shown.
	             */
	            private void showOneItem(int position)
	            {      	
	        	    int seatid = idlist.get(position);      	
	        	    SeatItem si = GlobalVar.getSeatItemByid(seatid);
	        	    
	        	    if(null!=si)
	        	    {
				    	String _codeid = si.getCodeid();
				    	String _name = si.getName();
				    	
	        	    	String whole_info
	        	                    = "编码："+_codeid+"\n"
	        	                    + "名称："+_name+"\n"
	        	                    + "座位数："+si.getSites()+"\n"
	        	                    + "服务费：￥"+si.getServicemoney()+"\n"
	        	                    + "描述："+si.getInfo();
	        	
	        	        new AlertDialog.Builder(getActivity())
	        			        .setTitle(_name)
	        			        .setMessage(whole_info)
	        			        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener(){
	        							@Override
	        							public void onClick(DialogInterface dialog, int which){	
	        								
	        							}})
	        			        .create().show();
	        	    }
	            	
	            }


	           /**
	            * Unlike halls, seats are deleted with no check beyond the confirmation dialog;
	            * removal from GlobalVar happens in the task after the server replies.
	            */
	           private void deleteOneItem(int position)
	           {
	        	   final int seatid = idlist.get(position);
	        	   
		            new AlertDialog.Builder(getActivity())
		                .setTitle("你是否确定删除 ["+namelist.get(position)+"] 此桌位?")
		    			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which){
		    				
		    	    		    String postContets
		    	                	= "code=del-seat"
		    	                	+ "&phone="+GlobalVar.current_phone
		    	                	+ "&seatid="+seatid;
		    	
		    	                new DelSeatToServerTask(seatid).execute(postContets);        	               
		    					
		    				}}).setNegativeButton(R.string.cancel, null)
			                  .create().show();  
	           }
	          
	           
	           private class DelSeatToServerTask extends AsyncTask<String,Void,String>{
	        	 
	        	 	private int _seatid = -1;

	        	 	public DelSeatToServerTask(int seatid) {
	        	 		super();
	        	 		_seatid = seatid;
	        	 	}

	        	 	@Override
	        	 	protected void onPreExecute(){
	        	 		ProgressDialogUtil.showProgressDialog(getActivity(), "正在删除数据...");  			
	        	 	}

	        	 	protected void onPostExecute(String result){
	        	 		ProgressDialogUtil.dismiss();
	        			
	        	 		// Uses the same success test as doInBackground, so the seat is removed
	        	 		// locally only when the server reply contains "success".
	        	 		if(null==result||!result.contains("success"))//服务器端是否删除成功
	        			{

	        	 			Toast.makeText(getActivity(), "数据删除失败?", Toast.LENGTH_SHORT).show();
	        			}
	        			else//删除成功，刷新桌位列表
	        			{
	        				
	        				// Removing the seat and reloading the current hall updates both the
	        				// list and the subtitle count.
	        				SeatItem si = GlobalVar.getSeatItemByid(_seatid);
	        				if(null!=si)
	        					GlobalVar.seatItems.remove(si);
	        				
	        				
	    	                loadSeatsByFloor();
	        			}
	        			
	        	 	}

					@Override
					protected String doInBackground(String... params) {

					    String androidURL = WebPostAndroidWorker.weburl_innpage;
					    String postContent = params[0];
					   
					    String backstr = WebPostAndroidWorker.doInBackground(androidURL, postContent);

					    // After a successful delete, a second request closes the seat's bill. The
					    // seat is still in GlobalVar.seatItems here, since onPostExecute removes
					    // it only after this method returns. The close-bill reply is not checked.
					    if(null!=backstr&&backstr.contains("success"))//服务器端是否删除成功
					    {
				        	SeatItem si = GlobalVar.getSeatItemByid(_seatid);
				        	if(null!=si)
				        	{
					        	androidURL = WebPostAndroidWorker.weburl_dynamicpage;
	
								postContent
									= "code=close-bill"
									+ "&phone="+GlobalVar.current_phone
									+ "&seatid="+si.getId()
					                + "&seatcodeid="+si.getCodeid();
	
							    WebPostAndroidWorker.doInBackground(androidURL, postContent); 
				        	}
					    }
					    
					    return backstr;
					}
	           }
	           
	        
	            
	            
		        /**
		         * Opens AUSeatActivity in edit mode for the seat id at this index; the outcome
		         * arrives in onActivityResult.
		         */
		        private void updateOneItem(int position)
		        {  	
		        	final int seatid = idlist.get(position);
	
					Intent intent = new Intent(getActivity(),AUSeatActivity.class);
		        	intent.putExtra("addorupdate", false);
		        	intent.putExtra("seatid", seatid);  
		        	startActivityForResult(intent,REQUESTCODE_NEWSEAT);
		        	    			
		        }

		        @Override
		        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		            // Both success codes reload the current hall and differ only in the toast; a
		            // result with null data is treated as no change.
		            if(REQUESTCODE_NEWSEAT == requestCode&&RESULT_NEWSEAT_OKAY == resultCode&&null!=data)
		            {
		                Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
		                
		                loadSeatsByFloor();
		            }
		            else if(REQUESTCODE_NEWSEAT == requestCode&&RESULT_UPDATESEAT_OKAY == resultCode&&null!=data)
		            {
		                Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
		                
		                loadSeatsByFloor();
		            }
		            
		            super.onActivityResult(requestCode, resultCode, data);
		        }
	            
	            

	        }

}

/*
 * Lists the dishes of one category, picked from the shared in-memory list GlobalVar.foodItems by
 * the type id passed in the launching intent, as rows inflated into a LinearLayout. Each row's
 * views carry the row position as their view id, and every click listener reads that id back to
 * index three parallel lists filled by loadAllFoodsDatas. Adding and editing go to AUFoodActivity
 * for a result; deleting and reordering post to the server through AsyncTasks. On success, each
 * task's onPostExecute changes GlobalVar.foodItems and calls loadAllFoodsDatas, so the lists and
 * rows are always rebuilt together.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodGuige;
import com.dalradex.structs.FoodItem;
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

public class FoodsActivity extends SwyActivity
{
	/**
	 * Parallel lists: the same index in idlist, namelist and recommandlist refers to the same
	 * dish, in GlobalVar.foodItems order, and that index is also the row position used as view id.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	private List<Integer> recommandlist = new ArrayList<Integer>();
	
	/**
	 * Stays -1 when the intent has no "ftypeid" extra, in which case only items whose type id is
	 * -1 are listed.
	 */
	private int _ftypeid = -1;
	
	private LinearLayout main_listLayout = null;
	/**
	 * Add and update share this request code; AUFoodActivity's result code tells them apart in
	 * onActivityResult.
	 */
	public static final int REQUESTCODE_NEWFOOD = 0;
	public static final int RESULT_NEWFOOD_OKAY = 1;
	public static final int RESULT_UPDATEFOOD_OKAY = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        //Remove notification bar  
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        if(GlobalVar.is_landscape)
        	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.foods);
		
		Intent intent = this.getIntent();
		_ftypeid = intent.getIntExtra("ftypeid", -1);
		String title = intent.getStringExtra("ftypename");
		this.setTitle(title);
		
		ActionBar actionBar = this.getActionBar();
        // XOR flips the DISPLAY_HOME_AS_UP bit of the current options, and the mask limits the
        // change to that bit, so the up arrow is shown only if it was off before; its press is
        // handled as android.R.id.home.
        int options = actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;
        actionBar.setDisplayOptions(options, ActionBar.DISPLAY_HOME_AS_UP);
        
        main_listLayout = (LinearLayout)findViewById(R.id.foods_list_layout);
        
        loadAllFoodsDatas();
	}
	
	/**
	 * Opens an HTTP connection and decodes the body into a Bitmap; an IOException is printed and
	 * null is returned, and null also results when the stream is not a decodable image.
	 */
	public Bitmap getBitmapFromServer(String strImageUrl) 
	{
        Bitmap bitmap = null;
        URL imageUrl = null;
 
        try {
            imageUrl = new URL(strImageUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
 
        try {
            HttpURLConnection conn = (HttpURLConnection) imageUrl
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
	 * Builds a read-only text dialog. A rebate of exactly 100 is labelled discountable and any
	 * other value not; size models become one "name：price" line each, and tastes are joined with a
	 * trailing ";" after every entry. Nothing is shown if the id is no longer in
	 * GlobalVar.foodItems.
	 */
	private void showOneItem(int currentposition)
	{
		FoodItem item = GlobalVar.getFoodItemByid( idlist.get(currentposition) );
		if(item != null)
		{
			String codeid = item.getCodeid(), name = item.getName(), unit = item.getUnit(), helpcode = item.getHelpcode(), info = item.getInfo();
			int rebate = item.getRebate();
			float price = item.getPrice();
			String s_rebate = "不可折扣";
			if(rebate == 100)
				s_rebate = "可折扣";
			String str_sizemodels = "";
			List<FoodGuige> guigelist = GlobalVar.DecodeSizeModels(item.getSizemodels());
			for(int i = 0; i < guigelist.size(); i ++)
			{
				FoodGuige guige = guigelist.get(i);
				str_sizemodels += guige.getName() + "：" + guige.getPrice() + "\n";
			}
			
			String tastes = "";
			List<String> tastelist = GlobalVar.DecodeTastes( item.getTastes() );
			for(int i = 0; i < tastelist.size(); i ++)
				tastes += tastelist.get(i) + ";";
			
			String msg = "编码：" + codeid + "\n单价：￥" + price+"\n单位：" + unit + "\n折扣：" + s_rebate + "\n助记码：" + helpcode + "\n描述：" + info + "\n\n[规格]：\n" + str_sizemodels + "\n[做法口味]：\n" + tastes;  
			AlertDialog.Builder oneItemDlg = new AlertDialog.Builder(this)
				.setTitle(name)
				.setMessage( msg )
				.setPositiveButton(R.string.okay, null);
			oneItemDlg.create().show();
		}
	}
	
	private void deleteOneItem(int currentposition)
	{
		// Captured as final so the button listener can send it after the dialog closes; the local
		// list is changed only when the server reports success.
		final int foodid = idlist.get(currentposition);
		
		String s_str = "你是否确定删除" + " [" + namelist.get(currentposition) +  "] "  + "此菜品?";
		
		AlertDialog.Builder deleteitemdialog = new AlertDialog.Builder(FoodsActivity.this).setTitle(s_str)
				.setPositiveButton(R.string.delete, new AlertDialog.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String s_param = "code=del-food&phone=" + GlobalVar.current_phone + "&foodid=" + foodid;
							
								new DelFoodToServerTask(foodid).execute(s_param);
							}
						})
				.setNegativeButton(R.string.cancel, null);
		deleteitemdialog.create().show();
	}
	
	/**
	 * Sends "addorupdate" false plus the dish id, while the add menu sends true plus the category
	 * id; both come back through REQUESTCODE_NEWFOOD.
	 */
	private void updateOneItem(int currentposition) {
		int foodid = idlist.get(currentposition);
		
		Intent intent = new Intent(FoodsActivity.this, AUFoodActivity.class);
		intent.putExtra("addorupdate", false);
		intent.putExtra("foodid", foodid);
		startActivityForResult(intent, REQUESTCODE_NEWFOOD);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result is acted on only with a non-null data intent; cancels and other codes fall
		// through to super without reloading. Reloading reads GlobalVar.foodItems again instead of
		// fetching from the server.
		if(requestCode == REQUESTCODE_NEWFOOD && resultCode == RESULT_NEWFOOD_OKAY && data != null)
		{
			Toast.makeText(FoodsActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
			loadAllFoodsDatas();
		}
		else if(requestCode == REQUESTCODE_NEWFOOD && resultCode == RESULT_UPDATEFOOD_OKAY && data != null)
		{
			Toast.makeText(FoodsActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
			loadAllFoodsDatas();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.add_menu, menu);
	    
	    // Takes the first item of add_menu as the add action and replaces its title.
	    MenuItem menuItem = menu.getItem(0);
	    menuItem.setTitle("添加菜品");
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			// The up arrow closes this screen; break then lets super see the event too.
			finish();
			
			break;
		case R.id.addtion_item:
			Intent intent = new Intent(FoodsActivity.this, AUFoodActivity.class);
			intent.putExtra("addorupdate", true);
			intent.putExtra("ftypeid", _ftypeid);
			startActivityForResult(intent, REQUESTCODE_NEWFOOD);
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rebuilds everything from GlobalVar.foodItems. For example, with three matching dishes the
	 * subtitle reads "共 3 份菜品" and the layout gets six children: three rows, each followed by a
	 * divider.
	 */
	private void loadAllFoodsDatas()
	{
		idlist.clear();
		namelist.clear();
		recommandlist.clear();
		for(FoodItem item : GlobalVar.foodItems)
		{
			if(_ftypeid == item.getFtypeid())
			{
				int id = item.getId();
				String name = item.getName();
				float price = item.getPrice();
				int rebate = item.getRebate(), recommend = item.getRecommend();
				
				String s_rebate = "不可折扣";
				if(rebate == 100)
					s_rebate = "可折扣";
				
				idlist.add(id);
				recommandlist.add(recommend);
				// Display text such as "Tea (￥12.5, 可折扣)"; the price is the float's default string
				// form.
				namelist.add(name + " (￥" + price + ", " + s_rebate +")");
			}
		}

		final ActionBar actionBar = this.getActionBar();
		actionBar.setSubtitle( "共 " + idlist.size() + " 份菜品");
				
        //init list rows
		main_listLayout.removeAllViews();
		int index = 0, tagindex = 0;
		while(index < idlist.size())
		{
			addItemToTablelayout(main_listLayout, tagindex, index, false);
			
			index ++;
			tagindex ++;
		}
	}

	/**
	 * The row position is stored as the view id of the text view and all three buttons, so several
	 * views share one id; listeners rely on v.getId() rather than on findViewById.
	 */
	private void addItemToTablelayout(LinearLayout the_table, int tag_index, int index, boolean witheditbutton)
	{
		LayoutInflater inflate = getLayoutInflater();
		View cell = inflate.inflate(R.layout.food_item, null);
		TextView tv_foodinfo = (TextView)cell.findViewById(R.id.tv_foodinfo);
		tv_foodinfo.setBackground( getResources().getDrawable(R.drawable.tablerowselector) );
		tv_foodinfo.setText(namelist.get(index));
		tv_foodinfo.setClickable(true);
		tv_foodinfo.setId(index);
		tv_foodinfo.setOnClickListener(new onFoodItemClickListener());
		
		ImageButton bt_up = (ImageButton)cell.findViewById(R.id.bt_topffrecommand);
		bt_up.setId(index);
		
		ImageButton bt_down = (ImageButton)cell.findViewById(R.id.bt_downffrecommand);
		bt_down.setId(index);
		
		// The button with id bt_upffrecommand moves the row one place up, while bt_topffrecommand
		// sends it to the top.
		ImageButton bt_add = (ImageButton)cell.findViewById(R.id.bt_upffrecommand);
		bt_add.setId(index);
		
		bt_up.setOnClickListener(new onRecommandTopCountsListener());
		bt_down.setOnClickListener(new onRecommandDownCountsListener());
		bt_add.setOnClickListener(new onRecommandUpCountsListener());
		
		the_table.addView(cell);
		
		// A 1-pixel grey divider is added after every row, since LayoutParams sizes are in pixels.
		View tmpline = new View(this);
		tmpline.setBackgroundColor(Color.GRAY);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
	    tmpline.setLayoutParams(params);
		the_table.addView(tmpline);
	}
	
	private class onFoodItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			final int currentposition = v.getId();
			
			// The array entries map by position: 0 shows details, 1 opens the editor, 2 asks to
			// delete.
			AlertDialog.Builder selectDialog = new AlertDialog.Builder(FoodsActivity.this)
					.setItems(R.array.show_delete_update2, 
							new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,int which) {
									
									if(which == 0)
									{
										showOneItem(currentposition);
									}
									else if(1 == which)
									{
										updateOneItem(currentposition);
									}
									else if(2 == which)
									{
										deleteOneItem(currentposition);
									}
								}});
			selectDialog.create().show();
		}
	}
	
	/**
	 * Posts a delete request; the reply counts as success when it contains "success", and only
	 * then is the dish removed from GlobalVar.foodItems and the list rebuilt. A null reply shows a
	 * failure toast.
	 */
	private class DelFoodToServerTask extends AsyncTask<String, Void, String>
	{
		private int _foodid = -1;
		public DelFoodToServerTask(int foodid)
		{
			_foodid = foodid;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoodsActivity.this, "正在删除数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			
			ProgressDialogUtil.dismiss();
			
			if(result != null && result.contains("success"))
			{
				FoodItem item = GlobalVar.getFoodItemByid(_foodid);
				if(item != null)
					GlobalVar.foodItems.remove(item);
				
				loadAllFoodsDatas();
			}
			else
				Toast.makeText(FoodsActivity.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... param) {
			String str_jsondata = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, param[0]);
			
			return str_jsondata;
		}
	}
	
	private class onRecommandTopCountsListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			
			final int currentposition = v.getId();
			// Row 0 is already first, so it sends nothing.
			if(currentposition > 0)
			{
				// place above the current first item, skipping 0
				int recommend = recommandlist.get(0);
				recommend --;
				// For example, a first-row value of 5 gives 4, while a first-row value of 1 gives
				// 0, which is skipped to -1.
				if(recommend == 0)
					recommend --;
				
				// foodid2 and recommend2 are left empty so that only this one dish gets a new
				// value.
				String s_param = "code=update-food-recommend&phone=" + GlobalVar.current_phone +"&foodid1=" + idlist.get(currentposition) + "&recommend1=" + recommend
						+ "&foodid2=&recommend2="; 
				
				new UFoodRecommendToServerTask().execute(s_param);
			}
		}
	}
	
	/**
	 * Swaps recommend values with the following row. For example, rows 2 and 3 holding 7 and 9
	 * send row 2's dish with 9 and row 3's dish with 7. The last row has no next row and does
	 * nothing.
	 */
	private class onRecommandDownCountsListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			final int currentposition = v.getId();
			int next = currentposition + 1;
			
			if(next < recommandlist.size())
			{
				int old_recommend1 = recommandlist.get(currentposition);
				int old_recommend2 = recommandlist.get(next);
				
				String s_param = "code=update-food-recommend&phone=" + GlobalVar.current_phone +"&foodid1=" + idlist.get(currentposition) + "&recommend1=" + old_recommend2
						+ "&foodid2="+idlist.get(next)+"&recommend2=" + old_recommend1; 
				
				new UFoodRecommendToServerTask().execute(s_param);
			}
		}
	}
	
	/**
	 * Mirror of the down listener, swapping with the previous row; row 0 does nothing.
	 */
	private class onRecommandUpCountsListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			final int currentposition = v.getId();
			int next = currentposition - 1;
			
			if(next >= 0)
			{
				int old_recommend1 = recommandlist.get(currentposition);
				int old_recommend2 = recommandlist.get(next);
				
				String s_param = "code=update-food-recommend&phone=" + GlobalVar.current_phone +"&foodid1=" + idlist.get(currentposition) + "&recommend1=" + old_recommend2
						+ "&foodid2="+idlist.get(next)+"&recommend2=" + old_recommend1; 
				
				new UFoodRecommendToServerTask().execute(s_param);
			}
		}
	}
	
	/**
	 * Expects a JSON object whose "foods" array lists dishes. Each entry replaces the item with
	 * the same id in GlobalVar.foodItems, keeping the old item's guqing flag and taochanlist;
	 * unknown ids are simply added. Removing and re-adding moves the item to the end of the shared
	 * list, which changes row order on reload.
	 */
	private class UFoodRecommendToServerTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoodsActivity.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			
			ProgressDialogUtil.dismiss();
			
			if(result != null && result.length() > 0)
			{
				//rebuild datas
				try
				{
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject person = (JSONObject) jsonParser.nextValue(); 
					JSONArray my_foods = person.getJSONArray("foods");
					for(int i = 0; i < my_foods.length(); i ++)
					{
						JSONObject obj = my_foods.getJSONObject(i);
						int id = obj.getInt("id");
						String code = obj.getString("code");
						String name = obj.getString("name");
						int ftypeid = obj.getInt("ftypeid");
						float price = (float)obj.getDouble("price");
						String unit = obj.getString("unit");
						int rebate = obj.getInt("rebate");
						String helpcode = obj.getString("helpcode");
						int recommend = obj.getInt("recommend");
						String buildtime = obj.getString("buildtime");
						String info = obj.getString("info");
						String sizemodels = "";
						// sizemodels and tastes may be JSON null and default to ""; every other
						// field is required, and a missing one throws into the catch below.
						if(obj.isNull("sizemodels") == false)
							sizemodels = obj.getString("sizemodels");
						String tastes = "";
						if(obj.isNull("tastes") == false)
							tastes = obj.getString("tastes");
						
						FoodItem item = new FoodItem();
						item.setId(id);
						item.setCodeid(code);
						item.setName(name);
						item.setFtypeid(ftypeid);
						item.setPrice(price);
						item.setUnit(unit);
						item.setRebate(rebate);
						item.setHelpcode(helpcode);
						item.setRecommend(recommend);
						item.setBuildtime(buildtime);
						item.setInfo(info);
						item.setSizemodels(sizemodels);
						item.setTastes(tastes);
						item.setHeight( GlobalVar.getFoodItemShowHeight(FoodsActivity.this, item) );
						
						//refresh foods
						FoodItem author = GlobalVar.getFoodItemByid(id);
						// The server reply has no sold-out or set-menu data, so those are copied
						// from the cached item before it is dropped.
						if(author != null)
						{
							item.setGuqing(author.isGuqing());
							item.setTaochanlist(author.getTaochanlist());
							GlobalVar.foodItems.remove(author);
						}
						GlobalVar.foodItems.add(item);
					}
				}catch(Exception e){
					// Entries parsed before the failure have already replaced their old items, so
					// the shared list can be partly updated.
					Toast.makeText(FoodsActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
				// Runs after both success and parse failure, so the rows always match
				// GlobalVar.foodItems.
				loadAllFoodsDatas();
			}
			else
				Toast.makeText(FoodsActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... param) {
			String str_jsondata = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, param[0]);
			
			return str_jsondata;
		}
	}
	
	/**
	 * Downloads on a background thread through getBitmapFromServer and sets the image on the UI
	 * thread only when decoding succeeded, so a failed download leaves the view's current image
	 * unchanged.
	 */
	private class SyncDownloadBitmapTask extends AsyncTask<String, Void, Bitmap>
	{
		private ImageView imageView = null;
		
		SyncDownloadBitmapTask(ImageView v)
		{
			imageView = v;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null)
				imageView.setImageBitmap(result);
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			String url = arg0[0];
			Bitmap ret = getBitmapFromServer(url);
			return ret;
		}
		
	}
}

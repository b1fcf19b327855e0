/*
 * Lets the user add, rename and delete the ZuofaItem entries kept in GlobalVar.zuofaItems, saving
 * each change to the server. loadZuoFaTypesDatas copies the shared list into two local lists,
 * idlist and namelist; the adapter shows namelist, and the same index in idlist gives the entry's
 * id. Adds and renames post through AUZuofaToServerTask, and deletes through DelZuofaToServerTask.
 * Each task changes GlobalVar.zuofaItems from the server's reply and then rebuilds the local
 * lists, so the shared list stays the source of what is shown.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.dalradex.alipush.SwyListActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.ZuofaItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ZuoFaTypeActivity extends SwyListActivity {
	
	// 数据对象源列表
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * Parallel to namelist: index i in both lists describes the same ZuofaItem, and both are
	 * refilled together by loadZuoFaTypesDatas.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		//设置横屏、竖屏
        if(GlobalVar.is_landscape)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }        	
        else
        {	//调整为竖屏
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		setTitle("做法口味");		
		
		//设置标题栏启用左上角返回图标，并显示
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ab.getDisplayOptions()^android.app.ActionBar.DISPLAY_HOME_AS_UP,android.app.ActionBar.DISPLAY_HOME_AS_UP);    			
		
		mAdapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namelist);
		
		setListAdapter(mAdapter); 
		
		getListView().setTextFilterEnabled(true);
		
		//加载做法口味数据
		loadZuoFaTypesDatas();
		
		//ListItem点击后弹出删除和修改的选择框
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	    	@Override
	    	public void onItemClick(AdapterView<?> av, View v,
			           int position, long id)
			{
	    		// The clicked row is mapped back by its text to an index in namelist, which also
	    		// indexes idlist; if two entries share a name, indexOf returns the first.
	    		final int currentposition = namelist.indexOf(av.getItemAtPosition(position));
	    		//弹出 删除、修改 选择框		
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ZuoFaTypeActivity.this);
	        	builder.setItems(R.array.show_delete_update3, new DialogInterface.OnClickListener() {
	     		    public void onClick(DialogInterface dialog, int which) {
	     			  // which is the row index in R.array.show_delete_update3: 0 renames and 1
	     			  // deletes.
	     			  if(0==which)
	     				 updateOneItem(currentposition);
	     			  else if(1 == which)		//删除选中项
	     				 deleteOneItem(currentposition);
	     		   }	     		   
	         	});
	        	builder.create().show();	
				
			}
		});
		
	}	
	
	@Override
	protected void onDestroy() {		
		
		super.onDestroy();
	}	
	
	//修改选中一项
	private void updateOneItem(int index)
	{
		// The id is taken now and kept final, so the dialog callback posts the update for this
		// entry even if the lists are rebuilt while the dialog is open.
		final int zuofaid = idlist.get(index);
		String oldname = namelist.get(index);
		
		//弹出对话框 修改做法口味
		final EditText et = new EditText(this);
		et.setText(oldname);
		new AlertDialog.Builder(this)
		.setTitle("请输入做法名称")
		.setView(et)
		.setIcon(R.drawable.android_edit)
		.setPositiveButton("确定", 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
	     			// The typed name passes through GlobalVar.clearSpecialSymbols first; if
	     			// nothing is left, no request is sent. setCancelable(false) below means only
	     			// the two buttons close the dialog.
	     			String new_zuofa_name = GlobalVar.clearSpecialSymbols(et.getText().toString());
	     			if(!new_zuofa_name.isEmpty())
	     			{
	     				//提交到服务器
	     				updateZuofaToDb(zuofaid, new_zuofa_name);
	     			}
	     				
	     		}
		}) 
		.setNegativeButton("取消", null)
		.setCancelable(false)
		.show();		
	}	
	
	//删除选中项
	private void deleteOneItem(int index) {

		final int zuofaid = idlist.get(index);
		String zuofaname = namelist.get(index);

		new AlertDialog.Builder(this)
		.setTitle("你是否确定删除 ["+zuofaname+"] 此做法?")
		.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {

						// 获取POST字符串
						String poststr = "code=del-zuofa&";
						poststr += "phone=" + GlobalVar.current_phone;
						poststr += "&zuofaid=" + zuofaid;
						// The task gets the id so that after the reply it can find the entry in
						// GlobalVar.zuofaItems by id.
						new DelZuofaToServerTask(zuofaid).execute(poststr);
					}

				}).setNegativeButton(R.string.cancel, null).create().show();

	}
	
	//加载做法口味数据到 listview
	private void loadZuoFaTypesDatas()
	{
		//清空显示字符串数组
		idlist.clear();	
		namelist.clear();
		
		// Copies the id and name of each shared entry in order, so local index i always refers to
		// GlobalVar.zuofaItems element i at rebuild time.
		for(int i = 0; i < GlobalVar.zuofaItems.size(); i++)
		{			
			int zuofaid = GlobalVar.zuofaItems.get(i).getId();
			String zuofaname = GlobalVar.zuofaItems.get(i).getName();	
			
			idlist.add(zuofaid);
			namelist.add(zuofaname);
		}
		
		mAdapter.notifyDataSetChanged();		
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        menu.getItem(0).setTitle("添加做法");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {   	
    	switch (item.getItemId()) 
    	{
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	finish();
            break;  
        case R.id.addtion_item:	//对应 add_menu.xml 中的项        	
        	//点击 添加, 弹出输入框, let user input
        	final EditText et = new EditText(this);
			new AlertDialog.Builder(this)
			.setTitle("请输入做法名称")
			.setView(et)
			.setIcon(R.drawable.a_content_new2)
			.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
		     			// Same cleaning and empty check as rename; a name that is blank after
		     			// cleaning closes the dialog without adding anything.
		     			String new_zuofa_name = GlobalVar.clearSpecialSymbols(et.getText().toString());
		     			if(!new_zuofa_name.isEmpty())
		     			{
		     				//加入到服务器
		     				writeNewZuofaToDb(new_zuofa_name);
		     			}
		     				
		     		}
			}) 
			.setNegativeButton("取消", null)
			.setCancelable(false)
			.show();
            return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }    
    
    //添加新做法到数据库
    protected boolean writeNewZuofaToDb(String zuofaname)
    {
    	// The name goes through GlobalVar.encodeUtf8 before being placed in the form body, and
    	// info is sent empty. The method returns false in every case; the outcome arrives later in
    	// the task's onPostExecute.
    	String poststr = "code=insert-zuofa&";
		poststr += "phone="+GlobalVar.current_phone;		
		poststr += "&name="+GlobalVar.encodeUtf8(zuofaname);
		poststr += "&info=";
		
		boolean isadd = true;
		new AUZuofaToServerTask(isadd).execute(poststr);
    	
		return false;
    }
    
    //修改做法到数据库
    protected boolean updateZuofaToDb(int zuofaid, String zuofaname)
    {
    	String poststr = "code=update-zuofa&";
		poststr += "phone="+GlobalVar.current_phone;		
		// The id identifies the entry to change; the reply's id is used to find the local entry
		// again.
		poststr += "&zuofaid="+zuofaid;
		poststr += "&name="+GlobalVar.encodeUtf8(zuofaname);
		
		poststr += "&info=";	//暂不更新info
		
		boolean isadd = false;
		new AUZuofaToServerTask(isadd).execute(poststr);
    	
		return false;
    }
	
	//新增或修改做法 到服务器
	private class AUZuofaToServerTask extends AsyncTask<String, Void, String>
	{			
		//是否是添加
		private boolean _isadd = true;
		
		/**
		 * Decides whether the saved entry from the reply is appended to GlobalVar.zuofaItems or
		 * copied onto the existing entry with that id.
		 */
		public AUZuofaToServerTask(boolean isadd)
		{
			_isadd = isadd;
		}
		
		protected void onPreExecute() {
         // 显示进度对话框
			ProgressDialogUtil.showProgressDialog(ZuoFaTypeActivity.this, "正在保存数据...");
		}
		
		@Override
	    protected void onPostExecute(String herfStr) {
			// 隐藏进度对话框     
			ProgressDialogUtil.dismiss();
	    	
	    	// The reply must be a JSON object with the saved entry's id, name and info. A missing
	    	// key or a non-object reply throws into the catch, which shows the save-failure toast.
	    	if(herfStr.length() > 0)
	    	{	    		
	    		try
				{
					//解析json对象
					JSONTokener jsonParser = new JSONTokener(herfStr);
					JSONObject datajson = (JSONObject) jsonParser.nextValue();
					
					int id = datajson.getInt("id");
					String name = datajson.getString("name");
					String info = datajson.getString("info");
					
					ZuofaItem addzuofa = new ZuofaItem();
					
					addzuofa.setId(id);
					addzuofa.setName(name);
					addzuofa.setInfo(info);
					
					if(!_isadd)
					{
						// On update, the values are copied into the existing object found by id,
						// so anything holding that reference sees the new name; if no entry has
						// that id, nothing changes.
						ZuofaItem modifyzuofaitem = GlobalVar.getZuofaItemByid(id);
						if(modifyzuofaitem != null)
							//将新数据复制到 id 相同的做法项
							modifyzuofaitem.cloneFrom(addzuofa);
					}						
	    			else					
	    				GlobalVar.zuofaItems.add(addzuofa);
					
				}
				catch(Exception ex){
					Toast.makeText(ZuoFaTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
				
				// Runs even after a parse failure, so the list is redrawn from whatever
				// GlobalVar.zuofaItems holds now.
				loadZuoFaTypesDatas();
	    	}
	    	else
	    	{
	    		Toast.makeText(ZuoFaTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
	    	}
	    	
		}
		
       @Override
       protected String doInBackground(
       		String... poststr){
	
			String weath = WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_innpage, 
					poststr[0]);
			
			return weath ;
		}	
       
	}
	
	//删除做法的异步请求
	private class DelZuofaToServerTask extends AsyncTask<String, Void, String>
	{		
		private int _zuofaid = -1;
		
		public DelZuofaToServerTask(int zuofaid)
		{
			_zuofaid = zuofaid;
		}
		
		protected void onPreExecute() {
         // 显示进度对话框
			ProgressDialogUtil.showProgressDialog(ZuoFaTypeActivity.this, "正在删除数据...");
		}
		
		@Override
	    protected void onPostExecute(String herfStr) {
			// 隐藏进度对话框     
			ProgressDialogUtil.dismiss();
			
			// Success is decided by the substring "success" anywhere in the reply; a null reply
			// counts as failure.
			if(herfStr != null && herfStr.contains("success"))
			{					
				//寻找到此做法项，删除它
				ZuofaItem curritem = GlobalVar.getZuofaItemByid(_zuofaid);
				if(curritem != null)	//找不到则不删
					GlobalVar.zuofaItems.remove(curritem);
				
				loadZuoFaTypesDatas();
				
			}	
			else
			{
				Toast.makeText(ZuoFaTypeActivity.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
			
			
		}
		
       @Override
       protected String doInBackground(
       		String... poststr){
	
			String weath = WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_innpage, 
					poststr[0]);
			
			return weath ;
		}	
       
	}

}

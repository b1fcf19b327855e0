/*
 * Shows the staff records fetched from the server as a list and lets the user view, edit, delete
 * or add one. onCreate posts a query through QueryWorkersFromServerTask, whose reply is parsed
 * into workerlist, and loadWorkerDatas then rebuilds showstringlist from workerlist for the
 * adapter. The two lists must stay index-aligned, because a clicked row's index in showstringlist
 * is used to read workerlist. Adds and edits go through AUWorkerActivity and return in
 * onActivityResult; a delete posts to the server and removes the record only when the reply
 * contains "success".
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dalradex.alipush.SwyListActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.WorkerItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkersManage extends SwyListActivity {
	/**
	 * One request code serves both the add and the edit launch; onActivityResult tells them apart
	 * only by the result code, 1 for a new worker and 2 for an update.
	 */
	public static final int REQUESTCODE_NEWWORKER = 0x00;	
	public static final int RESULT_NEWWORKER_OKAY = 0x01;
	public static final int RESULT_UPDATEWORKER_OKAY = 0x02;
	
	// 数据对象源列表
	private ArrayList<WorkerItem> workerlist = new ArrayList<WorkerItem>();
	/**
	 * Created in onCreate over showstringlist; loadWorkerDatas calls notifyDataSetChanged on it
	 * after each rebuild.
	 */
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * Holds one display string per WorkerItem, at the same index as in workerlist; it backs the
	 * adapter, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<String> showstringlist = new ArrayList<String>();
	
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
		
		setTitle("员工管理");		
		
		//设置标题栏启用左上角返回图标，并显示
		ActionBar ab = getActionBar();
		// The mask limits the change to the DISPLAY_HOME_AS_UP bit, and the XOR flips that bit's
		// current value, so the Up arrow appears when it was off; its tap arrives as
		// android.R.id.home in onOptionsItemSelected.
		ab.setDisplayOptions(ab.getDisplayOptions()^android.app.ActionBar.DISPLAY_HOME_AS_UP,android.app.ActionBar.DISPLAY_HOME_AS_UP);    			
		
		mAdapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showstringlist);
		
		setListAdapter(mAdapter); 
		
		getListView().setTextFilterEnabled(true);
		
		//ListItem点击后弹出查看、修改和删除的选择框
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	    	@Override
	    	public void onItemClick(AdapterView<?> av, View v,
			           int position, long id)
			{
	    		// The clicked row is mapped back by value to its index in showstringlist, so the
	    		// position is right even when text filtering has changed which rows are visible;
	    		// that index also selects the WorkerItem. If two rows have identical text, indexOf
	    		// returns the first one.
	    		final int currentposition = showstringlist.indexOf(av.getItemAtPosition(position));		
	    		//弹出 查看、修改、删除 选择框		
	        	AlertDialog.Builder builder = new AlertDialog.Builder(WorkersManage.this);
	        	builder.setItems(R.array.show_delete_update2, new DialogInterface.OnClickListener() {
	     		   public void onClick(DialogInterface dialog, int which) {
	     			  // which is the row index in the R.array.show_delete_update2 dialog list: 0
	     			  // views, 1 edits and 2 deletes.
	     			  if(0==which)
	     				 showOneItem(currentposition);
	     			  else if(1==which)
	     				 updateOneItem(currentposition);
	     			  else if(2 == which)		//删除选中项
	     				 deleteOneItem(currentposition);
	     		   }	     		   
	         	});
	        	builder.create().show();	 	         	 
			}
		});
		
		//从服务器加载所有员工信息
		String poststr = "code=query-worker-all&";	
		// The body becomes "code=query-worker-all&phone=" plus the current phone; the list stays
		// empty until the task's onPostExecute fills it.
		poststr += "phone="+GlobalVar.current_phone;
		new QueryWorkersFromServerTask().execute(poststr);
		
	}
	
	@Override
	protected void onDestroy() {		
		
		super.onDestroy();
	}
	
	private void showOneItem(int index)
	{
		// Builds a multi-line summary of every field: isoperator 1 shows yes, sex 0 shows male and
		// any other value female, and the role comes from getOpertype. The OK button only closes
		// the dialog.
		WorkerItem workeritem = workerlist.get(index);
		if(workeritem != null)
		{
			String phoneno = workeritem.getPhone();
			int isoperator = workeritem.getIsoperator();
			int opertype = workeritem.getType();
			String personname = workeritem.getName();
			int personsex = workeritem.getSex();
			String birthday = workeritem.getBirthday();
			String info = workeritem.getInfo();
			String userpw = workeritem.getPassword();
			
			String showStr = "员工号："+phoneno
					+"\n员工密码："+userpw
					+"\n是否是操作员："+(isoperator==1?"是":"不是")
					+"\n操作员角色："+getOpertype(isoperator,opertype)
					+"\n员工姓名："+personname
					+"\n员工性别："+(personsex==0?"男":"女")
					+"\n员工生日："+birthday
					+"\n描述："+info;
			
			new AlertDialog.Builder(this)
			.setTitle(personname)
			.setMessage(showStr)
			.setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,
										int which) 
					{
						//仅关闭对话框
					}
	     				
	     		}) 
	     		.create().show();
		}
	}
	
	//修改选中一项
	private void updateOneItem(int index)
	{
		WorkerItem workeritem = workerlist.get(index);		
		// Sends the selected WorkerItem as a Serializable extra with addorupdate false; the edited
		// copy comes back in onActivityResult under RESULT_UPDATEWORKER_OKAY and is matched by id.
		Intent intent = new Intent(this, AUWorkerActivity.class);
		intent.putExtra("addorupdate", false);	//修改状态
		intent.putExtra("workeritem", workeritem);	
		startActivityForResult(intent, REQUESTCODE_NEWWORKER);
	}	
	
	//删除选中项
	private void deleteOneItem(int index)
	{
		WorkerItem workeritem = workerlist.get(index);
		// The id is captured here because the dialog callback runs later, and the delete task
		// finds the record by id rather than by list index.
		final int workerid = workeritem.getId();
		
		new AlertDialog.Builder(this)
			.setTitle("你是否确定删除 ["+workeritem.getName()+"] 此员工?")
			.setPositiveButton(R.string.delete, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {	
						
						//获取POST字符串
						String poststr = "code=del-worker&";
						poststr += "phone="+GlobalVar.current_phone;
						poststr += "&workerid="+workerid;
						new DelWorkerToServerTask(workerid).execute(poststr);
					}
	     				
	     		}) 
			.setNegativeButton(R.string.cancel, null) 
			.create().show();
	}
	
	//加载员工数据到 listview
	private void loadWorkerDatas()
	{
		//清空显示字符串数组
		showstringlist.clear();
		
		// Each row is "<phone>\t[<name>]"; operators get the role appended, so an operator of type
		// 0 shows "<phone>\t[<name>, 收银员]".
		for(int i = 0; i < workerlist.size(); i++)
		{			
			WorkerItem workeritem = workerlist.get(i);
			String personname = workeritem.getName();
			int isoperator = workeritem.getIsoperator();
			int opertype = workeritem.getType();
			String userphone = workeritem.getPhone();
			
			if(1 == isoperator)
			{
				String showstr = userphone+"\t["+personname+", "+getOpertype(isoperator,opertype)+"]";			
				showstringlist.add(showstr);
			}
			else
			{
				String showstr = userphone+"\t["+personname+"]";			
				showstringlist.add(showstr);
			}
		}
		
		mAdapter.notifyDataSetChanged();		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        // Relies on add_menu having the add item at index 0; the same menu is retitled for each
        // list screen.
        menu.getItem(0).setTitle("添加员工");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {   	
    	switch (item.getItemId()) 
    	{
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	// After finish, break leads to the super call rather than returning true.
        	finish();
            break;  
        case R.id.addtion_item:	//对应 add_menu.xml 中的项        	
        	//点击 添加, 进入 AUWorkerActivity 页面
        	Intent intent = new Intent(this, AUWorkerActivity.class);
			intent.putExtra("addorupdate", true);	//添加状态
			startActivityForResult(intent, REQUESTCODE_NEWWORKER);
            return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A new worker is appended at the end of workerlist, and the display strings are rebuilt
    	// to include it.
    	if(REQUESTCODE_NEWWORKER == requestCode && RESULT_NEWWORKER_OKAY == resultCode // 新增员工返回 
			&& data != null)
		{
    		WorkerItem witem = (WorkerItem)data.getSerializableExtra("workeritem");
    		//将新增workeritem 加入listview数据源
    		workerlist.add(witem);
    		Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
    		loadWorkerDatas();
    		
		}
        else if(REQUESTCODE_NEWWORKER == requestCode && RESULT_UPDATEWORKER_OKAY == resultCode 
        		&& null != data)	//修改员工返回
		{
        	WorkerItem witem = (WorkerItem)data.getSerializableExtra("workeritem");
        	//修改数据源中该员工
        	for(int i = 0; i < workerlist.size(); i++)
        	{
        		WorkerItem curritem = workerlist.get(i);
        		if(curritem.getId() == witem.getId() )
        		{
        			workerlist.remove(i);
        			workerlist.add(i, witem);
        			break;
        		}
        	}
        	Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
        	loadWorkerDatas();
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns a role label only when isoperator is 1 and type is 0 or 1; every other combination,
     * including any non-operator, gives "/".
     */
    private String getOpertype(int isoperator, int opertype)
    {
    	if(1 == isoperator)
    	{
    		if(0 == opertype )
        	{
        		return "收银员";
        	}
        	else if(1 == opertype )
        	{
        		return "服务员";
        	}        	
    	}    	
    	return "/";
    }
    
    /**
     * doInBackground only performs the post and returns the reply; onPreExecute and onPostExecute
     * run on the UI thread, so workerlist and the adapter are only changed there.
     */
    private class QueryWorkersFromServerTask extends AsyncTask<String, Void, String>
	{				
		protected void onPreExecute() {
         // 显示进度对话框
			ProgressDialogUtil.showProgressDialog(WorkersManage.this, "正在请求数据...");
		}
		
		@Override
	    protected void onPostExecute(String herfStr) {
			// 隐藏进度对话框     
			ProgressDialogUtil.dismiss();
			
			// A null or empty reply just closes the progress dialog, with no message and no change
			// to the list.
			if(herfStr != null && herfStr.length() > 0)
	    	{	    		
	    		try
				{
					//解析json对象
					JSONTokener jsonParser = new JSONTokener(herfStr);
					// The reply must be a JSON object holding a "workers" array whose entries
					// carry all nine keys read below; a missing key throws, and the catch shows a
					// parse-failure toast. Entries parsed before the failure stay in workerlist
					// but are not shown, because loadWorkerDatas is skipped.
					JSONObject datajson = (JSONObject) jsonParser.nextValue();
					
					JSONArray workerArr = datajson.getJSONArray("workers");
					for(int i = 0; i < workerArr.length(); i++)
					{
						JSONObject jsobj = workerArr.getJSONObject(i);
						int id = jsobj.getInt("id");
						String phone = jsobj.getString("phone");
						int isoperator = jsobj.getInt("isoperator");
						String password = jsobj.getString("password");
						int type = jsobj.getInt("type");
						String name = jsobj.getString("name");
						int sex = jsobj.getInt("sex");
						String birthday = jsobj.getString("birthday");
						String info = jsobj.getString("info");
						
						WorkerItem workerItem = new WorkerItem();
						workerItem.setId(id);
						workerItem.setPhone(phone);
						workerItem.setIsoperator(isoperator);
						workerItem.setPassword(password);
						workerItem.setType(type);
						workerItem.setName(name);
						workerItem.setSex(sex);
						workerItem.setBirthday(birthday);
						workerItem.setInfo(info);
						
						// Records are appended, not merged, so this relies on workerlist being
						// empty when the task runs, as it is for the single query started in
						// onCreate.
						workerlist.add(workerItem);
					}
					
					//调用加载worker列表
					loadWorkerDatas();
				}
				catch(Exception ex){
					Toast.makeText(WorkersManage.this, "数据解析失败", Toast.LENGTH_SHORT).show();
				}
	    	}
	    	
		}
		
        @Override
        protected String doInBackground(
        		String... poststr){
	
			String weath = WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_workerpage, 
					poststr[0]);
			
			return weath ;
		}	
        
	}	
    
	//删除员工的异步请求
	private class DelWorkerToServerTask extends AsyncTask<String, Void, String>
	{		
		private int _workerid = -1;
		
		public DelWorkerToServerTask(int workerid)
		{
			_workerid = workerid;
		}
		
		protected void onPreExecute() {
         // 显示进度对话框
			ProgressDialogUtil.showProgressDialog(WorkersManage.this, "正在删除数据...");
		}
		
		@Override
	    protected void onPostExecute(String herfStr) {
			// 隐藏进度对话框     
			ProgressDialogUtil.dismiss();
			
			// Success is decided by the substring "success" anywhere in the reply; the record is
			// removed by id, and if none matches, only the list is redrawn.
			if(herfStr.contains("success"))
			{
				//寻找到此员工项，删除它
				for(int i = 0; i < workerlist.size(); i++)
				{
					if(workerlist.get(i).getId() == _workerid)
					{
						workerlist.remove(i);
						break;
					}
				}
				
				loadWorkerDatas();
			}
			else
			{
				Toast.makeText(WorkersManage.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
		}
		
        @Override
        protected String doInBackground(
        		String... poststr){
	
			String weath = WebPostAndroidWorker.doInBackground(
					WebPostAndroidWorker.weburl_workerpage, 
					poststr[0]);
			
			return weath ;
		}	
        
	}

}

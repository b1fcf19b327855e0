/*
 * Lets the user add a new seat to a floor or edit an existing seat, with the mode taken from
 * intent extras. onCreate reads the extras, picks a landscape or portrait layout and, in edit
 * mode, fills the form from the seat cached in GlobalVar. The done menu item checks the form,
 * builds a form-encoded post string and hands it to an AsyncTask. When the server sends back JSON,
 * the task puts the seat into GlobalVar.seatItems, replacing the old entry when editing, and
 * closes the screen. The three fields are set once in onCreate and read by every later step.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/***
 * 添加、修改桌位信息
 *
 */
public class AUSeatActivity extends SwyActivity 
{
	/**
	 * True means add mode and false means edit mode; it decides which id below is filled, which
	 * server code is sent and which result code is returned.
	 */
	private boolean addorupdate=true;
	/**
	 * Stays -1 unless an intent extra supplies it, and only add mode reads it.
	 */
	private int _floorid=-1;
	/**
	 * Stays -1 unless an intent extra supplies it, and only edit mode reads it.
	 */
	private int _updateseatid=-1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        Intent intent=getIntent();
        addorupdate=intent.getBooleanExtra("addorupdate", true);
        // Only one of the two ids is read from the intent, so the other keeps its -1 default.
        if(addorupdate)
        	_floorid=intent.getIntExtra("floorid", -1);
        else
        	_updateseatid=intent.getIntExtra("seatid", -1);
        
        // The flag sets both the orientation lock and the layout, so both layouts must contain the
        // four edit fields looked up later.
        if(GlobalVar.is_landscape)
        {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	setContentView(R.layout.add_seat_lan);
        }
        else
        {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	setContentView(R.layout.add_seat);
        }
        
        if(addorupdate)
        	setTitle("添加桌位");
        else
        	setTitle("修改桌位");
        
        ActionBar bar=getActionBar(); 
    	// XOR flips the home-as-up bit of the current options, and passing that bit as the mask
    	// limits the change to it, so the up arrow is shown only if it was off before.
    	int mask = bar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;   
    	bar.setDisplayOptions(mask, ActionBar.DISPLAY_HOME_AS_UP);
    	
    	// Prefilling has to come after setContentView, or findViewById would find no fields.
    	if(!addorupdate)
    	{
    		readSeatDetailsForUpdate();
    	}
    }
    
    @Override    
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater=getMenuInflater();   
        inflater.inflate(R.menu.donecancel_menu, menu);   
        return super.onCreateOptionsMenu(menu);   
    } 
    
    /**
     * Result code 1 means a seat was added and 2 means one was edited, and only edit mode also
     * returns the seat id as "updateid". This runs only after a successful save.
     */
    private void finishThisActivity()
    {
		Intent data=new Intent();
		if(addorupdate)
			setResult(1, data);
		else
		{
			data.putExtra("updateid", _updateseatid);
			setResult(2, data);
		}
		finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Home and cancel both close the screen without setting a result.
            case android.R.id.home:
            case R.id.cancel_item:
            	finish();
                break;
                
            case R.id.done_item:
            	if(addorupdate)
        			slotokay();
        		else
        			slotupdate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The name, once special symbols are removed, must not be empty. Blank seat-count or
     * service-money fields count as 0, while a bad number such as "4a" shows a toast and sends
     * nothing. The method always returns false, and the caller ignores the value.
     */
    private boolean slotokay()
    {
    	String name=((EditText)findViewById(R.id.edit_seatname)).getText().toString();
    	name=GlobalVar.clearSpecialSymbols(name);
    	if(name.length()<=0)
    	{
    		Toast.makeText(this, "请输入桌位名称", Toast.LENGTH_LONG).show();
    		return false;
    	}
    	int sites=0;
    	String strsites=((EditText)findViewById(R.id.edit_seatsites)).getText().toString().trim();
    	float servicemoney=0;
    	String strservicemoney=((EditText)findViewById(R.id.edit_seatservicemoney)).getText().toString().trim();
    	try
    	{
    		if(strsites.length()>0)
    			sites=Integer.parseInt(strsites);
    		if(strservicemoney.length()>0)
    			servicemoney=Float.parseFloat(strservicemoney);
    	}
    	catch(NumberFormatException e)
    	{
    		Toast.makeText(this, "请输入有效的数字", Toast.LENGTH_LONG).show();
    		return false;
    	}
    	String info=((EditText)findViewById(R.id.edit_seatinfo)).getText().toString();
    	info=GlobalVar.clearSpecialSymbols(info);
    	// Only name and info go through UTF-8 encoding, and the numbers are joined as Java prints
    	// them, so a service money of 12 is sent as "12.0".
    	String strPostData="code=insert-seat&phone="+GlobalVar.current_phone
    			+"&name="+GlobalVar.encodeUtf8(name)
				+"&floorid="+_floorid
				+"&sites="+sites
				+"&servicemoney="+servicemoney
				+"&info="+GlobalVar.encodeUtf8(info);
		AUSeatToServerTask slts=new AUSeatToServerTask();
		slts.execute(strPostData);
		return false;
    }
    
    /**
     * Checks the form the same way as slotokay, but sends update-seat with seatid in place of
     * floorid, so this request carries no floor.
     */
    private boolean slotupdate()
    {
    	String name=((EditText)findViewById(R.id.edit_seatname)).getText().toString();
    	name=GlobalVar.clearSpecialSymbols(name);
    	if(name.length()<=0)
    	{
    		Toast.makeText(this, "请输入桌位名称", Toast.LENGTH_LONG).show();
    		return false;
    	}
    	int sites=0;
    	String strsites=((EditText)findViewById(R.id.edit_seatsites)).getText().toString().trim();
    	float servicemoney=0;
    	String strservicemoney=((EditText)findViewById(R.id.edit_seatservicemoney)).getText().toString().trim();
    	try
    	{
    		if(strsites.length()>0)
    			sites=Integer.parseInt(strsites);
    		if(strservicemoney.length()>0)
    			servicemoney=Float.parseFloat(strservicemoney);
    	}
    	catch(NumberFormatException e)
    	{
    		Toast.makeText(this, "请输入有效的数字", Toast.LENGTH_LONG).show();
    		return false;
    	}
    	String info=((EditText)findViewById(R.id.edit_seatinfo)).getText().toString();
    	info=GlobalVar.clearSpecialSymbols(info);
    	String strPostData="code=update-seat&phone="+GlobalVar.current_phone
    			+"&seatid="+_updateseatid
    			+"&name="+GlobalVar.encodeUtf8(name)
				+"&sites="+sites
				+"&servicemoney="+servicemoney
				+"&info="+GlobalVar.encodeUtf8(info);
		AUSeatToServerTask slts=new AUSeatToServerTask();
		slts.execute(strPostData);
		return false;
    }
    
    /**
     * The progress dialog opens on the UI thread, the post runs on a background thread, and the
     * reply is parsed and applied on the UI thread.
     */
    private class AUSeatToServerTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(AUSeatActivity.this,"正在保存数据...");
		}
		
	    protected void onPostExecute(String result)
	    {
	    	ProgressDialogUtil.dismiss();
	    	// A null or empty reply counts as a failure, and the activity stays open so the user
	    	// can try again.
	    	if(result!=null && result.length()>0)
	    	{
	    		int state_flag=0;
	    		SeatItem olditem=null;
	    		// The old cached item is found before parsing, so its state value carries over to
	    		// the new item. In add mode the state stays 0.
	    		if(!addorupdate)
	    		{
	    			//find the update item, it is replaced by new values (updated) below
	    			olditem=GlobalVar.getSeatItemByid(_updateseatid);
		    		if(olditem!=null)
		    		{
		    			state_flag=olditem.getState();
		    		}
	    		}
	    		try
	    		{
	    			// A reply that is not an object, or that lacks a key, ends up in the catch.
	    			// The list is left unchanged because the remove and add come only after every
	    			// read succeeds.
	    			JSONObject jobj=(JSONObject)new JSONTokener(result).nextValue();
	    			int id=jobj.getInt("id");
	    			String codeid=jobj.getString("code");
	    			String name=jobj.getString("name");
	    			int floorid=jobj.getInt("floorid");
	    			int sites=jobj.getInt("sites");
	    			float servicemoney=(float)jobj.getDouble("servicemoney");
	    			String info=jobj.getString("info");
	    			
	    			SeatItem seatitem=new SeatItem();
	    			seatitem.setId(id);
	    			seatitem.setCodeid(codeid);
	    			seatitem.setName(name);
	    			seatitem.setFloorid(floorid);
	    			seatitem.setSites(sites);
	    			seatitem.setServicemoney(servicemoney);
	    			seatitem.setInfo(info);
	    			seatitem.setState(state_flag);
	    			// Editing removes the old item and then appends the new one, so the edited
	    			// seat moves to the end of the list.
	    			if(olditem!=null)
	    				GlobalVar.seatItems.remove(olditem);
	    			GlobalVar.seatItems.add(seatitem);
	    		}
	    		catch(Exception e)
	    		{
	    			Toast.makeText(AUSeatActivity.this,"数据保存失败?",Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		finishThisActivity();
	    	}
	    	else
	    	{
	    	    Toast.makeText(AUSeatActivity.this,"数据保存失败?",Toast.LENGTH_SHORT).show();  
	    	}
	    }
	 
	    protected String doInBackground(String... strDatas) 
	    {
	    	// strDatas[0] is the post string built by slotokay or slotupdate.
	    	return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, strDatas[0]);
	    }
	}
    
    /**
     * If no cached seat has this id, the form stays blank.
     */
    private void readSeatDetailsForUpdate()
    {
    	SeatItem seatitem=GlobalVar.getSeatItemByid(_updateseatid);
    	if(seatitem!=null)
    	{
    		String name=seatitem.getName();
	    	int sites=seatitem.getSites();
	    	float servicemoney=seatitem.getServicemoney();
	    	String info=seatitem.getInfo();
    		
    		EditText etname=(EditText)findViewById(R.id.edit_seatname);
	   		// With select-all on focus, typing replaces the filled-in value; the info field does
	   		// not get this.
	   		etname.setSelectAllOnFocus(true);
	    	etname.setText(name);
	   		EditText etsites=(EditText)findViewById(R.id.edit_seatsites);
	   		etsites.setSelectAllOnFocus(true);
	    	etsites.setText(String.valueOf(sites));
	    	EditText etservicemoney=(EditText)findViewById(R.id.edit_seatservicemoney);
	    	etservicemoney.setSelectAllOnFocus(true);
	    	etservicemoney.setText(String.valueOf(servicemoney));
	    	EditText etinfo=(EditText)findViewById(R.id.edit_seatinfo);
	    	etinfo.setText(info);
    	}
    }
}

/*
 * Lets the shop owner edit the shop's name, phone and address, optionally replace its logo, and
 * send the result to the server. onCreate fills the three fields from saved preferences and starts
 * a background download of the current logo into the image view. Tapping the image opens the
 * gallery, and onActivityResult compresses the chosen picture and keeps its path in
 * photoBitmapPath. The save menu item cleans the fields into _datas, and UInnToServerTask posts
 * them with the optional logo file. Only a reply containing success writes the fields back to
 * preferences and closes the screen.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.updownload.UploadFiles;
import com.dalradex.utils.BitmapUtils;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import com.dalradex.server.WebPostAndroidWorker;

public class NameCardActivity extends SwyActivity
{
	/**
	 * Request code that ties the gallery pick started in gotoAlbum to its handling in
	 * onActivityResult.
	 */
	private static final int START_ALBUM_REQUESTCODE = 1;

	private ImageView imageView = null;
	/**
	 * Path of the compressed logo picked in this session; it stays null until a pick and
	 * compression succeed, and while null the upload sends no file part.
	 */
	private String photoBitmapPath = null;

	private EditText et_innname = null;
	private EditText et_innphone = null;
	private EditText et_innaddress = null;

	/**
	 * Cleaned values from the last save, kept in fields so UInnToServerTask can store exactly what
	 * it sent once the server confirms.
	 */
	private String _nameString  = "";
	private String _phoneString = "";
	private String _addressString = "";

	/**
	 * Form fields for the update-inn post; each saveNameCard call rebuilds the map, and the upload
	 * thread reads it.
	 */
	private Map<String,String> _datas    = new HashMap<String, String>();

	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		// Orientation and layout both follow the global landscape flag, so both layouts need the
		// view ids looked up below.
		if ( GlobalVar.is_landscape ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.card_lan);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.card);
		}
		
		setTitle("店铺名片");

        ActionBar actionBar = getActionBar();
        // XOR flips only the home-as-up bit of the current options, and the mask limits the change
        // to that bit; if the bit was off, the up arrow appears.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		et_innname = (EditText)findViewById(R.id.et_innname);
		et_innphone = (EditText)findViewById(R.id.et_innphone);
		et_innaddress = (EditText)findViewById(R.id.et_innaddress);
		
		PreferenceUtils pfutils = new PreferenceUtils(this);
		et_innname.setText(pfutils.readInnName());
		// Cursor moves to the end of each prefilled text so typing appends to it.
		et_innname.setSelection(et_innname.getText().length());

		et_innphone.setText(pfutils.readInnPhone());
		et_innphone.setSelection(et_innphone.getText().length());
		
		et_innaddress.setText(pfutils.readInnAddress());
		et_innaddress.setSelection(et_innaddress.getText().length());
		
		imageView = (ImageView) findViewById(R.id.iv_innlogo);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAlbum();				
			}
		});

		// Logo lives at a per-account path; for phone 123 this is <server>/photos/p123/logo.png.
		final String logoURL = WebPostAndroidWorker._webserver_address + "/photos/p"+GlobalVar.current_phone+"/logo.png"; 
		new SyncDownloadBitmapTask().execute(logoURL);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.card_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId){
            case android.R.id.home:
                finish();
                break;
            case R.id.savecard_item:
                saveNameCard();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void saveNameCard(){
        _nameString  = et_innname.getText().toString().trim();
        _phoneString = et_innphone.getText().toString().trim();
        _addressString = et_innaddress.getText().toString().trim();

        // Cleaning runs after trimming, so the posted fields and the preferences saved later hold
        // the same text.
        _nameString  = GlobalVar.clearSpecialSymbols(_nameString);
        _phoneString = GlobalVar.clearSpecialSymbols(_phoneString);
        _addressString = GlobalVar.clearSpecialSymbols(_addressString);

        _datas.clear();
        _datas.put("code", "update-inn");
        _datas.put("phone", GlobalVar.current_phone);
        _datas.put("name", _nameString);
        _datas.put("tel", _phoneString);
        _datas.put("address", _addressString);
        // info is always sent empty from this screen.
        _datas.put("info", "");

        new UInnToServerTask().execute();
    }

	private void startAlbum(){
		// When the storage permission check returns false, no picker is started from here.
		if ( DevicePermissionUtil.checkHadStoragePermission(this) ){
			gotoAlbum();
		}
	}
	private void gotoAlbum(){
		Intent getAlbum = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		startActivityForResult(getAlbum, START_ALBUM_REQUESTCODE); 
	}

	private class SyncDownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the layout's default image in place; no logo yet, a network
			// error or a decode failure all give null.
			if ( null != result ){
				imageView.setImageBitmap(result);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String requrl = params[0];

			Bitmap bitmap = getBitmapFromServer( requrl );
			return bitmap;
		}
	}

	/**
	 * Runs on the background thread. IOExceptions are logged and swallowed, so a failed connection
	 * or a stream that cannot be decoded as an image returns null.
	 */
	public Bitmap getBitmapFromServer( String requrl){
		Bitmap bitmap = null;
		URL url = null;
		try {
			url = new URL( requrl );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{  
		// Cancelled picks and other request codes skip straight to super.
		if(requestCode == START_ALBUM_REQUESTCODE && resultCode == RESULT_OK && data != null)   
		{  
			Uri selectedImage = data.getData();   
			// Asks the media store for the file path behind the picked content URI.
			String[] filePathColumn = { MediaStore.Images.Media.DATA }; 

			Cursor cursor = getContentResolver().query(selectedImage,   
					filePathColumn, null, null, null);   
			String picturePath = null;
			if ( null != cursor && cursor.moveToFirst() ){

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// A missing DATA column gives index -1; picturePath then stays null and the
				// current logo is kept.
				if ( columnIndex >= 0 ){
					picturePath = cursor.getString(columnIndex);
				}
			}
			// The cursor is closed whether or not a row was read.
			if ( null != cursor ){
				cursor.close();
			}
			
			// Only a successful compression changes the preview and photoBitmapPath, so the upload
			// sends the compressed copy and never the picked original.
			String compressPath = ( null != picturePath ) ? BitmapUtils.compressLuban( NameCardActivity.this, picturePath ) : null;
			if ( null != compressPath ){
				Bitmap bm = BitmapFactory.decodeFile(compressPath);
				imageView.setImageBitmap(bm);
				photoBitmapPath = compressPath;
			}	
		}   

		super.onActivityResult(requestCode, resultCode, data);  
	}

	private class UInnToServerTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute()
		{ 			
			ProgressDialogUtil.showProgressDialog(NameCardActivity.this, "正在保存数据...");
		}
		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// Success is a substring match on the reply. Anything else, including the empty string
			// from a failed post, keeps the form open for another try.
			if ( result != null && result.contains("success")==true ){
				PreferenceUtils pfutils = new PreferenceUtils(NameCardActivity.this);
				// Preferences change only after the server accepts the data, so a failed save
				// leaves the old values prefilled next time.
				pfutils.saveInnName(_nameString);
				pfutils.saveInnPhone(_phoneString);
				pfutils.saveInnAddress(_addressString);

				Toast.makeText(NameCardActivity.this, "保存完成", Toast.LENGTH_LONG).show();
				NameCardActivity.this.finish();

			}else {
				Toast.makeText(NameCardActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params){
			String result = "";      

			final String saveFoodUrl = WebPostAndroidWorker.weburl_innpage;

			// The logo goes under the multipart name file and is added only when a new picture was
			// chosen.
			Map<String, File> files = new HashMap<String, File>();

			if ( null != photoBitmapPath){
				files.put("file", new File( photoBitmapPath ) );
			}

			try {
				result = UploadFiles.post(saveFoodUrl, _datas, files);
			} catch ( IOException e) {
				e.printStackTrace();
				// An empty result makes onPostExecute show the failure toast.
				result = "";
			}

			return result;
		}		
	}


}

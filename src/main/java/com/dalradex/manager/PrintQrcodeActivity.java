/*
 * Shows a printable QR code for one seat, found from the "seatid" intent extra through GlobalVar.
 * The activity closes itself if the seat is unknown or encoding fails. onCreate encodes a URL
 * carrying the current phone, seat id and code id into a square bitmap. getTextAndBitmapBoth then
 * adds a seat-name header and a footer tip. The composed image is kept in qrCodeBitmap and shared
 * by two buttons: print hands it to GlobalVar.jabberserver, and save writes it as a JPEG named
 * after the seat.
 */
package com.dalradex.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.DevicePermissionUtil;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrintQrcodeActivity extends SwyActivity {
	/**
	 * Composed image with header and footer. It stays null if encoding threw, and both button
	 * handlers check for that before using it.
	 */
	private Bitmap qrCodeBitmap = null;
	private String seatName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.qr);
		this.setFinishOnTouchOutside(true);
		// Defaults to -1 when the extra is missing; a null seat lookup ends the activity before
		// any view is touched.
		int seatid=getIntent().getIntExtra("seatid", -1);
		SeatItem seatItem=GlobalVar.getSeatItemByid(seatid);
		if (seatItem==null) {
			finish();
			return;
		}
		String codeText="https://www.dinecode.example?phone="+GlobalVar.current_phone+"&seatid="+seatItem.getId()+"&codeid="+seatItem.getCodeid();
		int qrcode_size=this.getResources().getDimensionPixelSize(R.dimen.qrcode_w);
		try {
			qrCodeBitmap=EncodingHandler.createQRCode(codeText, qrcode_size);
			// Replaces the plain code with the taller composed image; the seat name is recorded
			// only after both steps succeed.
			qrCodeBitmap=getTextAndBitmapBoth(qrCodeBitmap, seatItem.getName());
			seatName=seatItem.getName();
		} catch (WriterException e) {
			e.printStackTrace();
		}
		
		if (qrCodeBitmap!=null){
			ImageView iv=(ImageView)findViewById(R.id.iv_qrimg);
			iv.setImageBitmap(qrCodeBitmap);
		}
		else finish();
		Button btn=(Button) findViewById(R.id.bt_printqrcode);
		btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Printing needs both an image and a jabberserver instance; otherwise the tap does
				// nothing and no dialog appears.
				if (qrCodeBitmap!=null && GlobalVar.jabberserver!=null){
					GlobalVar.jabberserver.gotoBillPrintTask(GlobalVar.applicationContext, qrCodeBitmap);
					AlertDialog alertDialog = new AlertDialog.Builder(PrintQrcodeActivity.this).setMessage("二维码打印任务已提交!").setPositiveButton(R.string.okay, null).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
			}
		});
		// Only the main device gets the print button; other devices keep just the save button.
		if (GlobalVar._is_maindevice==false) btn.setVisibility(View.GONE);
		btn=(Button) findViewById(R.id.bt_saveqrcode);
		btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving runs only when the storage permission check returns true.
				if (DevicePermissionUtil.checkHadStoragePermission(PrintQrcodeActivity.this))
					gotoSaveBitmap();
			}
		});
	}
	
	/**
	 * Works on a white canvas 120 px taller than the code, drawing the seat name at the top, the
	 * code 90 px down and a fixed tip at the bottom. For a 300 px code the canvas is 300 by 420,
	 * the code fills rows 90 to 389, and the tip's baseline sits at 410.
	 */
	private Bitmap getTextAndBitmapBoth(Bitmap orig, String seatname){
		int w = orig.getWidth();
		int h = orig.getHeight()+120;
		Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);// 比原图高出120像素，用于上下文字
		Canvas cv = new Canvas(newb);
		Paint paint=new Paint();
        paint.setColor(0xff424242);   
        paint.setTextSize(37);   
        paint.setAntiAlias(true);
        cv.drawARGB(0xff, 0xff, 0xff, 0xff); //设置背景色为白色
		float textwidth=paint.measureText(seatname);
		// (w - textwidth) / 2 centres the text, so a name wider than the code starts at a negative
		// x and is clipped on both sides.
		cv.drawText(seatname, (w-textwidth)/2, 50, paint); //桌位名称水平居中显示在顶部
		cv.drawBitmap(orig, new Rect(0, 0, orig.getWidth(), orig.getHeight()), new Rect(0, 90, orig.getWidth(), orig.getHeight()+90), paint);
        paint.setTextSize(24);
        paint.setColor(0xff000000);
        String bottomtip="微信扫一扫，开始点菜";
        textwidth=paint.measureText(bottomtip);
        cv.drawText(bottomtip, (w-textwidth)/2, h-10, paint);   
        
        return newb;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 into one fixed folder, then asks the media
	 * scanner to index it. An existing file of the same name is overwritten, so seats sharing a
	 * name share one file. Returns false on an IOException and otherwise whatever compress
	 * reported.
	 */
	private boolean saveImageToGallery(Context context, Bitmap bitmap,
			String pictruename) {
		String foldername = "cnswy";
		String usedaddr = GlobalVar.getExternalStorageUri() + File.separator
				+ foldername;
		// 首先保存图片
		File appDir = new File(usedaddr);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String filename = pictruename + ".jpg";
		File file = new File(appDir, filename);
		boolean result;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			Uri uri = Uri.fromFile(file);
			// 最后通知图库更新
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (result)
			return true;
		return false;
	}
	
	private void gotoSaveBitmap() {
		// The confirmation appears only when an image exists and the write succeeded.
		if (qrCodeBitmap!=null && saveImageToGallery(this, qrCodeBitmap, seatName)){
			AlertDialog alertDialog = new AlertDialog.Builder(PrintQrcodeActivity.this).setMessage("图片已经保存到设备目录中的cnswy文件夹中了!").setPositiveButton(R.string.okay, null).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	}

}

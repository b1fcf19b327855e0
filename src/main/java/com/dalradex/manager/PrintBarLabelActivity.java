/*
 * Shows a price label image for one food item and sends it to the label printer. onCreate looks up
 * the item by the foodid extra and draws a label from its name, price and unit. When the item has
 * sizes or tastes, it opens ChooseGuigePanel at once. A choice returned from that panel redraws
 * the label with the chosen price and spec text, and the print button hands the current
 * labelbitamp to the jabber server.
 */
package com.dalradex.manager;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.ChooseGuigePanel;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.structs.FoodItem;
import com.dalradex.utils.BarcodeUtil;

public class PrintBarLabelActivity extends SwyActivity
{
	/**
	 * Label shown on screen and sent by the print button; it is replaced each time a spec choice
	 * comes back.
	 */
	private Bitmap labelbitamp = null;
	private FoodItem foodItem  = null;

	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.barcode);
		setFinishOnTouchOutside(true);

		Intent intent = getIntent();
		// A missing extra gives -1, which reaches the null check below and closes the screen.
		int foodid = intent.getIntExtra("foodid", -1);

		foodItem = GlobalVar.getFoodItemByid( foodid );
		if ( null == foodItem ){
			finish();
			return;
		}

		Button chooseguigeBtn = (Button)findViewById(R.id.bt_chooseguige);
		chooseguigeBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				chooseGuigeTaste();
			}
		});

		// Items with sizes or tastes open the chooser straight away; for plain items the chooser
		// button is hidden.
		if ( foodItem.getSizemodels().length() > 0 || foodItem.getTastes().length() > 0 ){
			chooseGuigeTaste();
		}else{
			chooseguigeBtn.setVisibility(View.GONE);
		}

		float pv = foodItem.getPrice();		
		// The first label uses the base price, with the unit as its descriptive text.
		labelbitamp = BarcodeUtil.getFoodMarkLabel( foodItem.getName(), pv, foodItem.getUnit() );		
		if ( labelbitamp  != null ){
			ImageView qrcodeImageView = (ImageView)findViewById(R.id.iv_qrimg);
			qrcodeImageView.setImageBitmap(labelbitamp);
		}

		Button PrintBtn = (Button)findViewById(R.id.bt_printbarcode);
		PrintBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if ( labelbitamp  != null ){
					// Without a jabber server the tap does nothing and no dialog appears; the
					// dialog confirms only that the task was submitted, not that it printed.
					if ( null != GlobalVar.jabberserver ){
						GlobalVar.jabberserver.gotoMarkerPrintTask(GlobalVar.applicationContext, labelbitamp);
						AlertDialog dlg = new AlertDialog.Builder(PrintBarLabelActivity.this )
								.setMessage("标签打印任务已提交!")
								.setPositiveButton(R.string.okay, null).create();
						dlg.setCanceledOnTouchOutside(true);
						dlg.show();
					}
				}
			}
		});
		// Only the main device shows the print button.
		if ( GlobalVar._is_maindevice==false ) PrintBtn.setVisibility(View.GONE);
	}

	private void chooseGuigeTaste(){
		Intent finditemIntent = new Intent(this, ChooseGuigePanel.class);
		finditemIntent.putExtra("fooditem", foodItem);
		startActivityForResult(finditemIntent, 4097);

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 4097: spec/taste panel request, 8232: panel returned a choice
		if ( 4097==requestCode && 8232==resultCode ){
			int foodid = data.getIntExtra("foodid", 0);
			// The chosen price replaces the item's base price on the redrawn label.
			float price = data.getFloatExtra("price", 0);
			String sizemodels = data.getStringExtra("sizemodels");
			String tastes = data.getStringExtra("tastes");

			// Spec text joins sizes and tastes: size Large with taste Spicy gives Large/Spicy, and
			// an empty taste string leaves just Large.
			String guigestr = sizemodels;
			if ( tastes.length() > 0 ){
				guigestr = sizemodels + "/" + tastes;
			}

			labelbitamp = BarcodeUtil.getFoodMarkLabel( foodItem.getName(), price, guigestr );
			if ( labelbitamp  != null ){
				ImageView qrcodeImageView = (ImageView)findViewById(R.id.iv_qrimg);
				qrcodeImageView.setImageBitmap(labelbitamp);
			}
		}else {
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

}

/*
 * Lets the user choose one size and any number of tastes for the food item passed in the
 * "fooditem" extra, then returns the choice to the caller. The item's size and taste strings are
 * decoded through GlobalVar into lists, and one SimpleView is built for each entry. The two grid
 * adapters simply hand back these prebuilt views, so selection state lives in the views. Positions
 * in guigelist line up with showguigeviews, and positions in tastslist line up with
 * showtastsviews, which lets the okay button map a chosen view back to its data. Pressing okay
 * finishes the activity with result code 8232.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.function.SimpleView;
import com.dalradex.structs.FoodGuige;
import com.dalradex.structs.FoodItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseGuigePanel extends SwyActivity {
	private Button okayButton = null;
	private FoodItem foodItem = null;
	private List<FoodGuige> guigelist = new ArrayList<FoodGuige>();
	private List<String> tastslist = new ArrayList<String>();
	private List<SimpleView> showguigeviews = new ArrayList<SimpleView>();
	private List<SimpleView> showtastsviews = new ArrayList<SimpleView>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_guigetasts_panel);
		
		setFinishOnTouchOutside(true); //在对话框外触摸，也会关闭窗口
		LinearLayout mainView = (LinearLayout) findViewById(R.id.ll_mainguigetasts);
		int alayoutwidth = (int)this.getResources().getDimension(R.dimen.popupdialog_width);
		// Caps the panel width at three quarters of the screen. With screen_width 800 the cap is
		// 600, so a 700-pixel dimension is cut to 600 while a 500-pixel one is left alone.
		int screenwidth75 = Math.round(GlobalVar.screen_width*0.75f);
		if(alayoutwidth > screenwidth75 ){
			ViewGroup.LayoutParams layoutParams = mainView.getLayoutParams();
			layoutParams.width = screenwidth75;
			mainView.setLayoutParams(layoutParams);
		}
		
		Intent intent = getIntent();
		foodItem = (FoodItem) intent.getSerializableExtra("fooditem");
		setTitle(foodItem.getName());
		
		TextView tv_taststitle = (TextView) findViewById(R.id.tv_guigetaststitle);
		tv_taststitle.setText(foodItem.getName());
		
		okayButton = (Button) findViewById(R.id.bt_panel_okay);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int choosedguigeindex = -1;
				// Takes the first chosen size; the size click handler keeps at most one chosen.
				for (int i = 0; i < showguigeviews.size(); ++i) {
					SimpleView sv = showguigeviews.get(i);
					if(sv.getChoosed()){
						choosedguigeindex = i;
						break;
					}						
				}
				String sizemodel = "";//规格名字，如 大碗
				// When there are no sizes, nothing can be chosen, so the item's base price is sent
				// with an empty size name.
				float price = foodItem.getPrice();//价格，根据规格确定
				if (choosedguigeindex >= 0) {
					FoodGuige fg = guigelist.get(choosedguigeindex);
					sizemodel = fg.getName();
					price = fg.getPrice();
				}
				String tastsbuffer = "";
				for (int j = 0; j < showtastsviews.size(); j++) {
					SimpleView simpleView = showtastsviews.get(j);
					if(simpleView.getChoosed()){
						// Chosen tastes are joined with ';' in list order, so picking the first
						// and third of three gives "taste1;taste3".
						if (tastsbuffer.length() > 0) {
							tastsbuffer += ";";
						}
						tastsbuffer += tastslist.get(j);
					}
				}
				
				Intent intent = new Intent();
				intent.putExtra("foodid", foodItem.getId());
				intent.putExtra("price", price);
				intent.putExtra("sizemodels", sizemodel);
				intent.putExtra("tastes", tastsbuffer);
				setResult(8232, intent);
				finish();
			}
		});
		
		GridView gv_guigetypes = (GridView)findViewById(R.id.gv_guigetypes);
		gv_guigetypes.setAdapter(new GuigeGridAdapter());
		GridView gv_taststypes = (GridView)findViewById(R.id.gv_taststypes);
		gv_taststypes.setAdapter(new TastsGridAdapter());
		
		//装载规格项目集合
		guigelist = GlobalVar.DecodeSizeModels(foodItem.getSizemodels());
		if(guigelist.size() > 0){
			for (int i = 0; i < guigelist.size(); i++) {
				FoodGuige fg = guigelist.get(i);
				// Each size is labelled as its name, a colon, and its price formatted by
				// GlobalVar.getSmartF.
				String guigefull = fg.getName() +":"+ GlobalVar.getSmartF(fg.getPrice());
				SimpleView sv = new SimpleView(this, guigefull);
				sv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing every size first makes the clicked one false, so the toggle
						// below always turns it on. Sizes therefore behave like radio buttons, and
						// a chosen size cannot be cleared by tapping it again.
						for (SimpleView tempv : showguigeviews) { //清空区域所有选中状态
							tempv.setChoosed(false);
						}
						SimpleView clickedview = (SimpleView)v;
						clickedview.setChoosed(!clickedview.getChoosed());
					}
				});
				showguigeviews.add(sv);
			}
			// The first size starts out chosen, so its name and price are returned if the user
			// taps okay straight away.
			showguigeviews.get(0).setChoosed(true); //默认选中第一项
		} else { //若无规格，则隐藏相应的控件
			TextView tv_guigelable = (TextView) findViewById(R.id.tv_guigelabel);
			tv_guigelable.setVisibility(View.GONE);
			gv_guigetypes.setVisibility(View.GONE);
		}
		
		//装载口味集合
		tastslist = GlobalVar.DecodeTastes(foodItem.getTastes());
		if(tastslist.size() > 0){
			for (int i = 0; i < tastslist.size(); i++) {
				SimpleView sv = new SimpleView(this, tastslist.get(i));
				sv.setChoosedColor(Color.BLUE);
				sv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SimpleView sv = (SimpleView)v;
						// Tastes toggle independently of each other, so any subset, including
						// none, can be sent.
						sv.setChoosed(!sv.getChoosed()); //每次点击就是相反的状态，未选中 --> 选中，选中 --> 未选中
					}
				});
				showtastsviews.add(sv);
			}
		}
		// With no tastes, the label and grid are hidden, in the same way as for sizes above.
		if(tastslist.size() == 0){
			TextView tv_tasteslable = (TextView) findViewById(R.id.tv_tastslabel);
			tv_tasteslable.setVisibility(View.GONE);
			gv_taststypes.setVisibility(View.GONE);
		}
	}

	private class GuigeGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return showguigeviews.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Ignores convertView and returns the stored view for each position, so chosen states
			// survive scrolling.
			return showguigeviews.get(position);
		}
	}
	
	private class TastsGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return showtastsviews.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return showtastsviews.get(position);
		}
	}
}

/*
 * Receives the set meal as the FoodItem in "fooditem", shows its name, price and unit in the
 * header, and lists one text row per entry decoded from its taochanlist. Confirming returns that
 * same item with result 8231. Cancelling or touching outside finishes with no result set, so the
 * caller gets the default cancelled result.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FoodTaochan;

/** Shows a set meal's dishes and adds it to the order (result 8231 with fooditem). */
public class ChooseTaochanPanel extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_taochan_panel);
		setFinishOnTouchOutside(true);

		// The caller must pass "fooditem", because every later step reads it.
		final FoodItem foodItem = (FoodItem) getIntent().getSerializableExtra("fooditem");
		setTitle(foodItem.getName());
		((TextView) findViewById(R.id.tv_taochantitle)).setText(
				foodItem.getName() + "  ￥" + GlobalVar.getSmartF(foodItem.getPrice()) + "/" + foodItem.getUnit());

		// 套餐内容：name/count/unit//...
		LinearLayout foodsLayout = (LinearLayout) findViewById(R.id.ll_taochanfoods);
		// Rows follow the decoded order; an empty list leaves only the header and the buttons.
		for (FoodTaochan taochan : GlobalVar.DecodeTaochanList(foodItem.getTaochanlist())) {
			TextView food = new TextView(this);
			food.setPadding(8, 4, 8, 4);
			food.setTextSize(16);
			food.setText(taochan.getName() + "  " + GlobalVar.getSmartF(taochan.getCount()) + " " + taochan.getUnit());
			foodsLayout.addView(food);
		}

		findViewById(R.id.bt_taochan_okay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("fooditem", foodItem);
				setResult(8231, intent);
				finish();
			}
		});
		findViewById(R.id.bt_taochan_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setResult here, so the caller sees the default cancelled result.
				finish();
			}
		});
	}
}

package com.dalradex.manager;

import android.os.Bundle;

/** The set meals: FoodsActivity for the set-meal type (10000), whose dishes AUFoodActivity edits with their contents. */
public class TaochansActivity extends FoodsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getIntent().putExtra("ftypeid", 10000);
		getIntent().putExtra("ftypename", "套餐");
		super.onCreate(savedInstanceState);
	}
}

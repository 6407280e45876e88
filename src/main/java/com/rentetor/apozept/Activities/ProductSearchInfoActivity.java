/*
 * Shows a fixed info screen from its layout, and its one click handler closes it the same way the
 * back button does.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class ProductSearchInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_search_info);
		
	}
	
	public void clicked(View view){
		onBackPressed();
	}

}

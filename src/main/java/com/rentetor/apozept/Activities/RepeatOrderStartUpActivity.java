/*
 * Shows a fixed start-up info screen from its layout, and its click handler closes it the same way
 * the back button does.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class RepeatOrderStartUpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeat_order_start_up);
		
	}
	
	public void clicked(View view){
		onBackPressed();
	}

}

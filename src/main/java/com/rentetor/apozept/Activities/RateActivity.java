/*
 * Asks the user to rate the app and records the answer in the profile's showRateInOrder value,
 * which is saved whenever the screen is left. Every button ends in onBackPressed, so that save
 * always runs.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class RateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		
	}
	
	@Override
	public void onBackPressed() {
		// A value of 1 becomes 4 on leaving; any other value, including the -1 set by
		// dontRateClicked, ends as -1.
		if(Static.profileController.showRateInOrder == 1){
			Static.profileController.showRateInOrder = 4;
		}
		else{
			Static.profileController.showRateInOrder = -1;
		}
		Static.profileController.saveOwnProfile();
		super.onBackPressed();
	}
	
	public void dontRateClicked(View view){
		Static.profileController.showRateInOrder = -1;
		onBackPressed();
	}
	
	public void rateClicked(View view){
		final String updateId = Static.customizeController.updateId;
		// Opens the store page for updateId through the market scheme, falls back to the store's
		// web page when that fails, and then leaves this screen.
		Uri uri = Uri.parse("market://details?id=" + updateId);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			startActivity(goToMarket);
		} catch (Exception ex) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + updateId)));
		}

		onBackPressed();
	}
	
	public void laterClicked(View view){
		onBackPressed();
	}

}

/*
 * Shows the pharmacy from Static.pharmacyController.scannedPharmacyInfo by name, address and logo,
 * and asks the user to confirm it; yes opens the terms screen with this intent's extras, and no
 * goes back. That field must be set before this screen starts.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ScannedPharmacyActivity extends BaseActivity {
	
	TextView pharmacyNameTextView, addressTextView;
	ImageView logoImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanned_pharmacy);
		
		final PharmacyInfo pharmacyInfo = Static.pharmacyController.scannedPharmacyInfo;
		
		pharmacyNameTextView = (TextView) findViewById(R.id.pharmacyNameTextView);
		addressTextView = (TextView) findViewById(R.id.addressTextView);
		logoImageView = (ImageView) findViewById(R.id.logoImageView);
		
		pharmacyNameTextView.setText(pharmacyInfo.name);
		// The address is the street, a line break, then zip and city.
		addressTextView.setText(pharmacyInfo.street + "\n" + pharmacyInfo.zip + " " + pharmacyInfo.city);
		
		// The layout may lack the logo view, so the logo is loaded only when it exists.
		if(logoImageView != null){
			String url = null;
			String filename = null;

			// appLogo is preferred and logoBanner is the fallback; a value that is null, empty or
			// the text "null" is skipped. The cache name is the part after the last "/", so
			// ".../img/logo.png" becomes "logo.png".
			if (pharmacyInfo.appLogo != null && !pharmacyInfo.appLogo.isEmpty() && !pharmacyInfo.appLogo.equals("null")) {
				url = pharmacyInfo.appLogo;
				filename = pharmacyInfo.appLogo.substring(pharmacyInfo.appLogo.lastIndexOf("/") + 1);
			} else if (pharmacyInfo.logoBanner != null && !pharmacyInfo.logoBanner.isEmpty() && !pharmacyInfo.logoBanner.equals("null")) {
				url = pharmacyInfo.logoBanner;
				filename = pharmacyInfo.logoBanner.substring(pharmacyInfo.logoBanner.lastIndexOf("/") + 1);
			}

			if (url != null && filename != null) {
				final Activity act = this;
				Static.cachedDownloader.getCachedFileFromURL(filename, url, new CachedDownloaderCallback(){
					@Override
					public void onCallback(final byte[] file) {
						// With no bytes the logo stays as it was; otherwise the image is decoded
						// and shown on the UI thread.
						if(file != null){
							act.runOnUiThread(new Runnable(){
								public void run() {
									Bitmap bm = BitmapFactory.decodeByteArray(file, 0, file.length);
									logoImageView.setImageBitmap(bm);
									logoImageView.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
			}
		}
	}
	
	public void NoClicked(View view){
		onBackPressed();
	}

	public void YesClicked(View view){
		Intent intent = new Intent(this, PharmacyTermsActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		
		overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
	}

}

/*
 * Scans a QR code with the camera to find a pharmacy, with buttons to enter the code by hand or
 * search for a pharmacy instead. foundBarcode takes the pid and kid parameters, looks the pharmacy
 * up on the server, and goes on to the terms screen with kid. Every failure restarts the camera,
 * and every forward navigation copies this intent's extras.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.google.android.gms.vision.barcode.Barcode;

public class ScanPharmacyCodeActivity extends CameraBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_pharmacy_code);
		
		// Limits the scanner to QR codes.
		init((SurfaceView)findViewById(R.id.cameraView), Barcode.QR_CODE);
	}

	public void enterManuel(View view){
		Intent intent = new Intent(this, ManuelCodeEntryActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);

		overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
	}
	
	public void findPharmacy(View view){
		Intent intent = new Intent(this, SelectPharmacyActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
	}
	
	@Override
	protected void foundBarcode(String value) {
		// The camera stays stopped while a code is handled; each failure path restarts it.
		stopCamera();
		
		String kid = "";
		String pid = "";

		// Drops everything up to "?", so "x?pid=12&kid=7" becomes "pid=12&kid=7" and yields pid
		// "12" and kid "7". Text without "?" is parsed whole, pairs such as "a=b=c" are skipped,
		// and a repeated key keeps its last value.
		int questionMarkIndex = value.indexOf("?");
		if (questionMarkIndex > -1)
			value = value.substring(questionMarkIndex + 1);

		String[] groupStrings = value.split("&");

		for (int i = 0; i < groupStrings.length; ++i) {
			String group = groupStrings[i];
			String[] keyValue = group.split("=");

			if (keyValue.length == 2) {
				if (keyValue[0].equals("pid"))
					pid = keyValue[1];
				else if (keyValue[0].equals("kid"))
					kid = keyValue[1];
			}
		}
		
		// A missing or empty pid counts as an invalid code.
		if (pid.length() > 0) {
			if (Static.actualActivity != null)
				Static.actualActivity.showWaitView();

			final String kidToSubmit = kid;

			final ScanPharmacyCodeActivity activity = this;
			Static.connectionController.getPharmacyInfo(pid, new CCPharmacyInfoCallback(){

				@Override
				public void onCallback(Integer result, PharmacyInfo pharmacyInfo) {
					// The wait view is closed before either outcome is handled.
					if (Static.actualActivity != null)
						Static.actualActivity.closeWaitView();
					
					if(result == 0){
						// An active value of 0 means the pharmacy is not activated yet: the user
						// sees a toast and can scan again. A null value counts as usable.
						if (pharmacyInfo.active != null && pharmacyInfo.active == 0) {
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(activity, "Die Apotheke ist noch nicht vollständig aktiviert. In Kürze wird diese verfügbar sein.", Toast.LENGTH_SHORT).show();
									startCamera();
								}
							});
						} else {
							// Stores the pharmacy in the shared controller for later screens
							// before the terms screen opens.
							Static.pharmacyController.scannedPharmacyInfo = pharmacyInfo;
				
							Intent intent = new Intent(activity, PharmacyTermsActivity.class);
							intent.putExtras(getIntent());
							intent.putExtra("kid",kidToSubmit);
							startActivity(intent);

							overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
						}
					}
					else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(activity, "Apotheke nicht gefunden.", Toast.LENGTH_SHORT).show();
								startCamera();
							}
						});
					}
				}
				
			});
		} else {
			Toast.makeText(this, "Ungültiger QR-Code.", Toast.LENGTH_SHORT).show();
			startCamera();
		}
	}
}

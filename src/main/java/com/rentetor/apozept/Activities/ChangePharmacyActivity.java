/*
 * Shows the last used pharmacy's name, address and logo, with a button to choose another pharmacy.
 * The pharmacy comes from the shared order controller's lastPharmacy; when that is null the layout
 * stays unfilled. When started with changedPharmacy set, the button becomes a close action that
 * opens MainActivity. Otherwise ADG pharmacies choose from SelectPharmacyActivity and all others
 * scan a pharmacy code, both with fromMyPharmacy set.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ChangePharmacyActivity extends BaseActivity {

    TextView pharmacyNameTextView;
    TextView addressTextView;
    ImageView logoImageView;
    Button changePharmacyButton;
    TextView changePharmacyTextViewAdg;
    ImageView changePharmacyImageViewAdg;
    /**
     * Boxed Boolean read from the intent extra, which defaults to false.
     */
    Boolean changedPharmacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pharmacy);

        PharmacyInfo pharmacy = Static.orderController.lastPharmacy;
        // Returning before the views are looked up leaves changedPharmacy false, so the button
        // then opens the select or scan screen.
        if (pharmacy == null) {
            return;
        }

        pharmacyNameTextView = (TextView) findViewById(R.id.pharmacyNameTextView);
        addressTextView = (TextView) findViewById(R.id.addressTextView);
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        // Looked up by name; each of these three may be null and is checked before use.
        changePharmacyButton = (Button)Helpers.getOptionalComponent("changePharmacyButton", this);
        changePharmacyImageViewAdg = (ImageView) Helpers.getOptionalComponent("changePharmacyImageViewAdg", this);
        changePharmacyTextViewAdg = (TextView) Helpers.getOptionalComponent("changePharmacyTextViewAdg", this);

        // Set when this screen is opened right after the pharmacy was changed.
        changedPharmacy = getIntent().getBooleanExtra("changedPharmacy", false);

        pharmacyNameTextView.setText(pharmacy.name);
        // Two lines: the street, then zip and city separated by a space.
        addressTextView.setText(pharmacy.street + "\n" + pharmacy.zip + " " + pharmacy.city);

        // After a change the button reads as a close action, and for ADG the change icon is
        // hidden.
        if (changedPharmacy) {
            if (changePharmacyButton != null) {
                changePharmacyButton.setText("Schlie\u00dfen");
            }

            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {

                if (changePharmacyImageViewAdg != null) {
                    changePharmacyImageViewAdg.setVisibility(View.INVISIBLE);
                }

                if (changePharmacyTextViewAdg != null) {
                    changePharmacyTextViewAdg.setText("schlie\u00dfen");
                }
            }
        }

        if (logoImageView != null) {

            // get logo
            String logoUrl = null;
            String fileName = null;
            // null, empty and the literal text "null" all count as missing; appLogo is preferred
            // over logoBanner.
            if (pharmacy.appLogo != null && !pharmacy.appLogo.isEmpty() && !pharmacy.appLogo.equals("null")) {
                logoUrl = pharmacy.appLogo;
                // The last path segment names the cache file, e.g. ".../img/logo.png" is cached as
                // "logo.png"; without a slash the whole string is used.
                fileName = pharmacy.appLogo.substring(pharmacy.appLogo.lastIndexOf("/") + 1);
            } else if (pharmacy.logoBanner != null && !pharmacy.logoBanner.isEmpty() && !pharmacy.logoBanner.equals("null")) {
                logoUrl = pharmacy.logoBanner;
                fileName = pharmacy.logoBanner.substring(pharmacy.logoBanner.lastIndexOf("/") + 1);
            }


            if (logoUrl != null && fileName != null) {
                final ChangePharmacyActivity activity = this;
                // The callback is not assumed to be on the UI thread, so the bitmap is set through
                // runOnUiThread; null data leaves the image view unchanged.
                Static.cachedDownloader.getCachedFileFromURL(fileName, logoUrl, new CachedDownloaderCallback() {
                    @Override
                    public void onCallback(final byte[] data) {
                        if (data != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    logoImageView.setImageBitmap(bm);
                                    // The logo view is made visible only once a downloaded image
                                    // has been set.
                                    logoImageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public void changePharmacyClicked(View sender) {

        // In changed mode the button opens MainActivity instead of a pharmacy chooser.
        if (changedPharmacy) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            return;
        }

        // Both chooser screens get fromMyPharmacy=true, marking that they were opened from this
        // screen.
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            Intent intent = new Intent(this, SelectPharmacyActivity.class);
            intent.putExtra("fromMyPharmacy", true);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
        else {
            Intent intent = new Intent(this, ScanPharmacyCodeActivity.class);
            intent.putExtra("fromMyPharmacy", true);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }
}

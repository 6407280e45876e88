/*
 * Shows delivery-service information or a delivery-service toggle, depending on the "onlyInfo" and
 * "zipCodes" intent extras. onCreate hides the four alternative info texts and then makes exactly
 * one visible: its choice depends on the mode and on whether more than one zip code was passed.
 * The zip codes are joined into one comma-separated line. In toggle mode, a tap flips the shared
 * Static.orderController.actualOrderDeliveryService flag, updates the icon and leaves the screen.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class DeliveryServiceActivity extends BaseActivity {

    /**
     * All views are looked up by resource name through Helpers.getOptionalComponent and then cast
     * to their type.
     */
    public TextView infoTextView1;
    public TextView infoTextView1_2;
    public TextView infoTextView2;
    public TextView infoTextView2_2;
    public TextView infoTextView3;
    public TextView zipCodesTextView;
    public LinearLayout selectLinearLayout;
    public ImageView selectedImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isOnlyInfo = getIntent().getBooleanExtra("onlyInfo", false);
        String[] zipCodes = getIntent().getStringArrayExtra("zipCodes");

        setContentView(R.layout.activity_delivery_service);
        infoTextView1 = (TextView) Helpers.getOptionalComponent("infoTextView1", this);
        infoTextView1_2 = (TextView) Helpers.getOptionalComponent("infoTextView1_2", this);
        infoTextView2 = (TextView) Helpers.getOptionalComponent("infoTextView2", this);
        infoTextView2_2 = (TextView) Helpers.getOptionalComponent("infoTextView2_2", this);
        infoTextView3 = (TextView) Helpers.getOptionalComponent("infoTextView3", this);
        zipCodesTextView = (TextView) Helpers.getOptionalComponent("zipCodesTextView", this);
        selectLinearLayout = (LinearLayout) Helpers.getOptionalComponent("selectLinearLayout", this);
        selectedImageView = (ImageView) Helpers.getOptionalComponent("selectedImageView", this);

        // All four variants start hidden, so that exactly one of them is made visible below.
        infoTextView1.setVisibility(View.GONE);
        infoTextView1_2.setVisibility(View.GONE);
        infoTextView2.setVisibility(View.GONE);
        infoTextView2_2.setVisibility(View.GONE);

        if (isOnlyInfo) {
            // A null array or a single zip code picks the singular text. In info mode, ["12345"]
            // shows infoTextView1, while two codes show infoTextView1_2.
            if (zipCodes != null && zipCodes.length > 1) {
                infoTextView1_2.setVisibility(View.VISIBLE);
            } else {
                infoTextView1.setVisibility(View.VISIBLE);
            }
        } else {
            if (zipCodes != null && zipCodes.length > 1) {
                infoTextView2_2.setVisibility(View.VISIBLE);
            } else {
                infoTextView2.setVisibility(View.VISIBLE);
            }
        }
        // The third info text only appears in info mode, and the select row only appears in toggle
        // mode.
        infoTextView3.setVisibility(isOnlyInfo ? View.VISIBLE : View.GONE);
        selectLinearLayout.setVisibility(isOnlyInfo ? View.GONE : View.VISIBLE);
        // Joins the codes with ", ": ["10115", "10117"] gives "10115, 10117", and a null or empty
        // array gives "".
        String zipCodeText = "";
        if (zipCodes != null) {
            for (int i = 0; i < zipCodes.length; i++) {
                if (i > 0) {
                    zipCodeText += ", ";
                }
                zipCodeText += zipCodes[i];
            }
        }
        zipCodesTextView.setText(zipCodeText);
        showIcon();

    }

    /**
     * Mirrors the shared delivery flag: a selected circle when it is true, an empty circle when it
     * is false.
     */
    public void showIcon() {
        if (Static.orderController.actualOrderDeliveryService) {
            selectedImageView.setImageDrawable(getResources().getDrawable( R.drawable.ic_circleselected));
        } else {
            selectedImageView.setImageDrawable(getResources().getDrawable( R.drawable.ic_circle));
        }
    }

    /**
     * Leaves the screen without touching the delivery flag.
     */
    public void closeClicked(View myView) {
        super.onBackPressed();
    }

    /**
     * Flips the shared flag and redraws the icon before going back, so the order flow sees the new
     * choice.
     */
    public void deliveryServiceClicked(View myView) {
        Static.orderController.actualOrderDeliveryService = !Static.orderController.actualOrderDeliveryService;
        showIcon();
        onBackPressed();
    }
}

/*
 * Asks whether the order should use the delivery service and lists the zip codes from the
 * "zipCodes" extra on one line. Yes sets Static.orderController.actualOrderDeliveryService to true
 * and No sets it to false, and both then go back. Close leaves the flag unchanged.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class DeliveryServiceOrderActivity extends BaseActivity {

    public TextView zipCodesTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isOnlyInfo = getIntent().getBooleanExtra("onlyInfo", false);
        String[] zipCodes = getIntent().getStringArrayExtra("zipCodes");

        setContentView(R.layout.activity_delivery_service_order);
        zipCodesTextView = (TextView) Helpers.getOptionalComponent("zipCodesTextView", this);

        // Joins the codes with ", ": ["10115", "10117"] gives "10115, 10117", and a null array
        // leaves the text empty.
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
    }

    /**
     * Goes back without changing the delivery flag.
     */
    public void closeClicked(View myView) {
        super.onBackPressed();
    }

    public void yesClicked(View myView) {
        Static.orderController.actualOrderDeliveryService = true;
        onBackPressed();
    }

    public void noClicked(View myView) {
        Static.orderController.actualOrderDeliveryService = false;
        onBackPressed();
    }
}

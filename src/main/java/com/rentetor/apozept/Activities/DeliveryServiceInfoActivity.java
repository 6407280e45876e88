/*
 * Shows static delivery-service information; the clicked handler simply leaves the screen.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class DeliveryServiceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_service_info);
    }

    public void clicked(View myView) {
        onBackPressed();
    }
}

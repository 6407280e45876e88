/*
 * Displays a static startup info layout; clicked closes it through onBackPressed, returning to the
 * previous screen.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class PayPalMeStartupInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_me_startup_info);
    }

    public void clicked(View view) {
        onBackPressed();
    }
}

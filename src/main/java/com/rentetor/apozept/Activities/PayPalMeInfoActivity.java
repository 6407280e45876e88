/*
 * Shows a static info layout; its OK handler, okClicked, leaves the screen the same way as the
 * Back key.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class PayPalMeInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_me_info);
    }

    public void okClicked(View view) {
        onBackPressed();
    }
}

/*
 * Activity that only inflates the terms-of-use layout; it holds no state and handles no input.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;

import com.rentetor.apozept.R;

public class TermsOfUse extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
    }
}

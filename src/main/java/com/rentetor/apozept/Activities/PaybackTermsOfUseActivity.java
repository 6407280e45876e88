/*
 * Shows the static terms-of-use layout and nothing else; leaving uses the default Back behaviour.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;

import com.rentetor.apozept.R;

public class PaybackTermsOfUseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payback_terms_of_use);
    }
}

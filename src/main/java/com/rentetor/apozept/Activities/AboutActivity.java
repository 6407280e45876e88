/*
 * Shows the static about screen by inflating its layout on top of the shared BaseActivity
 * behaviour.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;

import com.rentetor.apozept.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

/*
 * Shows an about layout. linkClicked opens the address stored in the paybackLink string resource
 * with an ACTION_VIEW intent, which goes to whatever app accepts it, usually a browser.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.rentetor.apozept.R;

public class PaybackAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payback_about);
    }

    public void linkClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getText(R.string.paybackLink).toString()));
        startActivity(browserIntent);
    }
}

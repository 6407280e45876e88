/*
 * Shows the app's own version number, read from the shared update controller, and opens
 * DownloadDocumentActivity with type "appInfo" when the license entry is tapped.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class AppInfoActivity extends BaseActivity {

    TextView versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        versionTextView = (TextView)findViewById(R.id.versionTextView);
        // String.valueOf turns the version value into display text.
        versionTextView.setText(String.valueOf(Static.updateController.ownVersion));
    }

    /**
     * Takes the tapped View, the signature a layout click handler needs; the "appInfo" extra tells
     * the download screen which document to use.
     */
    public void licenseInformationClicked(View sender) {
        Intent intent = new Intent(AppInfoActivity.this, DownloadDocumentActivity.class);
        intent.putExtra("type", "appInfo");
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

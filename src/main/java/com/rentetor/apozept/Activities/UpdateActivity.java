/*
 * Shows an update prompt whose mode comes from the "necessary" intent extra. For a necessary
 * update, it hides the "later" button and the separator and shows the mandatory text. The system
 * back press is also ignored, so the update button is the only way on. updateClicked hands the
 * work to Static.updateController.callUpdateLink.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class UpdateActivity extends BaseActivity {

    View separatorLineView;
    TextView infoTextView;
    Button laterButton;

    boolean necessary = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view content from the XML
        setContentView(R.layout.activity_update_activity);

        laterButton = (Button) findViewById(R.id.laterButton);
        infoTextView = (TextView) findViewById(R.id.infoTextView);
        // The separator line does not exist in every layout variant
        int resID = getResources().getIdentifier("seperatorLineView", "id", getPackageName());
        if (resID != 0) {
            separatorLineView = findViewById(resID);
        }

        // The extra is kept in a field because onBackPressed checks it later, not just onCreate.
        necessary = getIntent().getBooleanExtra("necessary", false);
        if (necessary) {
            laterButton.setVisibility(View.GONE);
            if (separatorLineView != null) {
                separatorLineView.setVisibility(View.GONE);
            }
            infoTextView.setText(getResources().getString(R.string.UpdateViewTextNecessary));
        } else {
            infoTextView.setText(getResources().getString(R.string.UpdateViewTextNotNecessary));
        }
    }

    @Override
    public void onBackPressed () {
        // In necessary mode, back presses are swallowed, so the user cannot leave this screen with
        // the system back key.
        if (!necessary) {
            super.onBackPressed();
        }
    }

    public void laterClicked (View view) {
        // This calls the superclass directly, skipping this class's override, so "later" always
        // closes the screen. The button is only visible when the update is not necessary.
        super.onBackPressed();
    }

    public void updateClicked (View view) {
        Static.updateController.callUpdateLink(this);
    }

}

/*
 * Hub screen for the customer card in one pharmacy variant. It toggles the hidden-hint preference,
 * labels the number tile by whether a number is stored, and opens the about, settings and terms
 * screens.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.ImageTextTile;

public class PaybackOverviewLindaActivity extends BaseActivity {

    private ImageTextTile imageTextTileNumber;
    SwitchCompat paybackHintSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payback_overview_linda);

        imageTextTileNumber = (ImageTextTile) Helpers.getOptionalComponent("imageTextTileNumber", this);
        // Either lookup may return null when the layout lacks the view; the switch is only wired
        // up when present.
        paybackHintSwitch = (SwitchCompat) Helpers.getOptionalComponent("paybackHintSwitch", this);

        if (paybackHintSwitch != null) {
            // Each toggle writes hidePaybackHint and saves the profile at once.
            paybackHintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Static.profileController.hidePaybackHint = isChecked;
                    Static.profileController.saveOwnProfile();
                }
            });
            // Set after the listener exists, so if the stored value differs from the switch's
            // state, this call fires the listener and saves the same value again.
            paybackHintSwitch.setChecked(Static.profileController.hidePaybackHint);
        }
    }

    @Override
    protected void onResume() {
        // Runs again on return from the settings screen, so the tile title follows a number saved
        // or deleted there.
        super.onResume();

        // A stored number switches the tile to the show wording, otherwise to the save wording.
        if (Static.profileController.paybackNumber != null) {
            imageTextTileNumber.title.setText("KUNDENNUMMER\nANZEIGEN");
        } else {
            imageTextTileNumber.title.setText("KUNDENNUMMER\nSPEICHERN");
        }
    }

    public void informationTapped(View view) {
        startActivity(new Intent(this, PaybackAboutActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void customerNumberTapped(View view) {
        startActivity(new Intent(this, PaybackSettingsActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paybackTermsOfUseClicked(View view) {
        startActivity(new Intent(this, PaybackTermsOfUseActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

/*
 * Shows and edits profile settings held in Static.profileController: a switch for the
 * alwaysBranches flag, plus the user's own name. Buttons open the name screen and the Payback
 * settings screen. Toggling the switch writes the flag back and saves the profile at once. The
 * name is read again in onResume, so a change made in the name screen shows when the user returns
 * here.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class SettingsActivity extends AppCompatActivity {

    // outlets

    SwitchCompat alwaysBranchesSwitch;
    TextView nameTextView;



    // ************************************************** Basics ****************************************************



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);

        // outlets

        this.alwaysBranchesSwitch = (SwitchCompat) this.findViewById(R.id.alwaysBranchesSwitch);
        // The initial state is set before the listener is attached, so loading the stored value
        // does not trigger a save.
        this.alwaysBranchesSwitch.setChecked(Static.profileController.alwaysBranches);

        this.nameTextView = (TextView) this.findViewById(R.id.nameTextView);
        this.nameTextView.setText(Static.profileController.ownName);

        // action

        this.alwaysBranchesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle updates the shared profile and persists it right away; there is no
                // separate save step on leaving the screen.
                Static.profileController.alwaysBranches = isChecked;
                Static.profileController.saveOwnProfile();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.nameTextView != null) this.nameTextView.setText(Static.profileController.ownName);
    }



    // +++++++++++++++++++++++++++++++++++++++++++++++ Interface ++++++++++++++++++++++++++++++++++++++++++++++++++



    public void changeNameClicked(View sender) {
        // The name is edited in SetNameActivity, and onResume refreshes nameTextView when this
        // screen comes back to the front.
        Intent intent = new Intent(this, SetNameActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paybackClicked(View view) {
        Intent intent = new Intent(this, PaybackSettingsActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

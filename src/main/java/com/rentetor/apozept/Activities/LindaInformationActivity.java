/*
 * Shows one switch that controls whether the user receives broadcast messages. The switch starts
 * from the stored profile value. Each toggle sends setRuleForRecieveBroadcast with the new value
 * as "global", and only a successful reply updates the profile.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.StandardHeader;

import org.json.JSONObject;

public class LindaInformationActivity extends BaseActivity {

    StandardHeader header;

    SwitchCompat messageSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linda_information);

        messageSwitch = (SwitchCompat) findViewById(R.id.messageSwitch);
        header = (StandardHeader) findViewById(R.id.header);

        // The checked state is set before the listener is attached, so setting the initial value
        // sends no request.
        messageSwitch.setChecked(Static.profileController.lindaMessagesAllowed);
        messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean value) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("global", value);

                    Static.connectionController.sendJson("setRuleForRecieveBroadcast", obj, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                        @Override
                        public void onCallback(Integer statusCode, JSONObject response) {
                            // On a nonzero status nothing is stored or saved.
                            if (statusCode == 0) {
                                // A successful change also clears showLindaInformationStartup.
                                // Both values are then persisted together by saveOwnProfile.
                                Static.profileController.showLindaInformationStartup = false;
                                Static.profileController.lindaMessagesAllowed = value;
                                Static.profileController.saveOwnProfile();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

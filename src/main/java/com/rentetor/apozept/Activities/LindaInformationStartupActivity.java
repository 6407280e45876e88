/*
 * Startup prompt asking the user to accept or decline broadcast messages, with back navigation
 * blocked until a choice is made. Accept and decline clear the prompt flag, close the screen and
 * send the choice to the server, storing it only on a successful reply. "More" clears the flag,
 * saves it, and returns to MainActivity with a request to jump to the information screen.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import org.json.JSONObject;

public class LindaInformationStartupActivity extends AppCompatActivity {

    /**
     * Back presses are ignored until setInformation sets canGoBack, so the user has to use one of
     * the buttons.
     */
    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
        }
    }

    private boolean canGoBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linda_information_startup);
    }

    public void acceptClicked(View v) {
        setInformation(true);
    }

    public void declineClicked(View v) {
        setInformation(false);
    }

    public void moreClicked(View v) {
        // The flag is saved right away here, because this path never reaches setInformation.
        Static.profileController.showLindaInformationStartup = false;
        Static.profileController.saveOwnProfile();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task to the front and finishes the
        // activities above it. It also receives the jumpToLindaInformation extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("jumpToLindaInformation", true);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * The prompt flag is cleared in memory at once but is saved only in the success callback, so a
     * failed request leaves the saved profile unchanged.
     */
    private void setInformation(final boolean value) {
        Static.profileController.showLindaInformationStartup = false;
        // canGoBack must be set before onBackPressed is called, otherwise the override swallows
        // the call and the screen stays open.
        canGoBack = true;
        onBackPressed();

        try {
            JSONObject obj = new JSONObject();
            obj.put("global", value);

            Static.connectionController.sendJson("setRuleForRecieveBroadcast", obj, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer statusCode, JSONObject response) {
                    if (statusCode == 0) {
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
}

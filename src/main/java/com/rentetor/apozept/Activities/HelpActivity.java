/*
 * Shows a help and settings menu whose entries open other screens with the same slide animation.
 * Its views are looked up by id name at runtime, so a layout that lacks one of them still works
 * and that view's field stays null. onResume refreshes the user name and the payback entry,
 * because both can change while another screen is open. Email support first asks the server for a
 * ticket id, then opens an email chooser with that ticket id, the account id and the app version.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.view.View;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.ImageTextLine;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity {

    /**
     * Each of these stays null when the current layout has no view with that id name, so every use
     * below checks for null first.
     */
    ImageTextLine userNameImageTextLine, changePharmacyImageTextLine, paybackImageTextLine;

    /**
     * Spacer that is shown and hidden together with paybackImageTextLine.
     */
    Space paybackSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);



        // getIdentifier returns 0 when no resource with that name exists, so each lookup is
        // guarded before findViewById is called.
        int id;

        id = getResources().getIdentifier("userNameImageTextLine", "id", getPackageName());
        if (id != 0) {
            userNameImageTextLine = (ImageTextLine) findViewById(id);
        }

        // The name is set here on creation, and onResume sets it again so that a change made in
        // SetNameActivity appears on return.
        if (userNameImageTextLine != null) {
            userNameImageTextLine.setText(Static.profileController.ownName);
        }

        id = getResources().getIdentifier("changePharmacyImageTextLine", "id", getPackageName());
        if (id != 0) {
            changePharmacyImageTextLine = (ImageTextLine) findViewById(id);
        }

        id = getResources().getIdentifier("paybackImageTextLine", "id", getPackageName());
        if (id != 0) {
            paybackImageTextLine = (ImageTextLine) findViewById(id);
        }

        id = getResources().getIdentifier("paybackSpace", "id", getPackageName());
        if (id != 0) {
            paybackSpace = (Space) findViewById(id);
        }

        // The change-pharmacy line is made visible only for the ADG pharmacy type; for every other
        // type it keeps the visibility set in the layout.
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            if (changePharmacyImageTextLine != null) {
                changePharmacyImageTextLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (userNameImageTextLine != null) {
            userNameImageTextLine.setText(Static.profileController.ownName);
        }

        // The payback entry follows the last pharmacy used for an order. It is shown only when
        // that pharmacy exists and its paybackEnabled equals 1; a value of 0, or no pharmacy at
        // all, hides both the line and its spacer. The check runs on every resume.
        if (paybackImageTextLine != null) {
            if (Static.orderController.lastPharmacy != null && Static.orderController.lastPharmacy.paybackEnabled == 1) {
                paybackImageTextLine.setVisibility(View.VISIBLE);
                paybackSpace.setVisibility(View.VISIBLE);
            }
            else {
                paybackImageTextLine.setVisibility(View.GONE);
                paybackSpace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any exception thrown while starting the About screen is only printed.
     */
    public void aboutClicked(View view) {
        try {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server is asked for a ticket id in CONNECTED send mode. The wait view is closed on every
     * reply. Only status 0 goes on to build the email; any other status ends silently.
     */
    public void emailSupportClicked(View view) {
        showWaitView();

        final HelpActivity activity = this;
        Static.connectionController.sendJson("getHelpTicket", null, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
            @Override
            public void onCallback(Integer statusCode, JSONObject response) {
                activity.closeWaitView();

                try {
                    if (statusCode == 0) {
                        // getString throws when ticketId is absent from the response, and the
                        // catch below only prints it, so no chooser opens.
                        final String ticketId = response.getString("ticketId");

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("message/rfc822");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.helpRequestEmail)});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.helpRequestSubject));
                        // The body starts with blank lines and a separator, so the user writes
                        // above the appended ticket id, account id and app version.
                        sendIntent.putExtra(Intent.EXTRA_TEXT   , "\n\n------------------\nTickedId: " + ticketId + "\nAccountId: " + Static.connectionController.userAccountId + "\nVersion: " + Static.updateController.ownVersion);
                        // The message/rfc822 type addresses apps that handle email, and the
                        // chooser lets the user pick one of them each time.
                        startActivity(Intent.createChooser(sendIntent, "Email an " + getString(R.string.helpRequestEmail) + " verschicken mit:"));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void tutorialClicked(View view) {
        Static.mainController.showTutorialIn(this, false);
    }

    public void profileClicked(View view) {
        Intent intent = new Intent(this, SetNameActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void changePharmacyClicked(View view) {
        Intent intent = new Intent(this, ChangePharmacyActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * The privacy, terms and imprint entries all open DownloadDocumentActivity, which is told
     * which document to show by the "type" extra. pharmacyId is added only when a last pharmacy
     * exists, so without one that extra is absent.
     */
    public void privacyClicked(View view) {
        Intent intent = new Intent(this, DownloadDocumentActivity.class);
        intent.putExtra("type", "privacy");
        if (Static.orderController.lastPharmacy != null) {
            intent.putExtra("pharmacyId", Static.orderController.lastPharmacy.pharmacyId);
        }
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void termsOfUseClicked(View view) {
        Intent intent = new Intent(this, DownloadDocumentActivity.class);
        intent.putExtra("type", "termsOfUse");
        if (Static.orderController.lastPharmacy != null) {
            intent.putExtra("pharmacyId", Static.orderController.lastPharmacy.pharmacyId);
        }
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void consentsClicked(View view) {
        Intent intent = new Intent(this, ConsentsActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void imprintClicked(View view) {
        Intent intent = new Intent(this, DownloadDocumentActivity.class);
        intent.putExtra("type", "imprint");
        if (Static.orderController.lastPharmacy != null) {
            intent.putExtra("pharmacyId", Static.orderController.lastPharmacy.pharmacyId);
        }
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void settingsClicked(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void appInfoClicked(View view) {
        Intent intent = new Intent(this, AppInfoActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * This entry is only reachable while onResume shows the payback line, that is, while the last
     * pharmacy has payback enabled.
     */
    public void paybackClicked(View view) {
        Intent intent = new Intent(this, PaybackSettingsActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void lindaInformationClicked(View view) {
        Intent intent = new Intent(this, LindaInformationActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

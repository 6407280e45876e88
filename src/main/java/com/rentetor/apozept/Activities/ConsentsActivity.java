/*
 * Lists the pharmacies in Static.profileController.pharmacyConsents, one PharmacyNameView per
 * entry, and lets the user withdraw consent for one of them. A tap on a row, or on its revoke
 * button for LINDA, leads to revokeConsent, which asks for confirmation in an alert dialog.
 * Confirming shows the wait view and calls withdrawConsent with the pharmacy id. When that
 * callback arrives, the wait view is closed and setScrollView rebuilds the list from the shared
 * map. The list is also rebuilt in onCreate and onRestart, so the screen always shows the map as
 * it stands when it appears.
 */
package com.rentetor.apozept.Activities;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Profile.PharmacyConsentCallback;
import com.rentetor.apozept.Controllers.Profile.PharmacyConsentInfo;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.PharmacyNameView;

import java.util.Map;

public class ConsentsActivity extends BaseActivity {

    /**
     * Container for the rows; setScrollView empties and refills it on every call.
     */
    LinearLayout scrollViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consents);
        scrollViewLayout = findViewById(R.id.scrollViewLayout);

        setScrollView();
    }

    /**
     * Asks before withdrawing consent for one pharmacy, naming it in the message, and refreshes
     * the list once the profile controller reports back.
     */
    private void revokeConsent(final PharmacyConsentInfo pharmacyConsentInfo) {
        AlertDialog.Builder builder;
        // Kept in a local because inside the anonymous listeners and runnables below, this refers
        // to those objects and not to the screen.
        final ConsentsActivity activity = this;
        // From Lollipop on, the Material alert theme is used; older devices get the builder's
        // default theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        String message = "Einwilligungserkl\u00e4rung zur\u00fccknehmen? Sie k\u00f6nnen dann mit \"" + pharmacyConsentInfo.name + "\" keinen Kontakt mehr aufnehmen, bis Sie der Einwilligungserkl\u00e4rung erneut zustimmen.";

        // For ADG the same question is worded in the informal form of address; every other
        // pharmacy type keeps the formal wording set above.
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            message = "Einwilligungserkl\u00e4rung zur\u00fccknehmen? Du kannst dann mit \"" + pharmacyConsentInfo.name + "\" keinen Kontakt mehr aufnehmen, bis du der Einwilligungserkl\u00e4rung erneut zustimmst.";
        }

        builder.setTitle("Einwilligungserkl\u00e4rung")
                .setMessage(message)
                .setPositiveButton("Zur\u00fccknehmen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted through whichever activity Static.actualActivity holds, so the
                        // wait view is shown on the UI thread.
                        Static.actualActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showWaitView();
                                // The Integer result of the callback is not looked at; the list is
                                // rebuilt whatever it is.
                                Static.profileController.withdrawConsent(pharmacyConsentInfo.pharmacyId, new PharmacyConsentCallback() {
                                    @Override
                                    public void onCallback(Integer result) {
                                        // View changes must run on the UI thread, so closing the
                                        // wait view and rebuilding the list are posted there;
                                        // setScrollView re-reads the map, so the row reflects the
                                        // controller's state after the withdrawal.
                                        Static.actualActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.closeWaitView();
                                                setScrollView();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    // Cancel does nothing more; the dialog button dismisses the dialog by itself.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Rebuilds the whole list from the consent map, binding each row's click to revokeConsent with
     * that row's own PharmacyConsentInfo.
     */
    private void setScrollView() {
        // Clearing first keeps repeated calls, after a withdrawal or a restart, from stacking
        // duplicate rows.
        scrollViewLayout.removeAllViews();
        // Marks the first non-LINDA row for setValues; with three entries the rows get true,
        // false, false.
        boolean first = true;
        for (Map.Entry<Integer, PharmacyConsentInfo> entry : Static.profileController.pharmacyConsents.entrySet()) {

            final PharmacyConsentInfo pharmacyConsentInfo = entry.getValue();
            PharmacyNameView view = new PharmacyNameView(this);
            final ConsentsActivity activity = this;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            view.setLayoutParams(layoutParams);
            // LINDA rows fill themselves from the whole info object, and only their revoke button
            // reacts. Other types show "name (city)" and the whole row is clickable.
            if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                view.setValuesLinda(pharmacyConsentInfo);
                view.revokeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.revokeConsent(pharmacyConsentInfo);
                    }
                });
            } else {
                view.setValues(pharmacyConsentInfo.name + " (" + pharmacyConsentInfo.city + ")", R.color.colorPharmacyNameColor, first, true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.revokeConsent(pharmacyConsentInfo);
                    }
                });
                first = false;
            }
            scrollViewLayout.addView(view);
        }
    }

    /**
     * Returning to a stopped screen rebuilds the list, so consents changed elsewhere in the
     * meantime show up.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setScrollView();
    }
}

/*
 * Shows and edits the stored customer card number. setViews runs from onCreate and again on every
 * onResume. It switches the optional views between the stored state (masked number, delete
 * buttons) and the empty state (placeholder text, plus a row and button that open
 * PaybackEnterOrScanActivity). onCreate also shows one of three status layouts chosen from
 * Static.orderController.lastPharmacy, and deletePaybackCard clears the number after confirmation
 * and redraws through setViews.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class PaybackSettingsActivity extends BaseActivity {

    TextView paybackNumberTextView;
    Button deletePaybackCard;
    SwitchCompat paybackHintSwitch;

    LinearLayout paybackNumberLinearLayout;
    Button enterNumberButton;

    Button deleteButtonLinda;

    LinearLayout paybackEnabledLayout;
    LinearLayout paybackActivatedLayout;
    LinearLayout paybackDeactivatedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payback_settings);

        // Each lookup may return null when the layout lacks the view, which is why setViews checks
        // every one before use.
        paybackNumberTextView = (TextView) Helpers.getOptionalComponent("paybackNumberTextView", this);
        deletePaybackCard = (Button) Helpers.getOptionalComponent("deletePaybackCard", this);
        paybackHintSwitch = (SwitchCompat) Helpers.getOptionalComponent("paybackHintSwitch", this);

        paybackNumberLinearLayout = (LinearLayout) Helpers.getOptionalComponent("paybackNumberLinearLayout", this);
        enterNumberButton = (Button) Helpers.getOptionalComponent("enterNumberButton", this);

        deleteButtonLinda = (Button) Helpers.getOptionalComponent("deleteButtonLinda", this);

        paybackEnabledLayout = (LinearLayout) Helpers.getOptionalComponent("paybackEnabledLayout", this);
        paybackActivatedLayout = (LinearLayout) Helpers.getOptionalComponent("paybackActivatedLayout", this);
        paybackDeactivatedLayout = (LinearLayout) Helpers.getOptionalComponent("paybackDeactivatedLayout", this);

        if (paybackHintSwitch != null) {
            // Saves the profile on each toggle. setViews later sets the switch after this listener
            // exists, so a differing stored value fires it once more with the same value.
            paybackHintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Static.profileController.hidePaybackHint = isChecked;
                    Static.profileController.saveOwnProfile();
                }
            });
        }

        // Runs here and again in onResume, which follows onCreate, so the views are set twice on
        // first start.
        setViews();

        // All three status layouts are hidden first so that at most one is shown; with no
        // lastPharmacy, none appears.
        paybackEnabledLayout.setVisibility(View.GONE);
        paybackActivatedLayout.setVisibility(View.GONE);
        paybackDeactivatedLayout.setVisibility(View.GONE);
        if (Static.orderController.lastPharmacy != null) {
            // paybackEnabled == 1 takes precedence over payback == 1; any other combination shows
            // the deactivated layout.
            if(Static.orderController.lastPharmacy.paybackEnabled == 1) {
                paybackEnabledLayout.setVisibility(View.VISIBLE);
            } else if(Static.orderController.lastPharmacy.payback == 1) {
                paybackActivatedLayout.setVisibility(View.VISIBLE);
            } else {
                paybackDeactivatedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes after returning from PaybackEnterOrScanActivity, where a new number may have
        // been stored.
        setViews();
    }

    public void setViews() {
        if (Static.profileController.paybackNumber != null) {

            if (paybackNumberTextView != null) {
                // Shows maskedPaybackNumber rather than the raw number.
                paybackNumberTextView.setText(Static.profileController.maskedPaybackNumber());
            }

            if (paybackNumberLinearLayout != null) {
                // With a number stored, the row no longer opens the entry screen; the number has
                // to be deleted first.
                paybackNumberLinearLayout.setOnClickListener(null);
            }

            if (deletePaybackCard != null) {
                deletePaybackCard.setVisibility(View.VISIBLE);
            }

            if (enterNumberButton != null) {
                enterNumberButton.setVisibility(View.GONE);
            }

            if (deleteButtonLinda != null) {
                deleteButtonLinda.setVisibility(View.VISIBLE);
            }
        } else {
            if (paybackNumberTextView != null) {
                // The LINDA pharmacy type shows a plain no-number text, and other types an add
                // prompt.
                if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                    paybackNumberTextView.setText("Keine Nummer hinterlegt");
                } else {
                    paybackNumberTextView.setText("hinzufügen >");
                }
            }

            if (paybackNumberLinearLayout != null) {
                final Activity activity = this;
                // Tapping the row opens the entry screen, and onResume redraws once it returns.
                paybackNumberLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PaybackEnterOrScanActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });
            }

            if (deletePaybackCard != null) {
                deletePaybackCard.setVisibility(View.GONE);
            }

            if (enterNumberButton != null) {
                enterNumberButton.setVisibility(View.VISIBLE);
            }

            if (deleteButtonLinda != null) {
                deleteButtonLinda.setVisibility(View.GONE);
            }
        }

        if (paybackHintSwitch != null) {
            // Keeps the switch in step with the stored preference on each refresh.
            paybackHintSwitch.setChecked(Static.profileController.hidePaybackHint);
        }
    }

    /**
     * Asks for confirmation first; only Yes clears the number and calls setViews, which swaps to
     * the empty state.
     */
    public void deletePaybackCard(View view) {
        MainController.getAlertDialogBuilder(this)
                .setTitle("PAYBACK Karte löschen")
                .setMessage("Möchtest du die angegebene Karte löschen?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Static.actualActivity.runOnUiThread(new Runnable() {
                            // setPaybackNumber(null) must come before setViews, which reads
                            // paybackNumber to pick the state.
                            public void run() {
                                Static.profileController.setPaybackNumber(null);
                                setViews();
                            }
                        });
                    }

                })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    // No body is needed; the dialog closes on its own after a button tap.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void aboutPaybackClicked(View view) {
        startActivity(new Intent(this, PaybackAboutActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void enterNumberClicked(View view) {
        startActivity(new Intent(this, PaybackEnterOrScanActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paybackTermsOfUseClicked(View view) {
        startActivity(new Intent(this, PaybackTermsOfUseActivity.class));
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

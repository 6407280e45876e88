/*
 * Runs the consent step for the pharmacy held in the shared pharmacy controller. It shows the
 * pharmacy, tracks whether its terms of use and its agreement are accepted, and lets the user
 * continue only once both are. The two acceptance flags live in shared static state: onCreate
 * resets them and may pre-set them to accepted, and every onResume re-reads them into the views,
 * so changes made while another screen was in front show up on return. On continue, the consent is
 * sent through the profile controller; on success the pharmacy is stored as the current one, and
 * the screen navigates on according to flags in the starting intent.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.Controllers.Profile.PharmacyConsentCallback;
import com.rentetor.apozept.Controllers.Profile.PharmacyConsentInfo;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.PharmacyInfoView;


public class PharmacyTermsActivity extends BaseActivity {

    Button continueButton;

    /**
     * Taken from the shared scanned pharmacy in onCreate and read by every handler below to get
     * the pharmacy id, name and address.
     */
    PharmacyInfo pharmacyInfo;

    PharmacyInfoView pharmacyInfoView;

    /**
     * These six views are looked up by resource name in onCreate. Each stays null when the layout
     * has no such id, so every use of them is null-checked.
     */
    TextView termsOfUseInfoTextView;
    TextView agreementInfoTextView;
    ImageView termsOfUseImageView;
    ImageView agreementInfoImageView;
    Button termsOfUseButton;
    Button agreementButton;
    /**
     * Filled through Helpers.getOptionalComponent. The code treats a null result as the view being
     * absent from the layout.
     */
    LinearLayout paybackNotActiveLinearLayout;
    LinearLayout paybackActiveLinearLayout;
    LinearLayout paybackInfoLayout;
    TextView paybackTermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_terms);

        // Both flags are cleared first, so values left over from an earlier pharmacy never carry
        // over. onResume shows 0 as still to accept, 1 as accepted and -1 as declined.
        Static.pharmacyController.scannedPharmacyTermsOfUseAccepted = 0;
        Static.pharmacyController.scannedPharmacyAgreementAccepted = 0;

        pharmacyInfoView = (PharmacyInfoView)findViewById(R.id.pharmacyInfoView);

        // getIdentifier returns 0 when no id of that name exists, so each view is only looked up
        // when the layout defines it.
        int resId = getResources().getIdentifier("termsOfUseInfoTextView", "id", getPackageName());
        if (resId != 0)
            termsOfUseInfoTextView = (TextView) findViewById(resId);

        resId = getResources().getIdentifier("agreementInfoTextView", "id", getPackageName());
        if (resId != 0)
            agreementInfoTextView = (TextView) findViewById(resId);

        resId = getResources().getIdentifier("termsOfUseImageView", "id", getPackageName());
        if (resId != 0)
            termsOfUseImageView = (ImageView) findViewById(resId);

        resId = getResources().getIdentifier("agreementInfoImageView", "id", getPackageName());
        if (resId != 0)
            agreementInfoImageView = (ImageView) findViewById(resId);

        resId = getResources().getIdentifier("termsOfUseButton", "id", getPackageName());
        if (resId != 0)
            termsOfUseButton = (Button) findViewById(resId);

        resId = getResources().getIdentifier("agreementButton", "id", getPackageName());
        if (resId != 0)
            agreementButton = (Button) findViewById(resId);

        paybackNotActiveLinearLayout = (LinearLayout)Helpers.getOptionalComponent("paybackNotActiveLinearLayout", this);
        paybackActiveLinearLayout = (LinearLayout)Helpers.getOptionalComponent("paybackActiveLinearLayout", this);
        paybackInfoLayout = (LinearLayout)Helpers.getOptionalComponent("paybackInfoLayout", this);
        paybackTermsTextView = (TextView)Helpers.getOptionalComponent("paybackTermsTextView", this);

        // The link covers characters 111 up to 122 of the string resource, end excluded, so that
        // text must be at least 122 characters long. The -1 pair means no bold span is added.
        if (paybackTermsTextView != null)
            addPaybackTermsOfUseLink(paybackTermsTextView, getResources().getText(R.string.paybackPharmacyTerms).toString(), 111, 122, -1, -1);

        continueButton = (Button)findViewById(R.id.continueButton);

        pharmacyInfo = Static.pharmacyController.scannedPharmacyInfo;

        pharmacyInfoView.setPharmacyInfo(pharmacyInfo);

        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            pharmacyInfoView.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
        }

        // An existing consent for this pharmacy id marks both documents as accepted, so a
        // returning user can continue at once. This reads pharmacyInfo.pharmacyId, so the scanned
        // pharmacy must be non-null when this screen starts.
        if (Static.profileController.pharmacyConsents.get(pharmacyInfo.pharmacyId) != null) {
            Static.pharmacyController.scannedPharmacyTermsOfUseAccepted = 1;
            Static.pharmacyController.scannedPharmacyAgreementAccepted = 1;
        }

        // The Payback info block is shown only when the pharmacy's payback field is exactly 1; any
        // other value hides it.
        if (paybackInfoLayout != null) {
            if (pharmacyInfo.payback==1)
                paybackInfoLayout.setVisibility(View.VISIBLE);
            else
                paybackInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // When the starting intent carries noBack=true, the press is ignored and the screen stays
        // open. The extra defaults to false, so without it back works normally.
        Intent intent = getIntent();
        boolean noBack = intent.getBooleanExtra("noBack", false);

        if (!noBack)
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each flag value sets the info text and its colour, the button text and background, and
        // the check icon. A value other than 0, 1 or -1 matches no case and leaves the views as
        // they were.
        switch(Static.pharmacyController.scannedPharmacyTermsOfUseAccepted){
            case 0:
                if (termsOfUseInfoTextView != null) {
                    termsOfUseInfoTextView.setText(getResources().getText(R.string.haveToAccept));
                    termsOfUseInfoTextView.setTextColor(getResources().getColor(R.color.colorHaveToAccept));
                }

                if (termsOfUseButton != null) {
                    termsOfUseButton.setText(getResources().getText(R.string.haveToAccept));
                    termsOfUseButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                }

                if (termsOfUseImageView != null)
                    termsOfUseImageView.setImageResource(R.drawable.ic_unselected);

                break;

            case 1:
                if (termsOfUseInfoTextView != null) {
                    termsOfUseInfoTextView.setText(getResources().getText(R.string.accepted));
                    termsOfUseInfoTextView.setTextColor(getResources().getColor(R.color.colorAccepted));
                }

                if (termsOfUseButton != null) {
                    termsOfUseButton.setText(getResources().getText(R.string.accepted));
                    termsOfUseButton.setBackground(getResources().getDrawable(R.drawable.rounded_button));
                }

                if (termsOfUseImageView != null)
                    termsOfUseImageView.setImageResource(R.drawable.ic_selected);
                break;

            case -1:
                if (termsOfUseInfoTextView != null) {
                    termsOfUseInfoTextView.setText(getResources().getText(R.string.declined));
                    termsOfUseInfoTextView.setTextColor(getResources().getColor(R.color.colorDeclined));
                }

                if (termsOfUseButton != null) {
                    termsOfUseButton.setText(getResources().getText(R.string.declined));
                    termsOfUseButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                }

                if (termsOfUseImageView != null)
                    termsOfUseImageView.setImageResource(R.drawable.ic_unselected);
                break;
        }

        // This is the same mapping, applied to the agreement flag and its own views.
        switch(Static.pharmacyController.scannedPharmacyAgreementAccepted){
            case 0:
                if (agreementInfoTextView != null) {
                    agreementInfoTextView.setText(getResources().getText(R.string.haveToAccept));
                    agreementInfoTextView.setTextColor(getResources().getColor(R.color.colorHaveToAccept));
                }

                if (agreementButton != null) {
                    agreementButton.setText(getResources().getText(R.string.haveToAccept));
                    agreementButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                }

                if (agreementInfoImageView != null)
                    agreementInfoImageView.setImageResource(R.drawable.ic_unselected);
                break;

            case 1:
                if (agreementInfoTextView != null) {
                    agreementInfoTextView.setText(getResources().getText(R.string.accepted));
                    agreementInfoTextView.setTextColor(getResources().getColor(R.color.colorAccepted));
                }

                if (agreementButton != null) {
                    agreementButton.setText(getResources().getText(R.string.accepted));
                    agreementButton.setBackground(getResources().getDrawable(R.drawable.rounded_button));
                }

                if (agreementInfoImageView != null)
                    agreementInfoImageView.setImageResource(R.drawable.ic_selected);
                break;

            case -1:
                if (agreementInfoTextView != null) {
                    agreementInfoTextView.setText(getResources().getText(R.string.declined));
                    agreementInfoTextView.setTextColor(getResources().getColor(R.color.colorDeclined));
                }

                if (agreementButton != null) {
                    agreementButton.setText(getResources().getText(R.string.declined));
                    agreementButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                }

                if (agreementInfoImageView != null)
                    agreementInfoImageView.setImageResource(R.drawable.ic_unselected);
                break;
        }

        // Continue is enabled only when both flags are exactly 1. The ADG type also gets an
        // explicit enabled text colour; other types leave the text colour unchanged.
        if (Static.pharmacyController.scannedPharmacyTermsOfUseAccepted == 1 &&
                Static.pharmacyController.scannedPharmacyAgreementAccepted == 1) {
            continueButton.setEnabled(true);
            continueButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            if (Static.customizeController.pharmacyType == PharmacyType.ADG)
                continueButton.setTextColor(getResources().getColor(R.color.colorButtonEnabledText));
        }
        else {
            continueButton.setEnabled(false);
            continueButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_deactivated));
            continueButton.setTextColor(getResources().getColor(R.color.colorButtonDisabledText));
        }

        // Both Payback layouts are hidden first, so at most one is shown. Only the ADG type shows
        // either: the active block when paybackEnabled is 1, otherwise the inactive block when
        // payback is 1.
        if (paybackActiveLinearLayout != null && paybackNotActiveLinearLayout != null) {
            paybackActiveLinearLayout.setVisibility(View.GONE);
            paybackNotActiveLinearLayout.setVisibility(View.GONE);

            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                if (pharmacyInfo.paybackEnabled == 1)
                    paybackActiveLinearLayout.setVisibility(View.VISIBLE);
                else if (pharmacyInfo.payback == 1)
                    paybackNotActiveLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the document screen for this pharmacy's terms of use with needAgreement set. Whatever
     * the flags hold when this screen returns to the front is then shown by onResume.
     */
    public void termsOfUseClicked(View view) {
        Intent intent = new Intent(PharmacyTermsActivity.this, DownloadDocumentActivity.class);

        intent.putExtra("type", "termsOfUse");
        intent.putExtra("needAgreement", true);
        intent.putExtra("pharmacyId", pharmacyInfo.pharmacyId);

        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Works like termsOfUseClicked, but for the agreement document.
     */
    public void agreementClicked(View view) {
        Intent intent = new Intent(PharmacyTermsActivity.this, DownloadDocumentActivity.class);

        intent.putExtra("type", "agreement");
        intent.putExtra("needAgreement", true);
        intent.putExtra("pharmacyId", pharmacyInfo.pharmacyId);

        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * The privacy document opens without needAgreement, and no flag on this screen tracks it.
     */
    public void privacyClicked(View view) {
        Intent intent = new Intent(PharmacyTermsActivity.this, DownloadDocumentActivity.class);

        intent.putExtra("type", "privacy");
        intent.putExtra("pharmacyId", pharmacyInfo.pharmacyId);

        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void continueClicked(View view) {
        // The flags are checked again here, so a click only goes ahead when both documents are
        // accepted, whatever state the button is in.
        if (Static.pharmacyController.scannedPharmacyTermsOfUseAccepted == 1 &&
                Static.pharmacyController.scannedPharmacyAgreementAccepted == 1) {
            showWaitView();

            // The consent record copies the pharmacy's name, id, city, zip and street.
            PharmacyConsentInfo consentInfo = new PharmacyConsentInfo();
            consentInfo.name = pharmacyInfo.name;
            consentInfo.pharmacyId = pharmacyInfo.pharmacyId;
            consentInfo.city = pharmacyInfo.city;
            consentInfo.zip = pharmacyInfo.zip;
            consentInfo.street = pharmacyInfo.street;

            final PharmacyTermsActivity activity = this;

            // A callback status of 0 is the success case. Any other status only shows an error
            // toast and leaves the flags and the stored pharmacy unchanged, so the user can press
            // continue again.
            Static.profileController.acceptConsent(consentInfo, false, new PharmacyConsentCallback() {
                @Override
                public void onCallback(Integer status) {
                    // The wait view is closed before either outcome is handled.
                    activity.closeWaitView();

                    if (status==0) {
                        // The flags go back to 0 for the next pharmacy. The accepted pharmacy then
                        // becomes both the actual and the last pharmacy before the orders are
                        // saved.
                        Static.pharmacyController.scannedPharmacyTermsOfUseAccepted = 0;
                        Static.pharmacyController.scannedPharmacyAgreementAccepted = 0;

                        Static.orderController.actualPharmacyInfo = pharmacyInfo;
                        Static.orderController.lastPharmacy = pharmacyInfo;
                        Static.orderController.lastPharmacyAgreed = true;
                        Static.orderController.saveOrders();

                        // A non-empty kid extra becomes the pharmacy customer id, while a missing
                        // or empty one clears it. The profile is saved in both cases.
                        String customerId = getIntent().getStringExtra("kid");

                        if (customerId != null && !customerId.isEmpty()) {
                            Static.profileController.pharmacyCustomerId = customerId;
                            Static.profileController.saveOwnProfile();
                        }
                        else {
                            Static.profileController.pharmacyCustomerId = null;
                            Static.profileController.saveOwnProfile();
                        }

                        // runOnUiThread runs the block at once when already on the UI thread and
                        // otherwise posts it there, so starting activities works whichever thread
                        // delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The intent flags are tested in this order, and the first one set
                                // to true picks the target. CLEAR_TOP finishes the activities
                                // above an existing instance of the target in the back stack. When
                                // no flag is set, the main screen opens, and jumpToNewOrder is
                                // passed along if present.
                                if (getIntent().getBooleanExtra("firstPharmacyFromSearch", false)) {
                                    Intent intent = new Intent(activity, MyPharmacyActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("changedPharmacy", true);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                }
                                else if (getIntent().getBooleanExtra("fromMyPharmacy", false)) {
                                    Intent intent = new Intent(activity, ChangePharmacyActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("changedPharmacy", true);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                }
                                else if (getIntent().getBooleanExtra("fromOrderProcess", false)) {
                                    Intent intent = new Intent(activity, NewOrderConfirmActivity.class);
                                    intent.putExtra("noAutomaticBranchesSelect", true);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                }
                                else if (getIntent().getBooleanExtra("goBack", false)) {
                                    // If the intent also carries noBack=true, this call does
                                    // nothing and the screen stays open.
                                    activity.onBackPressed();
                                }
                                else if (getIntent().getBooleanExtra("backToMyPharmacy", false)) {
                                    Intent intent = new Intent(activity, MyPharmacyActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                } else {
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    if (getIntent().getBooleanExtra("jumpToNewOrder", false))
                                        intent.putExtra("jumpToNewOrder", true);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                }
                            }
                        });
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    // Makes the range linkStart..linkEnd a link to the Payback terms of use; boldStart..boldEnd is set bold if both are >= 0
    private void addPaybackTermsOfUseLink(TextView textView, String termsLinkText, int linkStart, int linkEnd, int boldStart, int boldEnd) {
        // Captured so the click handler can start the Payback terms screen, using the same
        // transition as the other screens.
        final Activity activity = this;
        SpannableString ss = new SpannableString(termsLinkText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(activity, PaybackTermsOfUseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is set explicitly after super applies the default link styling
                // from the paint.
                ds.setUnderlineText(true);
            }
        };

        // Both bold bounds must be 0 or more; the call in onCreate passes -1 and -1, so no bold
        // span is added.
        if (boldStart > -1 && boldEnd > -1) {
            StyleSpan bs = new StyleSpan(android.graphics.Typeface.BOLD);
            ss.setSpan(bs, boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Span bounds include the start and exclude the end, and they must lie within the string,
        // or setSpan throws.
        ss.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the coloured background the TextView would otherwise draw
        // behind the link while it is pressed.
        textView.setHighlightColor(Color.TRANSPARENT);
    }
}

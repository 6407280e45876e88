/*
 * Shows the last step of a new order, where the user confirms the order and sends it. It lists the
 * order items and the pharmacy, and shows either a consent prompt or the continue button. It also
 * shows a payback card section and the delivery-service choice. onCreate binds the views, fetching
 * the optional ones by resource name. onResume loads the pharmacy's branches (except for ADG), may
 * send the user on to branch selection or warn about opening hours, and then rebuilds the screen
 * with setScrollView. continueButtonClicked hides the controls and hands the order to
 * Static.orderController; a failure brings the controls back with an error hint, while orderSent
 * finishes the flow only for the OrderData this screen created. All order, pharmacy and profile
 * state is read from and written to the shared Static controllers, so other screens see the same
 * values.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Order.OrderControllerOrderSentCallback;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyBranchesCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OrderItemViewDelegate;
import com.rentetor.apozept.Views.PharmacyInfoView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Passed as the OrderItemViewDelegate to DesignController.addOrderItemsToScrollView, so taps on
 * the listed items come back to imageClicked, textClicked, ePrescriptionClicked and closeClicked.
 */
public class NewOrderConfirmActivity extends BaseActivity implements OrderItemViewDelegate {

    /**
     * setScrollView empties and refills this container on every call, adding the items followed by
     * controlsLayout and paybackLayout, or by sendingInfosLayout while an order is being sent.
     */
    LinearLayout scrollViewLayout;
    PharmacyInfoView pharmacyInfoView;
    LinearLayout controlsLayout;
    LinearLayout sendingInfosLayout;
    TextView errorHintTextView;
    Button continueButton;
    LinearLayout continueLayout;
    LinearLayout consentLayout;

    /**
     * The payback views are optional: each stays null when the inflated layout has no view id of
     * that name.
     */
    LinearLayout paybackLayoutWithoutNumber;
    LinearLayout paybackLayoutWithNumber;
    LinearLayout paybackLayout;
    LinearLayout paybackLayoutCardUsed;
    TextView paybackNumberTextAndInfoView;
    TextView paybackNumberTextView;
    TextView paybackCardUsedTextView;
    TextView paybackNoNumberInfoTextView;
    TextView paybackGeneralInfoText;

    /**
     * Optional delivery-service views; onResume only tests deliveryServiceLinearLayout for null
     * before using all three.
     */
    LinearLayout deliveryServiceLinearLayout;
    TextView deliveryTextView;
    ImageView deliveryImageView;

    /**
     * Alternative continue control; every place that enables or disables continueButton also
     * recolours these two views when continueButtonAdg is present.
     */
    public ImageView continueButtonAdg;
    public TextView continueTextViewAdg;

    /**
     * While true, setScrollView shows the pharmacy, the controls and the payback section; while
     * false, it shows sendingInfosLayout and disables continue.
     */
    private boolean showControls = true;
    /**
     * True from the tap on continue until the send fails or orderSent runs; while set, the back
     * key is ignored.
     */
    private boolean sendingOrder = false;
    private boolean showErrorHint = false;
    /**
     * Holds the object returned by createAndSendOrder; orderSent compares against it by reference
     * to ignore results for other orders.
     */
    private OrderData orderData;
    /**
     * Stays null until a branch load succeeds, and stays null for ADG, where no load runs; it is
     * passed to pharmacyInfoView and handed to SelectBranchActivity through
     * orderController.pharmacyBranches.
     */
    private PharmacyInfo[] branches = null;
    /**
     * Limits the automatic branch redirect or opening-hours alert to once per activity instance,
     * although onResume reloads the branches on every resume.
     */
    private boolean shownBranches = false;
    /**
     * Set in onPause and cleared in onResume, so a branch load that finishes after the user left
     * opens no screen or dialog.
     */
    private boolean leftScreen = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_confirm);

        scrollViewLayout = (LinearLayout) findViewById(R.id.scrollViewLayout);
        pharmacyInfoView = (PharmacyInfoView) findViewById(R.id.pharmacyInfoView);
        controlsLayout = (LinearLayout) findViewById(R.id.controlsLayout);
        sendingInfosLayout = (LinearLayout) findViewById(R.id.sendingInfosLayout);
        errorHintTextView = (TextView) findViewById(R.id.errorHintTextView);
        continueButton = (Button) findViewById(R.id.continueButton);
        continueLayout = (LinearLayout) findViewById(R.id.continueLayout);
        consentLayout = (LinearLayout) findViewById(R.id.consentLayout);

        // getIdentifier returns 0 when the package has no id of that name; skipping findViewById
        // then leaves the field null, so the same activity works with layouts that lack a payback
        // section.
        int id = getResources().getIdentifier("paybackLayout","id",this.getPackageName());
        if (id != 0) {
            paybackLayout = (LinearLayout) findViewById(id);
        }

        id = getResources().getIdentifier("paybackLayoutWithoutNumber","id",this.getPackageName());
        if (id != 0) {
            paybackLayoutWithoutNumber = (LinearLayout) findViewById(id);
        }

        id = getResources().getIdentifier("paybackLayoutWithNumber","id",this.getPackageName());
        if (id != 0) {
            paybackLayoutWithNumber = (LinearLayout) findViewById(id);
        }

        id = getResources().getIdentifier("paybackLayoutCardUsed","id",this.getPackageName());
        if (id != 0) {
            paybackLayoutCardUsed = (LinearLayout) findViewById(id);
        }

        id = getResources().getIdentifier("paybackNumberTextView","id",this.getPackageName());
        if (id != 0) {
            paybackNumberTextView = (TextView) findViewById(id);
        }

        id = getResources().getIdentifier("paybackNumberTextAndInfoView","id",this.getPackageName());
        if (id != 0) {
            paybackNumberTextAndInfoView = (TextView) findViewById(id);
        }

        id = getResources().getIdentifier("paybackCardUsedTextView","id",this.getPackageName());
        if (id != 0) {
            paybackCardUsedTextView = (TextView) findViewById(id);
        }

        id = getResources().getIdentifier("paybackNoNumberInfoTextView","id",this.getPackageName());
        if (id != 0) {
            paybackNoNumberInfoTextView = (TextView) findViewById(id);
        }

        id = getResources().getIdentifier("paybackGeneralInfoText","id",this.getPackageName());
        if (id != 0) {
            paybackGeneralInfoText = (TextView) findViewById(id);
        }

        // These lookups go through Helpers.getOptionalComponent by name instead of getIdentifier.
        deliveryServiceLinearLayout = (LinearLayout) Helpers.getOptionalComponent("deliveryServiceLinearLayout", this);
        deliveryTextView = (TextView) Helpers.getOptionalComponent("deliveryTextView", this);
        deliveryImageView = (ImageView) Helpers.getOptionalComponent("deliveryImageView", this);

        continueButtonAdg = (ImageView) Helpers.getOptionalComponent("continueButtonAdg", this);
        continueTextViewAdg = (TextView) Helpers.getOptionalComponent("continueTextViewAdg", this);

        // changeButton may be absent from pharmacyInfoView; when it exists, it opens pharmacy
        // selection and marks the launch with the fromOrderProcess extra.
        if (pharmacyInfoView.changeButton != null) {
            final NewOrderConfirmActivity activity = this;
            pharmacyInfoView.changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, SelectPharmacyActivity.class);
                    intent.putExtra("fromOrderProcess", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            });
        }

        // The first build happens here; onResume then calls setScrollView again, so on first
        // display the content is built twice.
        setScrollView();
    }

    @Override
    public void onBackPressed() {
        // The order is in flight, so the user cannot leave until the callback or orderSent clears
        // sendingOrder.
        if (sendingOrder) {
            return;
        }
        Intent intent = new Intent(this, NewOrderOverviewActivity.class);
        // With CLEAR_TOP, if the overview activity is already in the back stack, the activities
        // above it, including this one, are finished rather than a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        leftScreen = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        leftScreen = false;

        // Branches are loaded only for pharmacy types other than ADG, so for ADG the branches
        // field stays null and no redirect or alert happens.
        if (Static.customizeController.pharmacyType != PharmacyType.ADG) {
            final NewOrderConfirmActivity thisActivity = this;
            Static.pharmacyController.loadPharmacyBranches(Static.orderController.actualPharmacyInfo.pharmacyId, null, null, new PharmacyControllerLoadedPharmacyBranchesCallback() {
                @Override
                public void onCallback(final PharmacyInfo[] pharmacyInfos) {

                    NewOrderConfirmActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the UI thread, so reading and writing branches,
                            // shownBranches and leftScreen is not racing the activity's own
                            // handlers. A failed load (null) keeps the branches held so far.
                            if (pharmacyInfos == null) {
                                return;
                            }
                            // The pharmacy's own entry is looked up to copy its opening times onto
                            // actualPharmacyInfo, so that isOpen() below is computed from freshly
                            // loaded times.
                            NewOrderConfirmActivity.this.branches = pharmacyInfos;
                            for (int i=0; i<NewOrderConfirmActivity.this.branches.length; i++) {
                                if (NewOrderConfirmActivity.this.branches[i].pharmacyId.equals(Static.orderController.actualPharmacyInfo.pharmacyId)) {
                                    Static.orderController.actualPharmacyInfo.openingTimes = NewOrderConfirmActivity.this.branches[i].openingTimes;
                                    if (!NewOrderConfirmActivity.this.shownBranches && !NewOrderConfirmActivity.this.leftScreen) {
                                        NewOrderConfirmActivity.this.shownBranches = true;
                                        // Automatic redirect needs all three: alwaysBranches set,
                                        // more than one branch (for example 3), and no
                                        // noAutomaticBranchesSelect extra set to true. With
                                        // alwaysBranches set but only 1 branch, control falls
                                        // through to the opening-hours check instead.
                                        if (Static.profileController.alwaysBranches && NewOrderConfirmActivity.this.branches.length > 1 && !NewOrderConfirmActivity.this.getIntent().getBooleanExtra("noAutomaticBranchesSelect", false)) {
                                            Static.orderController.pharmacyBranches = NewOrderConfirmActivity.this.branches;
                                            Intent intent = new Intent(thisActivity, SelectBranchActivity.class);
                                            NewOrderConfirmActivity.this.startActivity(intent);
                                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                        } else if (Static.orderController.actualPharmacyInfo.isOpen() == 0) {
                                            for (int j = 0; j < NewOrderConfirmActivity.this.branches.length; j++) {
                                                if (NewOrderConfirmActivity.this.branches[j].isOpen() == 1) {
                                                    MainController.getAlertDialogBuilder(thisActivity)
                                                            .setTitle("Öffnungszeiten")
                                                            .setMessage("Diese Filiale hat geschlossen, aber eine andere Filiale hat geöffnet.")
                                                            .setPositiveButton("Filialen anzeigen", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    // The click is routed through
                                                                    // Static.actualActivity.runOnUiThread before the
                                                                    // current branches are handed over and the branch
                                                                    // list is opened.
                                                                    Static.actualActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Static.orderController.pharmacyBranches = NewOrderConfirmActivity.this.branches;
                                                                            Intent intent = new Intent(thisActivity, SelectBranchActivity.class);
                                                                            NewOrderConfirmActivity.this.startActivity(intent);
                                                                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                                                        }
                                                                    });
                                                                }
                                                            })
                                                            .setNegativeButton("Ignorieren", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Only the first entry with a matching pharmacyId is
                                    // considered; later entries are skipped.
                                    break;
                                }
                            }
                            // Rebuilds so pharmacyInfoView receives the new branches array; this
                            // also happens when no entry matched the current pharmacy.
                            NewOrderConfirmActivity.this.setScrollView();
                        }
                    });
                }
            });
        }

        // Opens the delivery-service screen once per order: the shared flag is set before
        // launching, so returning here does not reopen it, and orderSent resets it for the next
        // order.
        if (!Static.orderController.shownOrderDeliveryService && Static.orderController.actualPharmacyInfo.deliveryService) {
            Static.orderController.shownOrderDeliveryService = true;
            selectDeliveryService(null);
        }

        if (deliveryServiceLinearLayout != null) {
            // Text and icon reflect actualOrderDeliveryService; for a pharmacy without delivery
            // service, the whole row is hidden.
            if (Static.orderController.actualPharmacyInfo.deliveryService) {
                deliveryServiceLinearLayout.setVisibility(View.VISIBLE);
                if (Static.orderController.actualOrderDeliveryService) {
                    deliveryTextView.setText("Botendienst angefragt");
                    deliveryImageView.setVisibility(View.VISIBLE);
                }
                else {
                    deliveryTextView.setText("Abholung in Apotheke gewählt");
                    deliveryImageView.setVisibility(View.GONE);
                }
            } else {
                deliveryServiceLinearLayout.setVisibility(View.GONE);
            }
        }

        setScrollView();
    }

    /**
     * Wraps text in a SpannableString: [spanStart, spanEnd) becomes an underlined link to
     * PaybackTermsOfUseActivity, and [boldSpanStart, boldSpanEnd) is made bold only when both are
     * above -1. For example, 103, 114, 13, 38 links the 11 characters at indexes 103 to 113 and
     * bolds the 25 characters at 13 to 37. All offsets must lie within the text, or setSpan throws
     * IndexOutOfBoundsException.
     */
    private void addPaybackTermsOfUseLink(TextView textView, String text, int spanStart, int spanEnd, int boldSpanStart, int boldSpanEnd) {

        SpannableString ss = new SpannableString(text);
        final Activity activity = this;
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PaybackTermsOfUseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        if (boldSpanStart > -1 && boldSpanEnd > -1) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), boldSpanStart, boldSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ss.setSpan(clickableSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
        // transparent highlight hides the tap colour on the link.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Used when the card check passes, whether the answer comes from the server or from the stored
     * checkAllowed; for LINDA it also shows the whole payback section with the general text.
     */
    private void showAllowed() {
        paybackLayoutWithNumber.setVisibility(View.VISIBLE);
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            paybackLayout.setVisibility(View.VISIBLE);
            addPaybackTermsOfUseLink(paybackGeneralInfoText, getResources().getText(R.string.paybackOrderConfirmText).toString(), 103, 114, 13, 38);
        }
    }

    /**
     * The counterpart of showAllowed for a card the check rejected: it shows the card-used layout
     * instead.
     */
    private void showDenied() {
        paybackLayoutCardUsed.setVisibility(View.VISIBLE);
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            paybackLayout.setVisibility(View.VISIBLE);
            addPaybackTermsOfUseLink(paybackGeneralInfoText, getResources().getText(R.string.paybackAlreadyUsed).toString(), 283, 294, 9, 31);
        }
    }

    /**
     * True while a checkPaybackCardUsable request is outstanding; this stops a second request when
     * setScrollView runs again and keeps continue disabled meanwhile.
     */
    public boolean paybackCheckRunning = false;
    /**
     * Set to false once sending starts; the check callback re-enables the button only while this
     * is still true, so a check finishing during a send does not re-enable continue.
     */
    boolean continueEnabled = true;

    private void setScrollView() {

        // Without stored consents for this pharmacy and its branches, the consent row replaces
        // continue; tapping it runs consentLayoutClicked, and returning triggers onResume, which
        // rebuilds and checks again.
        if ((continueLayout != null) && (consentLayout != null)) {
            if (Static.profileController.hasPharmacyConsents(Static.orderController.actualPharmacyInfo.pharmacyId, Static.orderController.actualPharmacyInfo.branches)) {
                continueLayout.setVisibility(View.VISIBLE);
                consentLayout.setVisibility(View.GONE);
            }
            else {
                continueLayout.setVisibility(View.GONE);
                consentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Clearing first lets every call re-add the items and sections without duplicates.
        scrollViewLayout.removeAllViews();

        DesignController.addOrderItemsToScrollView(NewOrderConfirmActivity.this, Static.orderController.actualOrderItems, scrollViewLayout, false, true, this);

        if (showControls) {
            // branches may still be null here, before the load finishes or for ADG.
            pharmacyInfoView.setPharmacyInfo(Static.orderController.actualPharmacyInfo, branches, true, false, true);
            // Both branch controls do the same thing: they hand over the branches held at tap time
            // and open SelectBranchActivity; the listeners are set again on every rebuild.
            if (pharmacyInfoView.changeBranchTextView != null) {
                final Activity activity = NewOrderConfirmActivity.this;
                pharmacyInfoView.changeBranchTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Static.orderController.pharmacyBranches = NewOrderConfirmActivity.this.branches;
                        Intent intent = new Intent(activity, SelectBranchActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });
            }
            if (pharmacyInfoView.branchButton != null) {
                final Activity activity = NewOrderConfirmActivity.this;
                pharmacyInfoView.branchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Static.orderController.pharmacyBranches = NewOrderConfirmActivity.this.branches;
                        Intent intent = new Intent(activity, SelectBranchActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });
            }
            if (showErrorHint) {
                errorHintTextView.setVisibility(View.VISIBLE);
            }
            else {
                errorHintTextView.setVisibility(View.GONE);
            }
            scrollViewLayout.addView(controlsLayout);

            // Runs before the checkAllowed test further down, with the same card number and
            // pharmacy id under which setCheckPaybackData later stores a result.
            Static.profileController.checkCheckPaybackData(Static.profileController.eanPaybackNumber, Static.orderController.actualPharmacyInfo.pharmacyId);

            // Re-enables continue whenever no check is outstanding; a check started later in this
            // same call disables it again.
            if (!paybackCheckRunning) {
                continueEnabled = true;
                if (continueButton != null) {
                    continueButton.setEnabled(continueEnabled);
                    continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button));
                }
                if (continueButtonAdg != null) {
                    continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_send));
                    continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }

            // LINDA shows its own hint only without a number; with one, the card check below runs.
            if (Static.customizeController.pharmacyType == PharmacyType.LINDA && Static.profileController.paybackNumber == null) {
                // The hint is shown only when the user hasn't hidden it and the pharmacy's payback
                // value is 1.
                if (!Static.profileController.hidePaybackHint && (Static.orderController.actualPharmacyInfo.payback == 1)) {
                    if (paybackLayout != null) {
                        paybackLayout.setVisibility(View.VISIBLE);
                        scrollViewLayout.addView(paybackLayout);
                    }
                }
                else {
                    if (paybackLayout != null) {
                        paybackLayout.setVisibility(View.GONE);
                    }
                }
            }
            else if ((Static.orderController.actualPharmacyInfo.paybackEnabled == 1) && (paybackLayout != null) && !Static.profileController.hidePaybackHint) {
                // Without a card number, only the without-number layout is visible, with its link
                // texts prepared.
                if (Static.profileController.paybackNumber == null) {
                    if (paybackNoNumberInfoTextView != null) {
                        addPaybackTermsOfUseLink(paybackNoNumberInfoTextView, getResources().getText(R.string.paybackNoNumberInfo).toString(), 90, 101, -1, -1);
                    }
                    if (paybackGeneralInfoText != null) {
                        addPaybackTermsOfUseLink(paybackGeneralInfoText, getResources().getText(R.string.paybackOrderConfirmText).toString(), 103, 114, 13, 38);
                    }
                    paybackLayoutWithNumber.setVisibility(View.GONE);
                    paybackLayoutCardUsed.setVisibility(View.GONE);
                    paybackLayoutWithoutNumber.setVisibility(View.VISIBLE);

                } else {
                    // With a number, the masked number is shown and all three sub-layouts are
                    // hidden until the check result picks with-number (allowed) or card-used
                    // (denied).
                    if (paybackNumberTextView != null) {
                        paybackNumberTextView.setText(Static.profileController.maskedPaybackNumber());
                    }
                    if (paybackNumberTextAndInfoView != null) {
                        addPaybackTermsOfUseLink(paybackNumberTextAndInfoView, getResources().getText(R.string.paybackNumberTextAndInfo).toString(), 98, 109, -1, -1);
                    }
                    if (paybackCardUsedTextView != null) {
                        addPaybackTermsOfUseLink(paybackCardUsedTextView, getResources().getText(R.string.paybackAlreadyUsed).toString(), 214, 225, -1, -1);
                    }

                    paybackLayoutWithNumber.setVisibility(View.GONE);
                    paybackLayoutCardUsed.setVisibility(View.GONE);
                    paybackLayoutWithoutNumber.setVisibility(View.GONE);
                    if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                        paybackLayout.setVisibility(View.GONE);
                    }
                    if (paybackGeneralInfoText != null) {
                        addPaybackTermsOfUseLink(paybackGeneralInfoText, getResources().getText(R.string.paybackOrderConfirmText).toString(), 103, 114, 13, 38);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("paybackCustomerCardId", Static.profileController.luhnPaybackNumber);
                        json.put("pharmacyId", Static.orderController.actualPharmacyInfo.pharmacyId);
                        // A null checkAllowed means no stored result, so the server is asked;
                        // otherwise the stored answer is shown without a request.
                        if (Static.profileController.checkAllowed == null) {
                            if (!paybackCheckRunning) {
                                paybackCheckRunning = true;

                                if (continueButton != null) {
                                    continueButton.setEnabled(false);
                                    continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button_deactivated));
                                }
                                if (continueButtonAdg != null) {
                                    continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_send_deactivated));
                                    continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorTextDeactivated));
                                }
                                final NewOrderConfirmActivity activity = this;
                                // Continue was disabled just above; the callback re-enables it, so
                                // the user cannot send before the card answer arrives.
                                Static.connectionController.sendJson("checkPaybackCardUsable", json, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                                    @Override
                                    public void onCallback(final Integer errorCode, final JSONObject json) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The callback runs on the UI thread, so clearing
                                                // the flag and touching views does not race
                                                // setScrollView.
                                                activity.paybackCheckRunning = false;
                                                if (continueEnabled) {
                                                    if (continueButton != null) {
                                                        continueButton.setEnabled(continueEnabled);
                                                        continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button));
                                                    }
                                                    if (continueButtonAdg != null) {
                                                        continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_send));
                                                        continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorWhite));
                                                    }
                                                }
                                                // Only errorCode 0 is evaluated; for any other code
                                                // the three sub-layouts stay hidden and nothing is
                                                // stored.
                                                if (errorCode == 0) {
                                                    // A missing "allowed" key counts as false and leads
                                                    // to the denied branch.
                                                    if (json.optBoolean("allowed", false)) {
                                                        NewOrderConfirmActivity.this.showAllowed();
                                                        // The request id is stored only when the response
                                                        // has one; an allowed answer without
                                                        // ascPaybackRequestId shows the allowed layout but
                                                        // stores nothing.
                                                        Integer ascPaybackRequestId = json.has("ascPaybackRequestId") ? json.optInt("ascPaybackRequestId") : null;
                                                        if (ascPaybackRequestId != null) {
                                                            Static.profileController.setCheckPaybackData(Static.profileController.eanPaybackNumber, Static.orderController.actualPharmacyInfo.pharmacyId, ascPaybackRequestId, true);
                                                        }
                                                    } else {
                                                        NewOrderConfirmActivity.this.showDenied();
                                                        // A denial is stored with a null request id and
                                                        // false.
                                                        Static.profileController.setCheckPaybackData(Static.profileController.eanPaybackNumber, Static.orderController.actualPharmacyInfo.pharmacyId, null, false);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            if (Static.profileController.checkAllowed) {
                                NewOrderConfirmActivity.this.showAllowed();
                            } else {
                                NewOrderConfirmActivity.this.showDenied();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Added for both the with-number and without-number cases, after its sub-layouts
                // have been set.
                scrollViewLayout.addView(paybackLayout);
            }
        }
        else {
            // The sending state shows only the items and sendingInfosLayout, with both continue
            // controls greyed out.
            scrollViewLayout.addView(sendingInfosLayout);
            continueEnabled = false;
            if (continueButton != null) {
                continueButton.setEnabled(continueEnabled);
                continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button_deactivated));
            }
            if (continueButtonAdg != null) {
                continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_send_deactivated));
                continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorTextDeactivated));
            }
        }
    }


    /**
     * Handler for the continue control. The flags are set before the rebuild so the screen
     * switches to the sending view at once. The returned OrderData is kept for orderSent to match
     * against.
     */
    public void continueButtonClicked(View view) {

        showControls = false;
        showErrorHint = false;
        sendingOrder = true;
        setScrollView();

        final NewOrderConfirmActivity activity = this;
        orderData = Static.orderController.createAndSendOrder(Static.orderController.actualPharmacyInfo, Static.orderController.actualOrderItems, new OrderControllerOrderSentCallback() {
            @Override
            public void onCallback(Integer errorCode) {
                // The success path is not handled in this callback; the screen moves on only in
                // orderSent.
                if (errorCode != 0) {
                   activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           NewOrderConfirmActivity.this.showControls = true;
                           NewOrderConfirmActivity.this.showErrorHint = true;
                           // Restores the controls with the error hint visible; setScrollView also
                           // re-enables continue when no payback check is running, and
                           // sendingOrder is cleared so back works again.
                           NewOrderConfirmActivity.this.setScrollView();
                           sendingOrder = false;
                       }
                   });
                }
            }
        });
    }


    @Override
    public void imageClicked(OrderItem item) {
        // Only items of type "jpg" open the large view; the key and IV are passed base64-encoded,
        // or as null via base64EncodeOrNull.
        if (item.type.equals("jpg")) {
            Intent intent = new Intent(this, ShowLargeImageActivity.class);
            intent.putExtra("fileName", item.fileName);
            intent.putExtra("aesKey", MainController.base64EncodeOrNull(item.aesKey));
            intent.putExtra("iv", MainController.base64EncodeOrNull(item.iv));
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }


    @Override
    public void textClicked(OrderItem item) {
        // A scanned product takes precedence when both flags are set; items with neither flag do
        // nothing.
        if (item.isScannedProduct) {
            Static.mainController.showScannedProduct(this, item);
        }
        else if (item.isSearchedProduct) {
            Static.mainController.showProductDetail(this, item);
        }
    }


    @Override
    public void ePrescriptionClicked(OrderItem item) {
        // The "from" extra tells ShowEPrescriptionActivity that it was opened from this confirm
        // screen.
        Intent intent = new Intent(this, ShowEPrescriptionActivity.class);
        intent.putExtra("ePrescriptionId", item.ePrescriptionId);
        intent.putExtra("from", "NewOrderConfirm");
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }


    @Override
    public void closeClicked(OrderItem item) {
        return;
    }


    public void orderSent(OrderData orderData) {

        // A result for any other OrderData instance is ignored by reference comparison, so only
        // the order sent from this screen clears the cart.
        if (this.orderData != orderData) {
            return;
        }
        // A fresh list replaces the items, leaving earlier references to the old list untouched.
        Static.orderController.actualOrderItems = new ArrayList<>();

        // A requested delivery service is sent as a chat message on the new order, and both
        // delivery flags are reset for the next order.
        if (Static.orderController.actualOrderDeliveryService) {
            Static.orderController.sendChatMessage(orderData, "Ich würde gerne Ihren Botendienst in Anspruch nehmen. Bitte nehmen Sie mit mir Kontakt auf.");
            Static.orderController.actualOrderDeliveryService = false;
            Static.orderController.shownOrderDeliveryService = false;
        }

        final Activity activity = this;
        // Navigation is posted to the UI thread, which allows this method to be called from a
        // background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, OpenOrdersActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                NewOrderConfirmActivity.this.sendingOrder = false;
            }
        });
    }


    /**
     * scannedPharmacyInfo is set before the terms screen starts, because that screen is launched
     * with goBack and returns here, where onResume rechecks the consents.
     */
    public void consentLayoutClicked(View view) {
        Intent intent = new Intent(this, PharmacyTermsActivity.class);
        Static.pharmacyController.scannedPharmacyInfo = Static.orderController.actualPharmacyInfo;
        intent.putExtra("goBack", true);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }


    public void paybackEnterOrScanClicked(View view) {
        Intent intent = new Intent(this, PaybackEnterOrScanActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);

    }


    public void newPayback(View view) {
        // Opens the link from the paybackLink string resource with ACTION_VIEW, which the system
        // hands to a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.paybackLink).toString()));
        startActivity(browserIntent);
    }


    /**
     * Launches from Static.actualActivity rather than this activity, and onResume calls it with a
     * null view; the pharmacy's deliveryZipCodes go along as the zipCodes extra.
     */
    public void selectDeliveryService(View view) {
        Intent intent = new Intent(Static.actualActivity, DeliveryServiceOrderActivity.class);
        intent.putExtra("zipCodes", Static.orderController.actualPharmacyInfo.deliveryZipCodes);
        Static.actualActivity.startActivity(intent);
        Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

/*
 * Tells the user whether payback became active or inactive after a pharmacy change, based on the
 * hasPayback intent extra. Each view is looked up by name through Helpers.getOptionalComponent and
 * null-checked, so a layout may leave any of them out. For the ADG pharmacy type, the activation
 * text carries a tappable, underlined span that runs back handling and opens
 * PaybackSettingsActivity. continueClicked runs back handling and, only for LINDA with payback
 * active, goes on to PaybackOverviewLindaActivity.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class PharmacyPaybackChangedActivity extends BaseActivity {

    TextView paybackTextView;
    ImageView paybackImageView;
    LinearLayout paybackEnabledLinearLayout;
    LinearLayout paybackDisabledLinearLayout;
    ImageView paybackLogoImageViewLinda;
    /**
     * Kept as a field so continueClicked can reuse the value read in onCreate.
     */
    boolean hasPayback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_payback_changed);
        paybackTextView= (TextView)Helpers.getOptionalComponent("paybackTextView", this);
        paybackImageView= (ImageView)Helpers.getOptionalComponent("paybackImageView", this);
        paybackEnabledLinearLayout= (LinearLayout)Helpers.getOptionalComponent("paybackEnabledLinearLayout", this);
        paybackDisabledLinearLayout= (LinearLayout)Helpers.getOptionalComponent("paybackDisabledLinearLayout", this);
        paybackLogoImageViewLinda= (ImageView)Helpers.getOptionalComponent("paybackLogoImageViewLinda", this);

        Intent intent = getIntent();
        // A missing extra defaults to false, which shows the deactivated state.
        hasPayback = intent.getBooleanExtra("hasPayback", false);

        if (hasPayback) {
            if (paybackTextView != null) {
                if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                    // The span set below covers the fixed indices 167 to 178, so the
                    // paybackChangedActivated text must be at least 178 characters long with the
                    // link words at that spot. SpannableString.setSpan throws
                    // IndexOutOfBoundsException if the range falls outside the text.
                    SpannableString ss = new SpannableString(getResources().getText(R.string.paybackChangedActivated));
                    // Held in a final local so the anonymous ClickableSpan can call back into this
                    // activity.
                    final Activity activity = this;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            // Back handling runs on this screen first, and the settings screen is
                            // started after it.
                            activity.onBackPressed();
                            Intent intent = new Intent(activity, PaybackSettingsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Forces an underline so the link text is marked as tappable.
                            ds.setUnderlineText(true);
                        }
                    };
                    // Fixed character range of the link text inside the activation message
                    ss.setSpan(clickableSpan, 167, 178, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paybackTextView.setText(ss);
                    // ClickableSpan only gets taps when LinkMovementMethod is set, and the
                    // transparent highlight hides the default colour flash on tap.
                    paybackTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    paybackTextView.setHighlightColor(Color.TRANSPARENT);
                }
                else {
                    // Pharmacy types other than ADG get the same message with no link.
                    paybackTextView.setText(getResources().getText(R.string.paybackChangedActivated));
                }
            }
            // The happy image and the enabled layout are paired, and the disabled layout is
            // hidden. INVISIBLE keeps the LINDA logo's space in the layout, while GONE removes it.
            if (paybackImageView != null)
                paybackImageView.setImageResource(R.drawable.payback_happy);
            if (paybackEnabledLinearLayout != null)
                paybackEnabledLinearLayout.setVisibility(View.VISIBLE);
            if (paybackDisabledLinearLayout != null)
                paybackDisabledLinearLayout.setVisibility(View.GONE);
            if (paybackLogoImageViewLinda != null)
                paybackLogoImageViewLinda.setVisibility(View.INVISIBLE);
        }
        else {
            // This branch mirrors the activated case: sad image, disabled layout shown and LINDA
            // logo visible.
            if (paybackTextView != null)
                paybackTextView.setText(getResources().getText(R.string.paybackChangedDeactivated));
            if (paybackImageView != null)
                paybackImageView.setImageResource(R.drawable.payback_sad);
            if (paybackEnabledLinearLayout != null)
                paybackEnabledLinearLayout.setVisibility(View.GONE);
            if (paybackDisabledLinearLayout != null)
                paybackDisabledLinearLayout.setVisibility(View.VISIBLE);
            if (paybackLogoImageViewLinda != null)
                paybackLogoImageViewLinda.setVisibility(View.VISIBLE);

        }
    }

    public void continueClicked(View v)
    {
        // Back handling runs before any follow-up screen is started.
        super.onBackPressed();
        // Only a LINDA pharmacy with payback active continues to the overview. Every other case
        // just leaves this screen.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA && hasPayback) {
            Intent intent = new Intent(PharmacyPaybackChangedActivity.this, PaybackOverviewLindaActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

}

/*
 * Lets the user type a pharmacy code instead of scanning it. Pressing Done trims the text and
 * looks up the pharmacy. An active result is stored in pharmacyController and
 * PharmacyTermsActivity is opened, carrying this screen's extras. An inactive or unknown pharmacy
 * shows an error message, which any later edit hides again.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ManuelCodeEntryActivity extends BaseActivity {
    EditText editText;
    TextView errorMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manuel_code_entry);

        editText = (EditText) findViewById(R.id.editText);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        // Captured so the nested callbacks can reach this activity for runOnUiThread and as the
        // intent context.
        final ManuelCodeEntryActivity activity = this;

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a lookup; every other editor action falls through to
                // return false.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // The wait view belongs to whichever activity Static.actualActivity currently
                    // points to, which may be null; closing it is guarded the same way.
                    if (Static.actualActivity != null) {
                        Static.actualActivity.showWaitView();
                    }
                    // Surrounding spaces are removed, so " 1234 " is sent as "1234".
                    Static.connectionController.getPharmacyInfo(editText.getText().toString().trim(), new CCPharmacyInfoCallback() {
                        @Override
                        public void onCallback(Integer statusCode, PharmacyInfo scannedPharmacyInfo) {
                            if (Static.actualActivity != null) {
                                Static.actualActivity.closeWaitView();
                            }

                            // Status 0 means the pharmacy was found; any other status shows "not
                            // found".
                            if (statusCode == 0) {
                                // active is an Integer, so it is checked for null first. Only an
                                // explicit 0 counts as inactive; null or any other value continues
                                // to the terms screen.
                                if (scannedPharmacyInfo.active != null && scannedPharmacyInfo.active == 0) {
                                    // Error text is posted to the UI thread so the view is changed
                                    // there, whatever thread delivers the callback.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            errorMessageTextView.setText("Die Apotheke ist noch nicht vollständig aktiviert. In Kürze wird diese verfügbar sein.");
                                            errorMessageTextView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                else {
                                    // The result is stored in the pharmacy controller for the
                                    // terms screen. This screen's extras, such as fromMyPharmacy,
                                    // are passed along.
                                    Static.pharmacyController.scannedPharmacyInfo = scannedPharmacyInfo;

                                    Intent intent = new Intent(activity, PharmacyTermsActivity.class);
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                }
                            }
                            else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        errorMessageTextView.setText("Apotheke nicht gefunden");
                                        errorMessageTextView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    });
                }
                // Returning false leaves the action unconsumed, so the default Done handling, such
                // as closing the keyboard, still runs.
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the previous error, so the message never stays beside a code it
                // no longer describes.
                errorMessageTextView.setVisibility(View.GONE);
            }
        });
    }
}

/*
 * Asks the user for their own name and, once a non-empty name is submitted, hands it to the
 * profile controller and closes the screen. The back button is ignored, so submitting through
 * loginClicked is the only way out here. The keyboard's Done key only drops focus and hides the
 * keyboard. For the LINDA pharmacy type, focus changes also hide or show an optional text block.
 */
package com.rentetor.apozept.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class SetProfileActivity extends BaseActivity {

    // outlets

    EditText userNameEditText;
    LinearLayout textLayout;



    // ************************************************** Basics ****************************************************



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_set_profile);

        // outlets

        this.userNameEditText = (EditText) findViewById(R.id.userNameEditText);

        // resource dependent outlets

        int id = this.getResources().getIdentifier("textLayout", "id", this.getPackageName());
        // The layout is looked up by name at runtime. getIdentifier returns 0 when no such id
        // exists, which leaves textLayout null; both focus branches below check for that, so a
        // layout without it still works.
        if (id != 0) this.textLayout = (LinearLayout)this.findViewById(id);

        // actions

        this.userNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. Returning false for any other action lets the
                // framework apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SetProfileActivity.this.userNameEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) SetProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(SetProfileActivity.this.userNameEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Only for LINDA is the text block hidden while the name field has focus. It is shown
        // again when focus is lost, for example after Done clears the focus above.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            this.userNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (SetProfileActivity.this.textLayout != null) SetProfileActivity.this.textLayout.setVisibility(View.GONE);
                    }
                    else {
                        if (SetProfileActivity.this.textLayout != null) SetProfileActivity.this.textLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }



    // +++++++++++++++++++++++++++++++++++++++++++++++ Interface ++++++++++++++++++++++++++++++++++++++++++++++++++



    public void loginClicked(View sender) {
        String text = this.userNameEditText.getText().toString();
        // An empty field does nothing, so no blank name is stored or sent.
        if (text == null || text.isEmpty()) return;
        Static.profileController.setAndSendOwnName(text);
        if (Static.customizeController.useAdjust) Adjust.trackEvent(new AdjustEvent("td6om1"));
        // The superclass version is called directly because this class overrides onBackPressed
        // with an empty body. This is what closes the screen after the name has been handed off.
        super.onBackPressed();
    }

    /**
     * Left empty so the back button cannot leave this screen before a name has been set.
     */
    @Override
    public void onBackPressed() {

    }


}

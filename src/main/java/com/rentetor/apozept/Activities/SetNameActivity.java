/*
 * Lets the user edit their own display name. The field is prefilled from the shared profile
 * controller, and saving a non-empty text passes it to setAndSendOwnName and closes the screen. An
 * empty text is ignored, so the screen stays open. The clear button only empties the field.
 */
package com.rentetor.apozept.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class SetNameActivity extends BaseActivity {


    EditText userNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name);

        userNameEditText = (EditText)findViewById(R.id.userNameEditText);

        userNameEditText.setText(Static.profileController.ownName);
    }

    public void saveClicked(View view) {
        String newUserName = userNameEditText.getText().toString();

        if (newUserName!=null && !newUserName.isEmpty()) {
            Static.profileController.setAndSendOwnName(newUserName);

            super.onBackPressed();
        }
    }

    public void clearClicked(View view) {
        userNameEditText.setText("");
    }
}

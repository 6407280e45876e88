/*
 * Lets the user register a customer card number, either by typing it or by scanning an EAN-13
 * barcode with the camera set up by CameraBaseActivity. Typed input goes through checkPaybackField
 * and checkNumber, and scanned codes go through foundBarcode. Both paths check a check digit,
 * reduce the digits with getPureNumber and store the result in Static.profileController. They then
 * show the confirmation dialog, which closes the screen.
 */
package com.rentetor.apozept.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.HoleView;
import com.google.android.gms.vision.barcode.Barcode;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class PaybackEnterOrScanActivity extends CameraBaseActivity {

    EditText paybackNumberEditText;
    HoleView holeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payback_enter_or_scan);

        // Limits camera detection to EAN-13 codes; matches are delivered to foundBarcode.
        init((SurfaceView) findViewById(R.id.cameraView), Barcode.EAN_13);

        paybackNumberEditText = (EditText) findViewById(R.id.paybackNumberEditText);
        paybackNumberEditText.clearFocus();

        // The hole overlay may be missing from the layout, hence the null check where it is used.
        holeView = (HoleView) Helpers.getOptionalComponent("holeView", this);

        paybackNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPaybackField();
                }
                // Returning false leaves the default handling of the Done action in place.
                return false;
            }
        });

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override public void onVisibilityChanged(boolean isOpen) {
                if (holeView != null) {
                    // Hides the hole overlay while the keyboard is open and shows it again when
                    // the keyboard closes.
                    holeView.setShowHole(!isOpen);
                }
            }
        });
    }

    private void checkPaybackField() {
        // On success checkNumber has already stored the number, and showAddedMessage reads it for
        // its text.
        if (checkNumber(paybackNumberEditText.getText().toString())) {
            showAddedMessage();
        } else {
            final PaybackEnterOrScanActivity activity = this;
            Static.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Ungültige PAYBACK Nummer", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void okClicked(View view) {
        checkPaybackField();
    }

    private boolean checkNumber(String number) {
        // prefix 308342 plus the entered number must give 16 digits
        String checkNumberString = "308342";
        checkNumberString += number.trim();

        // With the six-digit prefix, only input of exactly ten characters after trimming passes;
        // 1234567890 becomes 3083421234567890.
        if (checkNumberString.length() != 16)
            return false;

        int[] nums = Helpers.getIntArrayFromString(checkNumberString);
        // The last digit must equal the Luhn check digit that Helpers computes for the array.
        if (Helpers.getLuhnCheckDigit(nums, true) == nums[nums.length-1]) {
            // Stores only the nine digits extracted by getPureNumber, without the prefix or the
            // check digit.
            Static.profileController.setPaybackNumber(getPureNumber(nums));
            return true;
        }

        return false;
    }

    private String getPureNumber(int[] nums) {
        // the nine digits before the check digit
        StringBuilder numBuilder = new StringBuilder();

        // Counts from the end, so it serves both the 16-digit typed form (indices 6 to 14) and the
        // 13-digit barcode (indices 3 to 11). Arrays shorter than 10 yield an empty string, which
        // neither caller reaches given its length check.
        if (nums.length >= 10) {
            for (int i = 0; i < 6 + 3; ++i) {
                numBuilder.append(nums[nums.length - 10 + i]);
            }
        }

        return numBuilder.toString();
    }

    public void showAddedMessage() {
        // Reads the number the caller has already saved, so setPaybackNumber must run before this
        // dialog is built; tapping OK closes the screen.
        MainController.getAlertDialogBuilder(this)
                .setTitle("PAYBACK Nummer hinzugefügt")
                .setMessage("Du hast deine PAYBACK Nummer " + Static.profileController.paybackNumber + " hinzugefügt")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final PaybackEnterOrScanActivity activity = PaybackEnterOrScanActivity.this;
                        Static.actualActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.onBackPressed();
                            }
                        });
                    }})
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void foundBarcode(String value) {
        int[] barcode = Helpers.getIntArrayFromString(value);

        // A scan counts only with exactly 13 digits and a matching GS1 check digit. Anything else
        // leaves the camera running and shows a toast.
        if (barcode.length == 13 && Helpers.getEanGS1CheckDigit(barcode, true) == barcode[barcode.length-1]) {
            stopCamera();

            Static.profileController.setPaybackNumber(getPureNumber(barcode));

            showAddedMessage();
        } else {
            Toast.makeText(this, "Ungültige PAYBACK Nummer", Toast.LENGTH_SHORT).show();
        }
    }

}

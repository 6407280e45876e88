/*
 * Shows a pharmacy name, optionally with an address line, separator lines and a revoke button,
 * inflated from pharmacy_name_view. init binds the children, and the caller then fills them with
 * setValues, setValuesLinda or setText. The separator, button and address children are found by
 * name and may be null.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Profile.PharmacyConsentInfo;
import com.rentetor.apozept.R;

public class PharmacyNameView extends LinearLayout {

    /**
     * Public so the owner can attach its own click handling; null when the layout has no
     * revokeButton.
     */
    public Button revokeButton;
    TextView textView;
    TextView textViewAddress;
    View topLine;
    View bottomLine;

    public PharmacyNameView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PharmacyNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PharmacyNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.pharmacy_name_view, this);

        textView = (TextView) findViewById(R.id.textView);

        int topLineResourceId = this.getResources().getIdentifier("topLine", "id", context.getPackageName());
        if (topLineResourceId != 0) {
            topLine = (View) findViewById(topLineResourceId);
        }

        int bottomLineResourceId = this.getResources().getIdentifier("bottomLine", "id", context.getPackageName());
        if (bottomLineResourceId != 0) {
            bottomLine = (View) findViewById(bottomLineResourceId);
        }

        int revokeButtonResourceId = this.getResources().getIdentifier("revokeButton", "id", context.getPackageName());
        if (revokeButtonResourceId != 0) {
            revokeButton = (Button) findViewById(revokeButtonResourceId);
        }

        int textViewAddressResourceId = this.getResources().getIdentifier("textViewAddress", "id", context.getPackageName());
        if (textViewAddressResourceId != 0) {
            textViewAddress = (TextView) findViewById(textViewAddressResourceId);
        }
    }

    /**
     * color is a packed color value applied to both lines, not a resource id. Each line is colored
     * and shown or hidden only if the layout has it.
     */
    public void setValues(String name, int color, boolean showTopLine, boolean showBottomLine) {
        textView.setText(name);
        if (topLine != null) {
            topLine.setBackgroundColor(color);
            if (showTopLine) {
                topLine.setVisibility(View.VISIBLE);
            } else {
                topLine.setVisibility(View.GONE);
            }
        }
        if (bottomLine != null) {
            bottomLine.setBackgroundColor(color);
            if (showBottomLine) {
                bottomLine.setVisibility(View.VISIBLE);
            } else {
                bottomLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the address from zip, city and street, adding ", " only after a part already present.
     * For example, zip 12345, no city and street Main 1 give "12345, Main 1". An empty zip adds
     * nothing and so keeps the next part from getting a leading separator.
     */
    public void setValuesLinda(PharmacyConsentInfo ci) {
        textView.setText(ci.name);

        String address = "";

        if (ci.zip != null) {
            address += ci.zip;
        }

        if (ci.city != null) {
            if (address.length() > 0) {
                address += ", ";
            }
            address += ci.city;
        }

        if (ci.street != null) {
            if (address.length() > 0) {
                address += ", ";
            }
            address += ci.street;
        }

        // Unlike the line views, textViewAddress is used without a null check, so this method
        // needs a layout that contains it.
        textViewAddress.setText(address);
    }

    public void setText(String name) {
        textView.setText(name);
    }
}

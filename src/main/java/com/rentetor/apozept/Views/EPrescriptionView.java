/*
 * Shows one e-prescription as a row with the doctor's name, the date it was issued and its
 * redeemed state. Every constructor goes through init, which inflates e_prescription_view and
 * caches its three text views. setEPrescription then fills those views, so it works only after
 * construction.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.EPrescription.EPrescription;
import com.rentetor.apozept.R;

public class EPrescriptionView extends LinearLayout
{
    TextView doctorNameTextView;
    TextView createDateTextView;
    TextView redeemedTextView;

    public EPrescription ePrescription;

    public EPrescriptionView(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public EPrescriptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EPrescriptionView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        inflate(context, R.layout.e_prescription_view, this);

        doctorNameTextView = (TextView) findViewById(R.id.doctorNameTextView); createDateTextView = (TextView) findViewById(R.id.createDateTextView);
        redeemedTextView = (TextView) findViewById(R.id.redeemedTextView);
    }

    /**
     * Keeps the prescription in the public field and redraws all three views from it. The doctor
     * name comes from the prescription's data map under "Arzt_Name", and the date from
     * formattedDate with the issue-date key. The redeemed flag picks both the label and the
     * rounded background drawable, so the two always match.
     */
    public void setEPrescription(EPrescription ePrescription)
    {
        this.ePrescription = ePrescription;

        doctorNameTextView.setText(ePrescription.data.get("Arzt_Name"));
        createDateTextView.setText("ausgestellt am " + ePrescription.formattedDate("Rezeptmerkmale_Ausstellungsdatum"));

        if(ePrescription.redeemed)
        {
            redeemedTextView.setText("eingelöst");
            redeemedTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_shape_e_prescription_redeemed));
        }
        else
        {
            redeemedTextView.setText("noch nicht eingelöst");
            redeemedTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_shape_e_prescription_not_redeemed));
        }
    }
}

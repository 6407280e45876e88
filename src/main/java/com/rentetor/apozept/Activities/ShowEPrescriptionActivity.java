/*
 * Displays one e-prescription, found by the id passed in the Intent, and lets the user add it to
 * the current order or open its QR code. The "from" extra records which screen opened this one. It
 * decides whether the send button appears at all and where back navigation leads. onResume
 * recomputes the button state every time, so returning to this screen reflects items added to the
 * order in the meantime.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.EPrescription.EPrescription;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ShowEPrescriptionActivity extends BaseActivity {

    // outlets

    Button sendButton;

    // private

    EPrescription ePrescription;
    String from;

    // ************************************************** Basics ****************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_show_eprescription);

        // outlets

        this.sendButton = (Button)this.findViewById(R.id.sendButton);

        // prescription

        this.from = this.getIntent().getStringExtra("from");
        String id = this.getIntent().getStringExtra("ePrescriptionId");
        // If no prescription matches the id, the layout is not filled, and onResume keeps the send
        // button hidden.
        this.ePrescription = Static.ePrescriptionController.getEPrescription(id);
        if (this.ePrescription != null) this.ePrescription.setToActivityLayout(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button is hidden first, so each early return below leaves it hidden.
        this.sendButton.setVisibility(View.GONE);

        if (this.ePrescription == null) return;

        // Sending is offered only when the screen was opened from adding a prescription or from
        // the overview list; other callers only view it.
        if (!this.from.equals("AddEPrescription") && !this.from.equals("EPrescriptionOverview")) return;

        this.sendButton.setVisibility(View.VISIBLE);

        boolean done = false;

        // A redeemed prescription takes precedence over the order check. Otherwise the button is
        // blocked if any current order item of type ePrescription carries this prescription's id.
        if (this.ePrescription.redeemed) {
            this.sendButton.setText("Schon eingelöst");
            done = true;
        }
        else {
            for (OrderItem orderItem : Static.orderController.actualOrderItems) {
                if (orderItem.type.equals("ePrescription") && orderItem.ePrescriptionId != null && orderItem.ePrescriptionId.equals(this.ePrescription.prescriptionId)) {
                    this.sendButton.setText("Schon in der Bestellung");
                    done = true;
                }
            }
        }

        // When blocked, the text set above stays and the button is greyed out and disabled.
        // Otherwise the send label is set again, because an earlier resume may have changed it.
        if (done) {
            this.sendButton.setBackground(this.getResources().getDrawable(R.drawable.rounded_button_deactivated));
            this.sendButton.setEnabled(false);
        }
        else {
            this.sendButton.setText("An Apotheke senden");
            this.sendButton.setBackground(this.getResources().getDrawable(R.drawable.rounded_button));
            this.sendButton.setEnabled(true);
        }
    }



    // ******************************************** Interface *************************************************



    @Override
    public void onBackPressed() {
        // When coming from the add flow, closing this screen also reopens the overview list.
        // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing overview instance
        // instead of returning to the add screens.
        super.onBackPressed();

        if (this.from.equals("AddEPrescription")) {
            Intent intent = new Intent(this, EPrescriptionOverviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    public void sendClicked(View sender) {
        // onResume only enables the button when the prescription exists and is neither redeemed
        // nor already in the order. After adding it, the order overview is brought to the top with
        // CLEAR_TOP.
        Static.ePrescriptionController.addToOrder(this.ePrescription);

        Intent intent = new Intent(this, NewOrderOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void qrCodeClicked(View view) {
        if (this.ePrescription == null) return;

        Intent intent = new Intent(this, EPrescriptionQRCode.class);
        // Only the QR payload string is passed to the QR screen.
        intent.putExtra("value", this.ePrescription.qrCodeString);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

/*
 * Asks whether to repeat an earlier order. The "noOrderItem" extra picks one of two states: one
 * info text with only a close button, or another text with an order button. Repeating copies the
 * order and opens the new-order overview.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class RepeatOrderActivity extends BaseActivity {
    TextView infoTextView1, infoTextView2;
    Button buttonOrder, buttonClose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_order);

        infoTextView1 = (TextView) findViewById(R.id.infoTextView1);
        infoTextView2 = (TextView) findViewById(R.id.infoTextView2);
        buttonOrder = (Button) findViewById(R.id.buttonOrder);
        buttonClose = (Button) findViewById(R.id.buttonClose);

        // The extra defaults to false, so without it the screen shows the order variant.
        if (getIntent().getBooleanExtra("noOrderItem", false)) {
            infoTextView1.setVisibility(View.GONE);
            infoTextView2.setVisibility(View.VISIBLE);
            buttonOrder.setVisibility(View.GONE);
            buttonClose.setVisibility(View.VISIBLE);
        } else {
            infoTextView1.setVisibility(View.VISIBLE);
            infoTextView2.setVisibility(View.GONE);
            buttonOrder.setVisibility(View.VISIBLE);
            buttonClose.setVisibility(View.GONE);
        }
    }

    public void closeClicked(View v) {
        super.onBackPressed();
    }

    /**
     * Closes this screen first, then copies the order named by the "orderId" extra (0 if absent)
     * into a new order, and opens the overview with popToRootOnBack set to false.
     */
    public void repeatOrder(View v) {
        super.onBackPressed();
        Static.mainController.copyOrderAsNewOrder(getIntent().getIntExtra("orderId", 0));

        Intent intent = new Intent(this, NewOrderOverviewActivity.class);
        intent.putExtra("popToRootOnBack", false);
        startActivity(intent);
    }
}

/*
 * Edits an existing free-text order item or adds a new one. An item handed over in
 * Static.orderController.actualEditOrderItem is taken, the hand-over is cleared, and the item's
 * text is prefilled. Without one, saving appends a new "text" item with quantity 1 to
 * actualOrderItems. Empty text saves nothing. After saving, "goBackOnSave" decides between going
 * back and opening NewOrderOverviewActivity.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.StandardHeader;

public class EnterTextActivity extends BaseActivity {

    EditText editText;
    StandardHeader header;
    /**
     * The item being edited; it stays null when a new item is being written.
     */
    private OrderItem editOrderItem = null;

    public boolean goBackOnSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_text);
        editText = findViewById(R.id.editText);
        header = findViewById(R.id.header);

        goBackOnSave = getIntent().getBooleanExtra("goBackOnSave", false);

        // A screen made anew (e.g. after a rotation) keeps editing the item it was handed.
        editOrderItem = (OrderItem) getLastCustomNonConfigurationInstance();

        // The hand-over is cleared as soon as it is read, so that a later text screen does not
        // edit the same item.
        if (Static.orderController.actualEditOrderItem != null) {
            editOrderItem = Static.orderController.actualEditOrderItem;
            Static.orderController.actualEditOrderItem = null;
            editText.setText(editOrderItem.text);
            // Puts the cursor after the prefilled text.
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps the edited item across a configuration change; onCreate reads it back first.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return editOrderItem;
    }

    public void saveClicked(View myView) {
        String text = editText.getText().toString();
        // Empty input does nothing, and the screen stays open.
        if (text.length() > 0) {
            if (editOrderItem != null) {
                // Changes the handed-over item in place; no second item is added to the order.
                editOrderItem.text = text;
            } else {
                OrderItem orderItem = new OrderItem();
                orderItem.type = "text";
                orderItem.text = text;
                orderItem.quantity = 1;
                Static.orderController.actualOrderItems.add(orderItem);
            }
            // Without goBackOnSave, the order overview is opened on top of this screen.
            if (goBackOnSave) {
                onBackPressed();
            } else {
                Intent intent = new Intent(this, NewOrderOverviewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }
        }
    }
}

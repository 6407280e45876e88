/*
 * Shows the name of the order's last pharmacy and offers two buttons that open
 * SelectPharmacyActivity, one of which also sends a blockBack flag. The back key does nothing
 * here, so the user leaves this screen only through those buttons.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class PharmacyDeletedActivity extends BaseActivity {

    TextView pharmacyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_deleted);
        pharmacyTextView = (TextView)findViewById(R.id.pharmacyTextView);
        // lastPharmacy on the shared order controller must be set before this screen starts,
        // because its name is read without a null check.
        pharmacyTextView.setText(Static.orderController.lastPharmacy.name);

    }
    public void changePharmacyClicked(View view) {
        Intent intent = new Intent(PharmacyDeletedActivity.this, SelectPharmacyActivity.class);
        this.startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
    public void changePharmacyAdgClicked(View view) {
        Intent intent = new Intent(PharmacyDeletedActivity.this, SelectPharmacyActivity.class);
        // Same as changePharmacyClicked, but also puts the blockBack extra on the intent for the
        // selection screen.
        intent.putExtra("blockBack", true);
        this.startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * The empty override swallows every back press, so the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {
    }

}

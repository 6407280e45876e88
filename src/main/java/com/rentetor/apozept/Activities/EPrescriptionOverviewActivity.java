/*
 * Lists the e-prescriptions in Static.ePrescriptionController as EPrescriptionView rows, or shows
 * a "none" message when the list is empty. A tap opens ShowEPrescriptionActivity with the
 * prescription id and a "from" marker. A long press opens a context menu that offers the same
 * action or deletes the prescription. contextView carries the pressed row from the long press and
 * onCreateContextMenu over to onContextItemSelected. The list is rebuilt in every onResume, so
 * prescriptions added through AddEPrescriptionActivity appear on return.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.EPrescription.EPrescription;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.EPrescriptionView;

public class EPrescriptionOverviewActivity extends BaseActivity {

    LinearLayout scrollViewLayout;
    TextView noEPrescriptions;
    /**
     * The row that the open context menu belongs to; it is set before the menu shows and read when
     * an item is picked.
     */
    public View contextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eprescription_overview);
        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        noEPrescriptions = findViewById(R.id.noEPrescriptions);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.contextView = v;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eprescription_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only EPrescriptionViews are registered for the context menu here, so the cast matches
        // the pressed row.
        EPrescriptionView v = (EPrescriptionView) contextView;
        switch (item.getItemId()) {
            case R.id.select:
                Intent intent = new Intent(this, ShowEPrescriptionActivity.class);
                intent.putExtra("ePrescriptionId", v.ePrescription.prescriptionId);
                intent.putExtra("from", "EPrescriptionOverview");
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                return true;
            case R.id.delete:
                // After deleting through the controller, the list is rebuilt at once, so the row
                // disappears.
                Static.ePrescriptionController.deletePrescription(v.ePrescription);
                setScrollView();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void setScrollView() {
        // Emptied first, so that each rebuild in onResume or after a delete does not duplicate
        // rows.
        scrollViewLayout.removeAllViews();

        if (Static.ePrescriptionController.ePrescriptions.size() == 0) {
            noEPrescriptions.setVisibility(View.VISIBLE);
        } else {
            noEPrescriptions.setVisibility(View.GONE);
            for (final EPrescription ePrescription : Static.ePrescriptionController.ePrescriptions) {
                final EPrescriptionView ePrescriptionView = new EPrescriptionView(this);
                final EPrescriptionOverviewActivity activity = this;

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                ePrescriptionView.setLayoutParams(layoutParams);
                ePrescriptionView.setEPrescription(ePrescription);
                ePrescriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ShowEPrescriptionActivity.class);
                        intent.putExtra("ePrescriptionId", ePrescription.prescriptionId);
                        intent.putExtra("from", "EPrescriptionOverview");
                        startActivity(intent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });

                // Returning true marks the long press as handled, so no click, and therefore no
                // opening of the prescription, follows it.
                ePrescriptionView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        activity.contextView = v;
                        ePrescriptionView.showContextMenu();
                        return true;
                    }
                });
                // Registration makes showContextMenu call back into onCreateContextMenu for this
                // row.
                registerForContextMenu(ePrescriptionView);
                scrollViewLayout.addView(ePrescriptionView);
            }
        }
    }

    /**
     * The rows are rebuilt each time the screen comes to the front, including the first time after
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setScrollView();
    }
    /**
     * Opens the screen for adding an e-prescription; the new entry shows once this screen resumes.
     */
    public void addIconClicked(View myView) {
        Intent intent = new Intent(this, AddEPrescriptionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

/*
 * Start screen for a new order, offering a prescription photo, an image of something else, a
 * product search, free text or an e-prescription. With the album option on, the two photo entries
 * open a context menu to choose between taking and selecting a picture; otherwise they open the
 * camera directly. contextView records which view opened the menu, so the chosen item can be
 * routed to the matching upload. Camera and gallery results go to mainController. On creation a
 * rating screen may open, and every resume requires a profile name.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class NewOrderActivity extends BaseActivity {

    /**
     * Either of these stays null when the layout has no view with that id name, and the click
     * handlers then skip the menu for that option.
     */
    public View
            prescriptionPictureObject,  // Foto von Rezept
            takePictureObject;          // Foto von sonstigem

    /**
     * Set in onCreateContextMenu and read in onContextItemSelected. It holds the view whose menu
     * was opened most recently.
     */
    public View
            contextView;                // View das aktuell im Kontext-Menü ist

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        contextView = v;

        MenuInflater inflater = getMenuInflater();

        // The other-image view gets the small menu, and every other registered view gets the image
        // menu.
        if (contextView == takePictureObject) {
            inflater.inflate(R.menu.add_product_menu_small, menu);
        }
        else {
            inflater.inflate(R.menu.add_image_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are routed by comparing contextView to the two stored views by reference. A known
        // item from a view that matches neither is still reported as handled, and nothing happens.
        switch (item.getItemId()) {
            case R.id.takePicture:
                if (contextView == prescriptionPictureObject) {     // Foto für Rezept schiessen
                    Static.mainController.uploadPrescriptionPhoto(this, false);
                }
                else if (contextView == takePictureObject) {        // Foto für sonstiges schiessen
                    Static.mainController.uploadImagePhoto(this, false);
                }
                return true;

            case R.id.selectPicture:
                if (contextView == prescriptionPictureObject) {     // Foto von Rezept in Album auswählen
                    Static.mainController.uploadPrescriptionAlbum(this);
                }
                else if (contextView == takePictureObject) {        // Foto von sonstigem in Album auswählen
                    Static.mainController.uploadImageAlbum(this);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Wird automatisch ausgeführt, wenn ein Foto geschossen wurde
    // oder in der Galerie ausgewählt wurde
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is handed to mainController together with this
        // activity.
        Static.mainController.analyseActivityResult(this, requestCode, resultCode, data, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);

        int id;

        // getIdentifier returns 0 when no resource with that name exists, so both views are
        // optional.
        id = getResources().getIdentifier("prescriptionPictureObject", "id", getPackageName());
        if (id != 0) {
            prescriptionPictureObject = findViewById(id);
        }

        id = getResources().getIdentifier("takePictureObject", "id", getPackageName());
        if (id != 0) {
            takePictureObject = findViewById(id);
        }



        // Context menus are registered only with the album option on; without it the click
        // handlers go straight to the camera and need no menu.
        if (Static.customizeController.takeImageWithAlbumOption) {
            if (prescriptionPictureObject != null) {
                registerForContextMenu(prescriptionPictureObject);
            }
            if (takePictureObject != null) {
                registerForContextMenu(takePictureObject);
            }
        }

        // The rating screen opens when the order count equals showRateInOrder, for example 5 with
        // five orders. This runs only on creation, so it does not reopen on resume.
        if (Static.profileController.showRateInOrder == Static.orderController.orders.size()) {
            Intent intent = new Intent(this, RateActivity.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null or empty name sends the user to SetProfileActivity on every resume until a name
        // is stored.
        if (Static.profileController.ownName == null || Static.profileController.ownName.equals("")) {
            Intent intent = new Intent(this, SetProfileActivity.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    public void uploadPrescriptionClicked(View view) {
        // The menu is used only when the album option is on and the view exists; otherwise the
        // prescription photo is taken directly, as if takePicture had been chosen.
        if (Static.customizeController.takeImageWithAlbumOption && prescriptionPictureObject != null) {
            prescriptionPictureObject.showContextMenu();
        }
        else {
            Static.mainController.uploadPrescriptionPhoto(this, false);
        }
    }

    public void uploadImageClicked(View view) {
        // Same choice as for the prescription photo, applied to the other-image view and its
        // upload.
        if (Static.customizeController.takeImageWithAlbumOption && takePictureObject != null) {
            takePictureObject.showContextMenu();
        }
        else {
            Static.mainController.uploadImagePhoto(this, false);
        }
    }

    public void searchProductClicked(View view) {
        Intent intent = new Intent(this, SearchProductActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void enterTextClicked(View view) {
        Intent intent = new Intent(this, EnterTextActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void selectEPrescriptionClicked(View view) {
        Intent intent = new Intent(this, EPrescriptionOverviewActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

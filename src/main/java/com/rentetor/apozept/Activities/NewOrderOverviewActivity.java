/*
 * Shows the order being assembled, taken from the shared order controller's actualOrderItems, and
 * lets the user add text, photos, prescriptions, products and e-prescriptions before continuing.
 * setScrollView rebuilds the list on creation, on restart and after each item removal, and sets
 * the continue controls active or greyed out depending on whether any item exists. Add actions go
 * through an overlay made of transparentView and addMenu. With the album option on, photo choices
 * go through context menus anchored on prescriptionPictureObject or takePictureObject, and the
 * anchor last used is kept in contextView for onContextItemSelected. Camera and album results
 * return through onActivityResult to the main controller.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OrderItemViewDelegate;

public class NewOrderOverviewActivity extends BaseActivity implements OrderItemViewDelegate {
    LinearLayout scrollViewLayout;
    Button continueButton;
    /**
     * Mirrors whether the order has at least one item; continueClicked checks it because the
     * image-based continue control only changes its drawable and is not disabled.
     */
    boolean continueEnabled = true;
    LinearLayout addMenu;
    View transparentView;
    /**
     * Invisible anchors for the photo context menus; they stay null when the layout has no view
     * with that id.
     */
    public View prescriptionPictureObject;
    public View takePictureObject;
    /**
     * View whose context menu was opened last, read by onContextItemSelected to decide between
     * prescription and image uploads.
     */
    public View contextView;
    public ImageView continueButtonAdg;
    public TextView continueTextViewAdg;
    LinearLayout copyInfoLayout;


    /**
     * Remembers the anchor and inflates the product menu for takePictureObject; every other
     * registered view, in practice prescriptionPictureObject, gets the image menu.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        contextView = v;

        MenuInflater inflater = getMenuInflater();
        if (contextView == takePictureObject) {
            inflater.inflate(R.menu.add_product_menu, menu);
        }
        else {
            inflater.inflate(R.menu.add_image_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The same camera or album item acts on whichever anchor opened the menu; an item selected
        // while contextView matches neither anchor does nothing but still reports the event
        // handled.
        switch (item.getItemId()) {
            case R.id.takePicture:
                if (contextView == prescriptionPictureObject) {
                    Static.mainController.uploadPrescriptionPhoto(this, false);
                }
                else if (contextView == takePictureObject) {
                    Static.mainController.uploadImagePhoto(this, false);
                }
                return true;
            case R.id.selectPicture:
                if (contextView == prescriptionPictureObject) {
                    Static.mainController.uploadPrescriptionAlbum(this);
                }
                else if (contextView == takePictureObject) {
                    Static.mainController.uploadImageAlbum(this);
                }
                return true;
            // Product search needs no anchor check and opens the search screen directly.
            case R.id.searchProduct:
                Intent newIntent = new Intent(NewOrderOverviewActivity.this, SearchProductActivity.class);
                startActivity(newIntent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All photo and album results are passed to the main controller, which handles both
        // prescription and image uploads.
        Static.mainController.analyseActivityResult(this, requestCode, resultCode, data, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_overview);

        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        continueButton = findViewById(R.id.continueButton);
        // getIdentifier returns 0 when the app has no id with that name, so layouts without the
        // overlay, the menu or the anchors leave these fields null; every later use checks for
        // null.
        int transparentViewId = getResources().getIdentifier("transparentView", "id", getPackageName());
        if (transparentViewId != 0) {
            transparentView = findViewById(transparentViewId);
        }
        int addMenuID = getResources().getIdentifier("addMenu", "id", getPackageName());
        if (addMenuID != 0) {
            addMenu = findViewById(addMenuID);
        }
        int prescriptionPictureObjectID = getResources().getIdentifier("prescriptionPictureObject", "id", getPackageName());
        if (prescriptionPictureObjectID != 0) {
            prescriptionPictureObject = findViewById(prescriptionPictureObjectID);
        }
        int takePictureObjectID = getResources().getIdentifier("takePictureObject", "id", getPackageName());
        if (takePictureObjectID != 0) {
            takePictureObject = findViewById(takePictureObjectID);
        }
        // Optional parts of the image-based continue control and the copy notice; later code
        // treats these as possibly null.
        continueButtonAdg = (ImageView) Helpers.getOptionalComponent("continueButtonAdg", this);
        continueTextViewAdg = (TextView) Helpers.getOptionalComponent("continueTextViewAdg", this);
        copyInfoLayout = (LinearLayout) Helpers.getOptionalComponent("copyInfoLayout", this);

        // Context menus are registered only with the album option, matching uploadImageClicked and
        // uploadPrescriptionClicked, which open the camera directly otherwise.
        if (Static.customizeController.takeImageWithAlbumOption) {
            if (prescriptionPictureObject != null) {
                registerForContextMenu(prescriptionPictureObject);
            }
            if (takePictureObject != null) {
                registerForContextMenu(takePictureObject);
            }
        }

        // First build of the list; later rebuilds come from onRestart and closeClicked.
        setScrollView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (copyInfoLayout != null) {
            // The flag is consumed here, so the copy notice shows on one resume only; the next
            // resume sees false and hides it.
            if (Static.orderController.actualOrderHadPrescriptionAfterCopy) {
                Static.orderController.actualOrderHadPrescriptionAfterCopy = false;
                copyInfoLayout.setVisibility(View.VISIBLE);
            }
            else {
                copyInfoLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The extra defaults to true, so unless the starting screen passes false, back returns to
        // MainActivity and CLEAR_TOP removes the screens above it instead of going back one step.
        if (getIntent().getBooleanExtra("popToRootOnBack", true)) {
            Intent intent = new Intent(NewOrderOverviewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * onRestart runs when the user returns from a screen opened here, so items added there appear;
     * it does not run on the first start, which avoids building the list twice.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        setScrollView();
    }

    private void setScrollView() {
        // Old rows are removed first because the item list and the ADG button are added again on
        // every call.
        scrollViewLayout.removeAllViews();

        // This activity is passed as delegate, so taps on an item's image, text, close or
        // e-prescription part come back to the callbacks below.
        DesignController.addOrderItemsToScrollView(this, Static.orderController.actualOrderItems, scrollViewLayout,true, true, this);

        // For example, removing the last item through closeClicked makes the size 0, so continue
        // is greyed out and continueEnabled becomes false.
        if (Static.orderController.actualOrderItems.size() > 0) {
            continueEnabled = true;
            if (continueButton != null) {
                continueButton.setEnabled(true);
                continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button));
            }
            if (continueButtonAdg != null) {
                continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_done));
                continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
        else {
            continueEnabled = false;
            if (continueButton != null) {
                continueButton.setEnabled(false);
                continueButton.setBackground(ContextCompat.getDrawable(scrollViewLayout.getContext(), R.drawable.rounded_button_deactivated));
            }
            if (continueButtonAdg != null) {
                continueButtonAdg.setImageDrawable(getResources().getDrawable(R.drawable.ic_button_done_deactivated));
                continueTextViewAdg.setTextColor(getResources().getColor(R.color.colorTextDeactivated));
            }
        }

        // For ADG the list gets an add button at its end, built in code and added again on each
        // rebuild.
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            // 220 dp and 16 dp are converted to pixels for the current screen, for example 440 and
            // 32 pixels at a density of 2.
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

            Button newButton = new Button(this);
            newButton.setText("Artikel hinzufügen");
            newButton.setBackgroundColor(getResources().getColor(R.color.colorMainGreen));
            newButton.setAllCaps(false);
            newButton.setTextColor(getResources().getColor(R.color.colorWhite));
            newButton.setTextSize(19);
            newButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            newButton.setBackground(getResources().getDrawable(R.drawable.rounded_button));

            scrollViewLayout.addView(newButton, params);

            // Opens the same overlay menu as the add icon; addIconClicked does not use its view
            // argument, so passing null is fine.
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addIconClicked(null);
                }
            });
        }
    }

    /**
     * The overlay is hidden first so it is not still open when the user comes back.
     */
    public void enterTextClicked(View view) {
        hideMenu();
        Intent intent = new Intent(NewOrderOverviewActivity.this, EnterTextActivity.class);
        // Set here but not in textClicked, which opens the same screen to edit an existing item.
        intent.putExtra("goBackOnSave", true);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void uploadImageClicked(View view) {
        hideMenu();
        // With the album option, the anchor's context menu lets the user choose camera or album.
        // Otherwise, or without the anchor in the layout, the camera opens directly.
        if (Static.customizeController.takeImageWithAlbumOption && takePictureObject != null) {
            takePictureObject.showContextMenu();
        }
        else {
            Static.mainController.uploadImagePhoto(this, false);
        }
    }

    /**
     * Same routing as uploadImageClicked, but for prescription photos and their anchor.
     */
    public void uploadPrescriptionClicked(View view) {
        hideMenu();
        if (Static.customizeController.takeImageWithAlbumOption && prescriptionPictureObject != null) {
            prescriptionPictureObject.showContextMenu();
        }
        else {
            Static.mainController.uploadPrescriptionPhoto(this, false);
        }
    }

    /**
     * Unlike the other add actions, this leaves the overlay menu as it is.
     */
    public void selectEPrescriptionClicked(View view) {
        Intent intent = new Intent(NewOrderOverviewActivity.this, EPrescriptionOverviewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Returns without action while the order has no items, as set by setScrollView.
     */
    public void continueClicked(View view) {
        if (!continueEnabled) {
            return;
        }

        // With a pharmacy from an earlier order, it is reused as actualPharmacyInfo and the
        // selection screen is skipped; otherwise the user first picks a pharmacy and the flag
        // marks that this happens during ordering.
        if (Static.orderController.lastPharmacy != null) {
            Static.orderController.actualPharmacyInfo = Static.orderController.lastPharmacy;
            Intent newIntent = new Intent(NewOrderOverviewActivity.this, NewOrderConfirmActivity.class);
            startActivity(newIntent);
        }
        else {
            Intent newIntent = new Intent(NewOrderOverviewActivity.this, SelectPharmacyActivity.class);
            newIntent.putExtra("fromOrderProcess", true);
            startActivity(newIntent);
        }
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Hides the transparent overlay and the add menu together; each may be missing from the
     * layout.
     */
    private void hideMenu() {
        if (transparentView != null) {
            transparentView.setVisibility(View.GONE);
        }
        if (addMenu != null) {
            addMenu.setVisibility(View.GONE);
        }
    }


    /**
     * Tapping the overlay outside the menu closes it.
     */
    public void transparentViewClicked(View view) {
        hideMenu();
    }

    /**
     * Shows the overlay and the add menu together, so a tap outside the menu lands on the overlay
     * and closes both.
     */
    public void addIconClicked(View view) {
        if (transparentView != null) {
            transparentView.setVisibility(View.VISIBLE);
        }
        if (addMenu != null) {
            addMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the item from the shared order and rebuilds, which also updates the continue
     * controls.
     */
    @Override
    public void closeClicked(OrderItem orderItem) {
        Static.orderController.actualOrderItems.remove(orderItem);
        setScrollView();
    }

    @Override
    public void imageClicked(OrderItem orderItem) {
        // Only items of type "jpg" open the large-image viewer; taps on images of other types are
        // ignored.
        if (orderItem.type.equals("jpg")) {
            Intent intent = new Intent(NewOrderOverviewActivity.this, ShowLargeImageActivity.class);
            intent.putExtra("fileName", orderItem.fileName);
            // The item's key and IV go into the intent as strings produced by
            // MainController.base64EncodeOrNull, together with the file name.
            intent.putExtra("aesKey", MainController.base64EncodeOrNull(orderItem.aesKey));
            intent.putExtra("iv", MainController.base64EncodeOrNull(orderItem.iv));
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    @Override
    public void textClicked(OrderItem actualEditOrderItem) {
        // Scanned and searched products open their product screens; any other item is plain text
        // and is edited.
        if (actualEditOrderItem.isScannedProduct) {
            Static.mainController.showScannedProduct(this, actualEditOrderItem);
        }
        else if (actualEditOrderItem.isSearchedProduct) {
            Static.mainController.showProductDetail(this, actualEditOrderItem);
        }
        else {
            // The item to edit is handed over through the shared order controller rather than the
            // intent.
            Static.orderController.actualEditOrderItem = actualEditOrderItem;

            Intent intent = new Intent(NewOrderOverviewActivity.this, EnterTextActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    /**
     * The "from" extra tells the viewer that it was opened from this overview.
     */
    @Override
    public void ePrescriptionClicked(OrderItem orderItem) {
        Intent intent = new Intent(NewOrderOverviewActivity.this, ShowEPrescriptionActivity.class);
        intent.putExtra("ePrescriptionId", orderItem.ePrescriptionId);
        intent.putExtra("from", "NewOrderOverview");
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

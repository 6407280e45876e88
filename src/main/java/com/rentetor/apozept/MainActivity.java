/*
 * Home screen that, on each resume, decides which onboarding or pharmacy screen to push first and
 * then refreshes its tiles from shared state held in the Static controllers. onCreate stores
 * itself and a new UpdateController in Static, looks up optional tiles that some layouts lack, and
 * loads the main controller's data while none exists. Incoming intents, from onCreate or
 * onNewIntent, open an order chat or a product detail and pass any data URI to MainApplication for
 * deep-link parsing. Each tile tap handler starts one screen with the shared slide animation, and
 * orderChanged refreshes the unread-message badge.
 */
package com.rentetor.apozept;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentetor.apozept.Activities.BaseActivity;
import com.rentetor.apozept.Activities.EPrescriptionOverviewActivity;
import com.rentetor.apozept.Activities.HelpActivity;
import com.rentetor.apozept.Activities.LindaInformationActivity;
import com.rentetor.apozept.Activities.LindaInformationStartupActivity;
import com.rentetor.apozept.Activities.MyPharmacyActivity;
import com.rentetor.apozept.Activities.NewOrderActivity;
import com.rentetor.apozept.Activities.NewOrderOverviewActivity;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Activities.PaybackOverviewLindaActivity;
import com.rentetor.apozept.Activities.PaybackSettingsActivity;
import com.rentetor.apozept.Activities.PharmacyDeletedActivity;
import com.rentetor.apozept.Activities.PharmacyPaybackChangedActivity;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Activities.ProductDetailActivity;
import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Activities.SetProfileActivity;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Order.OrderChangedInterface;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.ShowPaybackView;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.Controllers.UpdateController;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.Views.ImageTextTile;

/**
 * Registered as an OrderChangedInterface so that order updates refresh the message badge on the
 * open-orders tile.
 */
public class MainActivity extends BaseActivity implements OrderChangedInterface{

    final String TAG = "MainActivity";

    /**
     * Only the open-orders tile is looked up unconditionally; the other three tiles and the
     * payback logo stay null when the current layout has no such view.
     */
    ImageTextTile openOrdersImageTextTile;
    ImageTextTile imageTextTileDigitalAffiliate;
    ImageTextTile imageTextTileHealth;
    ImageTextTile myPharmacyImageTextTile;
    ImageView paybackImageView;

    /**
     * True between onResume and onPause; it is public so other code can tell whether this screen
     * is in front.
     */
    public boolean isVisible = false;
    /**
     * Set once the Linda information screen has been opened from the launch intent. The extra is
     * never removed from the intent, so this flag is what stops the screen from reopening on every
     * later resume.
     */
    public boolean jumpedToLindaInformation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // keep a static reference to the main activity
        Static.mainActivity = this;
        // create the update controller and store it in Static/updateController
        Static.updateController = new UpdateController(this);

        setContentView(R.layout.activity_main);
        // While this screen is in front, the hardware volume keys change the system stream.
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);

        // create references to the objects in the layout that will be updated
        openOrdersImageTextTile = findViewById(R.id.imageTextTileOrderOverview);

        // das sind nur Referenzen auf Views, die es evtl nicht in andere Styles gibt -> daher prüfen, ob es die View überhaupt gibt
        int imageTextTileMyPharmacyID = getResources().getIdentifier("imageTextTileMyPharmacy", "id", getPackageName());
        // getIdentifier returns 0 when the resources hold no such id. In that case the field stays
        // null, and later code checks it before use.
        if(imageTextTileMyPharmacyID != 0)
            myPharmacyImageTextTile = findViewById(imageTextTileMyPharmacyID);
        int imageTextTileDigitalAffiliateID = getResources().getIdentifier("imageTextTileDigitalAffiliate", "id", getPackageName());
        if(imageTextTileDigitalAffiliateID != 0)
            imageTextTileDigitalAffiliate = findViewById(imageTextTileDigitalAffiliateID);
        int imageTextTileHealthID = getResources().getIdentifier("imageTextTileHealth", "id", getPackageName());
        if(imageTextTileHealthID != 0)
            imageTextTileHealth = findViewById(imageTextTileHealthID);
        int paybackImageViewId = getResources().getIdentifier("paybackImageView", "id", getPackageName());
        if(paybackImageViewId != 0)
            paybackImageView = findViewById(paybackImageViewId);

        // Data loading, and registering the component callbacks on the application context so they
        // outlive this screen, run only while Static.mainController is null.
        if (Static.mainController == null){
            // create the main controller and load its data
            new MainController().initData();

            getApplicationContext().registerComponentCallbacks(Static.componentCallbacksController);
        }

        // The launch intent is handled here; intents that arrive later come through onNewIntent.
        checkIntent(getIntent());
    }

    /**
     * Hides the logo first and shows it only when the last pharmacy has paybackEnabled equal to 1,
     * so a pharmacy change between resumes is reflected. Without a logo view it does nothing.
     */
    private void checkPaybackLogo(){
        if(paybackImageView != null){
            paybackImageView.setVisibility(View.GONE);
            if(Static.orderController.lastPharmacy != null && Static.orderController.lastPharmacy.paybackEnabled == 1){
                paybackImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the POM menu name and image into the health tile. With an image, the overlay shows it
     * and the base image is cleared; otherwise the overlay is cleared and the base image is kept.
     * Any exception, including one from a layout without the health tile, is printed and swallowed
     * so that onResume carries on.
     */
    public void setPomData(){
        try {
            imageTextTileHealth.title.setText(Static.pomController.menuName);

            if(Static.pomController.menuImage != null){
                imageTextTileHealth.imageOverlay.setImageBitmap(Static.pomController.menuImage);
                imageTextTileHealth.image.setImageBitmap(null);
            } else {
                imageTextTileHealth.imageOverlay.setImageBitmap(null);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;

        // Logo and POM tile are refreshed on every resume, before any screen is pushed.
        checkPaybackLogo();
        setPomData();

        // check if the first start screens must be shown
        if(Static.customizeController.bindPharmacyOnStart && Static.orderController.lastPharmacy == null){
            // show tutorial the first time the user sees the main screen
            if(!Static.mainController.shownTutorial){
                // The startup info flags are switched off and saved before the tutorial is shown.
                // The branches form an else-if chain, so at most one startup screen is pushed per
                // resume, in this order: tutorial or pharmacy selection, pharmacy terms, tutorial,
                // profile name, Linda startup info.
                Static.mainController.mainTutorial = true;
                Static.profileController.showDeliveryServiceInfo = false;
                Static.profileController.showRepeatOrderStartUpInfo = false;
                Static.profileController.showProductSearchInfo = false;
                Static.profileController.showPayPalMeInfo = false;
                Static.profileController.saveOwnProfile();
                Static.mainController.showTutorialIn(this, true);
            } else {

                // For APOZEPT and LINDA the selection screen opens normally. Every other pharmacy
                // type passes blockBack to the selection screen.
                if (Static.customizeController.pharmacyType == PharmacyType.APOZEPT || Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                    // simply switch to select pharmacy activity
                    startActivity(new Intent(this, SelectPharmacyActivity.class));
                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                } else {
                    // at this point the first time startup screens was presented to the user and the pharmacy gets not selectable
                    Intent intent = new Intent(this, SelectPharmacyActivity.class);
                    intent.putExtra("blockBack", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            }
        } else if(Static.orderController.lastPharmacy != null && ! Static.orderController.lastPharmacyAgreed){
            // A bound pharmacy whose terms are not yet agreed is handed to the terms screen
            // through scannedPharmacyInfo, with the noBack extra. This repeats on each resume
            // while lastPharmacyAgreed stays false.
            Intent intent = new Intent(this, PharmacyTermsActivity.class);
            Static.pharmacyController.scannedPharmacyInfo = Static.orderController.lastPharmacy;
            intent.putExtra("noBack", true);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        } else if(Static.profileController.isFirstStart && !Static.mainController.shownTutorial) {
            // Reached on a first start once the pharmacy checks above do not apply. The same flags
            // are switched off and saved before the tutorial.
            Static.mainController.mainTutorial = true;
            Static.profileController.showDeliveryServiceInfo = false;
            Static.profileController.showRepeatOrderStartUpInfo = false;
            Static.profileController.showProductSearchInfo = false;
            Static.profileController.showPayPalMeInfo = false;
            Static.profileController.saveOwnProfile();
            Static.mainController.showTutorialIn(this, true);
        } else if(Static.profileController.ownName == null || Static.profileController.ownName.equals("")){
            // A null or empty own name sends the user to the profile screen on each resume until a
            // name is set.
            startActivity(new Intent(this, SetProfileActivity.class));
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        } else if(Static.profileController.showLindaInformationStartup){
            // The flag is cleared and saved before the launch, so the Linda startup screen appears
            // only once.
            Static.profileController.showLindaInformationStartup = false;
            Static.profileController.saveOwnProfile();
            startActivity(new Intent(this, LindaInformationStartupActivity.class));
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }

        Static.mainController.checkedReferrerFile = true;

        // isFirstStart is cleared only after the chain above, so the tutorial branch still saw it
        // as true on this first resume. The stored referrer, if there is one, is checked only on
        // that resume.
        if(Static.profileController.isFirstStart){
            Static.profileController.isFirstStart = false;
            Static.profileController.saveOwnProfile();
            String referrerString = Static.profileController.getReferrer();
            if(referrerString!= null)
                Static.mainController.checkReferrer(referrerString);
        }

        // check the message count to show an indicator
        setMessageCount();

        // jump directly to the new order screen of the app
        boolean jumpToNewOrder = getIntent().getBooleanExtra("jumpToNewOrder", false);
        if(jumpToNewOrder){
            // only once: the intent stays with the activity and is read again on every resume
            getIntent().removeExtra("jumpToNewOrder");
            newOrderTapped(null);
        }

        // check if Linda Information Activity should be directly jumped into
        boolean jumpToLindaInformation = getIntent().getBooleanExtra("jumpToLindaInformation", false);
        // The extra stays in the intent, so the field is what prevents a second launch on later
        // resumes.
        if(jumpToLindaInformation && jumpedToLindaInformation == false){
            jumpedToLindaInformation = true;
            startActivity(new Intent(this, LindaInformationActivity.class));
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }

        // Each show method clears its flag on the main controller before starting its screen, so
        // every request is shown once.
        if(Static.mainController.pharmacyDeletedViewShouldBeShown)
            showPharmacyDeletedView();

        // ACTIVATED passes true to the payback screen, and any other value except NO passes false.
        if(Static.mainController.shouldShowPaybackView != ShowPaybackView.NO)
            showPharmacyPaybackView(Static.mainController.shouldShowPaybackView == ShowPaybackView.ACTIVATED);

        // check the pharmacy image and set it correctly
        if(myPharmacyImageTextTile != null && Static.orderController.lastPharmacy != null){
            // Copied into a final local so the anonymous callback can use it.
            final PharmacyInfo tempPharmacy = Static.orderController.lastPharmacy;

            // null, an empty string and the literal text "null" all count as no icon. The cache
            // key is the part after the last slash: a/b/icon.png gives icon.png. Without a slash,
            // lastIndexOf returns -1 and the whole string is used.
            if(tempPharmacy.chatIcon != null && !tempPharmacy.chatIcon.isEmpty() && !tempPharmacy.chatIcon.equals("null")) {
                String filename = tempPharmacy.chatIcon.substring(tempPharmacy.chatIcon.lastIndexOf("/") + 1);
                final Activity thisActivity = this;
                Static.cachedDownloader.getCachedFileFromURL(filename, tempPharmacy.chatIcon, new CachedDownloaderCallback() {
                    @Override
                    public void onCallback(final byte[] file) {
                        // A null file leaves the tile unchanged. Otherwise the bitmap is decoded
                        // and set inside runOnUiThread, because views may only be changed on the
                        // UI thread.
                        if (file != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap pharmacyIconBitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
                                    myPharmacyImageTextTile.setImage(pharmacyIconBitmap, null);
                                }
                            });
                        }
                    }
                });
            } else {

                // Without an icon, ADG shows the default pharmacy drawable and every other type
                // clears the image.
                if (Static.customizeController.pharmacyType == PharmacyType.ADG){
                    myPharmacyImageTextTile.setImage(null, R.drawable.ic_mypharmacy);
                } else {
                    myPharmacyImageTextTile.setImage(null, null);
                }
            }
        }

        // Exactly one of the digital affiliate and health tiles is shown. The affiliate tile
        // appears when the last pharmacy has a web shop URL that is not null, empty or "null";
        // otherwise the health tile appears.
        if(Static.orderController.lastPharmacy == null || Static.orderController.lastPharmacy.webShopUrl == null || Static.orderController.lastPharmacy.webShopUrl.equals("null") || Static.orderController.lastPharmacy.webShopUrl.isEmpty()){
            if(imageTextTileDigitalAffiliate != null) imageTextTileDigitalAffiliate.setVisibility(View.GONE);
            if(imageTextTileHealth != null) imageTextTileHealth.setVisibility(View.VISIBLE);
        } else {
            if(imageTextTileDigitalAffiliate != null) imageTextTileDigitalAffiliate.setVisibility(View.VISIBLE);
            if(imageTextTileHealth != null) imageTextTileHealth.setVisibility(View.GONE);
        }

    }

    /**
     * Clearing the flag first keeps the next resume from starting this screen again.
     */
    public void showPharmacyDeletedView(){
        Static.mainController.pharmacyDeletedViewShouldBeShown = false;

        Intent intent = new Intent(this, PharmacyDeletedActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * The request is reset to NO before the launch so that it is shown once; paybackStatus travels
     * as hasPayback.
     */
    public void showPharmacyPaybackView(boolean paybackStatus){

        Static.mainController.shouldShowPaybackView = ShowPaybackView.NO;

        Intent intent = new Intent(this, PharmacyPaybackChangedActivity.class);
        intent.putExtra("hasPayback", paybackStatus);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Ids of 0 or less, including a missing extra, are ignored, and an order id takes precedence
     * over a POM id. The POM id itself is not forwarded, only the isPom flag.
     */
    public void checkIntent(Intent tempIntent){
        int orderId = tempIntent.getIntExtra("showOrderId", 0);
        if(orderId > 0){
            Intent intent = new Intent(MainActivity.this, OrderChatActivity.class);
            intent.putExtra("orderId", orderId);
            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        } else {
            int pomId = tempIntent.getIntExtra("pom", 0);
            if(pomId > 0){
                Intent intent = new Intent(MainActivity.this, ProductDetailActivity.class);
                intent.putExtra("isPom", true);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }
        }

        String dataString = tempIntent.getDataString();
        if(dataString != null) {
            dataString = dataString.substring(dataString.indexOf("//")+2);
            Log.d("DATASTRING", dataString);
            ((MainApplication) getApplication()).analyseUrlString(dataString);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes the next onResume read this intent's extras through getIntent instead of
        // those of the launch intent.
        setIntent(intent);
        checkIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    public void setMessageCount(){
        // The badge shows the order controller's count of new messages. It runs on every resume
        // and on every order change.
        openOrdersImageTextTile.setMessageCount(Static.orderController.getNewMessagesCount());
    }

    public void newOrderTapped(View view){

        // If the current order already has items, the order overview opens; otherwise a new order
        // starts. The view argument is unused, which lets code call this with null.
        if(Static.orderController.actualOrderItems.size() > 0){
            Intent intent = new Intent(this, NewOrderOverviewActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, NewOrderActivity.class);
            startActivity(intent);
        }

        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);

    }

    public void orderTapped(View view){
        Intent intent = new Intent(this, OpenOrdersActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paybackTapped(View view){
        Intent intent = new Intent(this, PaybackOverviewLindaActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void helpTapped(View view){
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void myPharmacyTapped(View view){
        Intent intent = new Intent(this, MyPharmacyActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void digitalAffiliateTapped(View view){
        if(Static.orderController.lastPharmacy != null){
            // A missing pharmacy and a missing shop URL each show their own toast. Otherwise the
            // shop URL opens in whichever app handles ACTION_VIEW.
            if(Static.orderController.lastPharmacy.webShopUrl == null || Static.orderController.lastPharmacy.webShopUrl.equals("null") || Static.orderController.lastPharmacy.webShopUrl.isEmpty()){
                // there is no shop connected
                Toast.makeText(this, "Derzeit ist kein Onlineshop angebunden.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Static.orderController.lastPharmacy.webShopUrl));
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, "Der Zugang zum Onlineshop erfolgt nach Ihrer ersten Vorbestellung.", Toast.LENGTH_SHORT).show();
        }
    }

    public void healthTapped(View view){
        // Opens the same POM product detail screen as a pom extra in an incoming intent.
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("isPom",true);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paybackClicked(View view){

        Intent intent = new Intent(this, PaybackSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void eprescriptionClicked(View view){

        Intent intent = new Intent(this, EPrescriptionOverviewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    @Override
    public void orderChanged(OrderData tempOrder) {
        // Any order change refreshes the badge, whichever order it was.
        setMessageCount();
    }
}

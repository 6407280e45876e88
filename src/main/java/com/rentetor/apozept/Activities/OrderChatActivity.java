/*
 * Shows one order's chat with its pharmacy and lets the user send text and images into it.
 * onCreate looks up the order from the "orderId" extra and wires the views. setScrollView rebuilds
 * every row from the order's messages while holding the order controller's lock; it runs again on
 * resume, after each send, and when orderChanged reports this same order. While resumed, the
 * activity registers itself as Static.actualChatActivity and runs a timer that touches every row's
 * date each minute; onPause undoes both. Images come either from the camera, through a
 * FileProvider URI kept across recreation, or from a picker that may return several at once, and
 * each one goes to sendChatImage.
 */
package com.rentetor.apozept.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Order.OrderChangedInterface;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderMessage;
import com.rentetor.apozept.Controllers.Order.OrderMessageType;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.ChatRow;
import com.rentetor.apozept.Views.ChatRowDelegate;
import com.rentetor.apozept.Views.StandardHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the delegate for image and pickup-code taps inside chat rows, and receives order updates
 * through orderChanged.
 */
public class OrderChatActivity extends BaseActivity implements ChatRowDelegate, OrderChangedInterface {
    final String TAG = "ORDERCHATACTIVITY";
    public View contextView;
    public EditText editText;
    public OrderData orderData;
    ImageButton sendTextButton;
    ImageButton sendImageButton;
    ScrollView scrollView;
    LinearLayout scrollViewLayout;
    LinearLayout chatLayout;
    LinearLayout consentLayout;
    LinearLayout deletedLayout;
    StandardHeader header;
    TextView openTextView;
    /**
     * A new Timer is created in every onResume and cancelled in onPause, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer refreshTimer;
    /**
     * The rows currently on screen, in display order; setScrollView clears and refills it, and the
     * minute timer walks it.
     */
    private ArrayList<ChatRow> chatRows = new ArrayList<>();
    /**
     * photo and imageUri name the same camera target file: sendPhoto sets them, onActivityResult
     * reads them, and onSaveInstanceState carries them over recreation.
     */
    private File photo;
    private Uri imageUri;

    /**
     * These are activity-result codes; the permission request codes 1 to 3 below arrive through
     * onRequestPermissionsResult, so they don't clash with these.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int PICK_IMAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the keyboard hidden so it doesn't cover the chat until the user taps the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_order_chat);
        // A chat made anew while the camera was open still knows where the photo goes.
        if (savedInstanceState != null) {
            photo = (File) savedInstanceState.getSerializable("photo");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        editText = findViewById(R.id.editText);
        int orderId = getIntent().getIntExtra("orderId", -1);
        // The order object is shared with the order controller, so flags changed here (isNew,
        // deleted) are what saveOrders later writes.
        orderData = Static.orderController.ordersById.get(orderId);
        scrollView = findViewById(R.id.scrollView);
        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        header = findViewById(R.id.header);
        chatLayout = findViewById(R.id.chatLayout);
        consentLayout = findViewById(R.id.consentLayout);
        deletedLayout = findViewById(R.id.deletedLayout);

        // Both send buttons are looked up by name and may be absent from a layout; the context
        // menu is registered only when the image button exists.
        sendImageButton = (ImageButton)Helpers.getOptionalComponent("sendImageButton", this);
        sendTextButton = (ImageButton) Helpers.getOptionalComponent("sendTextButton", this);
        if(sendImageButton != null){
            registerForContextMenu(sendImageButton);
        }
        // getIdentifier returns 0 when the layout has no such id; openTextView then stays null and
        // the opening-hours note is skipped.
        int resId = getResources().getIdentifier("openTextView", "id", getPackageName());
        if(resId != 0){
             openTextView = (TextView)this.findViewById(resId);
        }
        setScrollView();

        // Layout changes, such as the keyboard shrinking the scroll view, would otherwise leave
        // the newest message out of sight.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollToBottom();
            }
        });
        PharmacyInfo pharmacyInfo = orderData.pharmacyInfo;
        // The icon URL is skipped when null, empty or the literal text "null".
        if (pharmacyInfo.chatIcon != null && !pharmacyInfo.chatIcon.isEmpty() && !pharmacyInfo.chatIcon.equals("null")) {
            String urlPath = pharmacyInfo.chatIcon;
            // The cache key is the last path segment, for example "img/x/icon.png" gives
            // "icon.png".
            String fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1);
            Static.cachedDownloader.getCachedFileFromURL(fileName, pharmacyInfo.chatIcon, new CachedDownloaderCallback() {
                @Override
                public void onCallback(final byte[] file) {
                    if(file != null){
                        // The download callback may run off the UI thread, so decoding and setting
                        // the header image are posted to the UI thread through
                        // Static.actualActivity.
                        Static.actualActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
                                header.setImage(bitmap);
                            }
                        });
                    }
                }
            });

        }

        if (sendTextButton != null) {
            editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Swaps the send icon between idle and active depending on whether the field
                    // holds any text.
                    if (s.length() == 0) {
                        sendTextButton.setImageDrawable(getDrawable(R.drawable.ic_chat_send));
                    } else {
                        sendTextButton.setImageDrawable(getDrawable(R.drawable.ic_chat_send_active));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Lets other code reach the visible chat; onPause clears it only if it still points at
        // this instance.
        Static.actualChatActivity = this;
        // Rebuilds at once with local data; the pharmacy reload below may rebuild again when it
        // returns.
        setScrollView();
        final Activity activity = this;
        Static.pharmacyController.loadPharmacyInfo(this.orderData.pharmacyInfo.pharmacyId, new PharmacyControllerLoadedPharmacyInfoCallback() {
            @Override
            public void onCallback(PharmacyInfo pharmacyInfo) {
                if (pharmacyInfo != null) {
                    // The orders are written only when the deleted flag actually changed, so a
                    // plain resume does not trigger a save; the rebuild on the UI thread then
                    // shows or hides the deleted panel.
                    if (!orderData.pharmacyInfo.deleted.equals(pharmacyInfo.deleted)) {
                        orderData.pharmacyInfo.deleted = pharmacyInfo.deleted;
                        Static.orderController.saveOrders();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setScrollView();
                        }
                    });
                }
            }
        });

        refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int t = 0; t < chatRows.size(); t++) {
                            ChatRow chatRow = chatRows.get(t);
                            chatRow.resetDate();
                        }
                    }
                });
            }
        };
        // Calls resetDate on every shown row on the UI thread, first one minute after resume and
        // then every 60000 ms until onPause cancels the timer.
        refreshTimer.scheduleAtFixedRate(refreshTask, 60000L, 60000L);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Guards against clearing the registration of another chat activity that resumed in the
        // meantime.
        if (Static.actualChatActivity == this)
            Static.actualChatActivity = null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera target so onActivityResult can still load the photo after the activity
        // is recreated.
        outState.putSerializable("photo", photo);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void sendTapped(View sendButton) {
        Log.d(TAG, "sendTapped");
        // An empty field sends nothing; after sending, the field is cleared and the list rebuilt
        // so the new message shows.
        if (editText.getText().length() > 0 ) {
            Static.orderController.sendChatMessage(orderData, editText.getText().toString());
            editText.setText("");
            this.setScrollView();
        }
    }

    public void albumTapped(View sendButton) {
        // Permission request codes are 1 for the image menu, 2 for the album and 3 for the camera;
        // once granted, onRequestPermissionsResult calls the same tap handler again with a null
        // view.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }else{
            sendFromAlbum();
        }
    }

    public void cameraTapped(View sendButton) {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
        }else{
            sendPhoto();
        }
    }

    public void imageTapped(View sendButton) {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }else{
            if(sendImageButton != null){
                sendImageButton.showContextMenu();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because each request asks for a single permission; a
        // denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case 1:
                    imageTapped(null);
                    break;
                case 2:
                    albumTapped(null);
                    break;
                case 3:
                    cameraTapped(null);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case TAKE_PICTURE:
                // takingImage is reset on every camera result, including a cancel.
                Static.takingImage = false;
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageUri;
                    // If the EXIF read fails, the orientation stays 0 and the rotation below is
                    // still applied with that value.
                    int orientation = 0;
                    try {
                        // EXIF data is read from the file path while the bitmap is loaded through
                        // the content URI; both point at the file set up in sendPhoto.
                        ExifInterface ei = new ExifInterface(photo.getAbsolutePath());
                        int orientationValue = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        orientation = DesignController.exifToDegrees(orientationValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try {
                        // Camera images are rotated but sent at their loaded size, whereas album
                        // images below are resized; a failure to load, rotate or send shows a
                        // toast.
                        bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                        bitmap = DesignController.rotateBitmap(bitmap, orientation);
                        Static.orderController.sendChatImage(orderData, bitmap);
                        this.setScrollView();
                    } catch (Exception e) {
                        Toast.makeText(this, "Bild konnte nicht geladen werden",
                                Toast.LENGTH_SHORT).show();
                        Log.e("Camera", e.toString());
                    }
                }
                break;
            case PICK_IMAGE:
                Static.takingImage = false;
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (data != null) {
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            // Multi-select pickers return items in ClipData, and a single pick
                            // comes through getData; if both are empty, nothing is sent.
                            ClipData clipData = data.getClipData();
                            if (clipData != null && clipData.getItemCount() > 0) {
                                for (int t = 0; t < clipData.getItemCount(); t++) {
                                    uris.add(clipData.getItemAt(t).getUri());
                                }
                            } else {
                                if (data.getData() != null) {
                                    uris.add(data.getData());
                                }
                            }
                            for (int t = 0; t < uris.size(); t++) {
                                Uri uri = uris.get(t);
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                // Each picked image is resized with limits of 1200 by 1200 before
                                // sending.
                                Bitmap shrunkenBitmap = DesignController.resizeBitmap(bitmap, 1200, 1200);
                                Static.orderController.sendChatImage(orderData, shrunkenBitmap);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Bild konnte nicht geladen werden",
                                Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Called by orderChanged; a full rebuild is how new messages appear.
     */
    public void newMessage() {
        this.setScrollView();
    }

    private void setScrollView() {
        try {
            // Views and chatRows are cleared first so that repeated rebuilds never duplicate rows.
            scrollViewLayout.removeAllViews();
            chatRows.clear();
            // The lock is held while the messages and their flags are read and changed; finally
            // releases it even if building a row throws.
            Static.orderController.lock();
            int chat = View.GONE;
            int consent = View.GONE;
            int deleted = View.GONE;
            // Consent decides between the chat panel and the consent panel; a deleted pharmacy
            // overrides both, but only when deletedLayout exists. For example, consents granted
            // with deleted == 1 leave only the deleted panel visible.
            if (Static.profileController.hasPharmacyConsents(this.orderData.pharmacyInfo.pharmacyId, this.orderData.pharmacyInfo.branches)) {
                chat = View.VISIBLE;
                consent = View.GONE;
            } else {

                chat = View.GONE;
                consent = View.VISIBLE;
            }
            if (this.orderData.pharmacyInfo.deleted == 1 && deletedLayout != null) {
                consent = View.GONE;
                chat = View.GONE;
                deleted = View.VISIBLE;
            }
            if(chatLayout != null) {
                chatLayout.setVisibility(chat);
            }
            if(consentLayout != null) {
                consentLayout.setVisibility(consent);
            }
            if(deletedLayout != null) {
                deletedLayout.setVisibility(deleted);
            }
            this.header.infoTextView.setText(this.orderData.getLastStatus().getDescription());
            // The first row is always the order itself, styled as an underlined user entry;
            // tapping it opens the order overview.
            ChatRow orderRow = new ChatRow(this);
            OrderMessage orderMessage = this.orderData.getMyOrderChatMessage();
            orderRow.setOrderMessage(orderMessage, this.orderData);
            this.scrollViewLayout.addView(orderRow);
            chatRows.add(orderRow);
            orderRow.chatTextView.setText(Html.fromHtml("<u>Meine Bestellung</u>"));
            orderRow.chatTextView.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.colorChatUser));
            final Activity activity = this;
            orderRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, OrderOverviewActivity.class);
                    intent.putExtra("orderId", orderData.orderId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            });

            boolean readThemAll = false;
            boolean discountShowed = false;
            for (OrderMessage message : this.orderData.messages) {
                ChatRow chatRow = new ChatRow(this);
                this.chatRows.add(chatRow);
                chatRow.delegate = this;
                chatRow.setOrderMessage(message, this.orderData);
                // Showing a message marks it read; readThemAll makes the recount and save happen
                // once after the loop rather than once per message.
                if (message.isNew) {
                    message.isNew = false;
                    readThemAll = true;
                }
                // Pickup-code rows also open the order overview when tapped, on top of the
                // delegate callbacks.
                if (message.type == OrderMessageType.PICKUPCODE) {
                    final Activity pickupActivity = this;
                    chatRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(pickupActivity, OrderOverviewActivity.class);
                            intent.putExtra("orderId", orderData.orderId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                        }
                    });
                }
                scrollViewLayout.addView(chatRow);
                // The payback row is inserted once, right after the first ORDERSTATUS message
                // whose state number lies between 30 and 50 inclusive, and only when the pharmacy
                // has payback enabled and the stored number has exactly 13 characters. For
                // example, states 20, 30 and 40 give one payback row, after 30.
                if(message.type == OrderMessageType.ORDERSTATUS
                        && message.orderState.getNumVal() >= 30
                        && message.orderState.getNumVal() <= 50
                        && !discountShowed
                        && this.orderData.pharmacyInfo.paybackEnabled == 1
                        && Static.profileController.eanPaybackNumber != null
                        && Static.profileController.eanPaybackNumber.length() == 13){
                    discountShowed = true;
                    chatRow = new ChatRow(this);
                    orderMessage = this.orderData.getPaybackOrderChatMessage();
                    chatRow.setOrderMessage(orderMessage, this.orderData);
                    this.scrollViewLayout.addView(chatRow);
                    this.chatRows.add(chatRow);
                }
            }
            // When isOpen returns 0, the opening info plus a note about slower handling is
            // appended as the last row.
            if(openTextView != null && this.orderData.pharmacyInfo.isOpen() == 0){
                openTextView.setText(orderData.pharmacyInfo.getOpeningInfo(true, false).openingInfo + " Die Bearbeitung kann daher länger als gewöhnlich dauern.");
                this.scrollViewLayout.addView(openTextView);
            }

            if (readThemAll) {
                this.orderData.calcNewMessageCount();
                Static.orderController.saveOrders();
            }
            this.scrollToBottom();
        } finally {
            Static.orderController.unlock();
        }
    }

    public void scrollToBottom() {
        // Posting defers the scroll until after the pending layout pass, so fullScroll sees the
        // height with the new rows.
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void imageClicked(OrderMessage orderMessage) {
        Intent intent = new Intent(this, ShowLargeImageActivity.class);
        intent.putExtra("fileName", orderMessage.fileName);
        // The order's chat key and the message's iv are passed as base64 text, or null, along with
        // the file name.
        intent.putExtra("aesKey", MainController.base64EncodeOrNull(this.orderData.aesChatKey));
        intent.putExtra("iv", MainController.base64EncodeOrNull(orderMessage.iv));
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    @Override
    public void pickupCodeClicked(String pickupCode) {
        Intent intent = new Intent(this, PickupCodeActivity.class);
        intent.putExtra("pickupCode", pickupCode);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }


    @Override
    public void orderChanged(OrderData changedOrderData) {
        // Updates for other orders are ignored.
        if (changedOrderData.orderId == orderData.orderId)
            this.newMessage();
    }

    public void consentLayoutClicked(View sender) {
        Intent intent = new Intent(this, PharmacyTermsActivity.class);
        // The terms screen reads the pharmacy from the shared scannedPharmacyInfo field, so it is
        // set before starting that screen; goBack is passed as true.
        Static.pharmacyController.scannedPharmacyInfo = orderData.pharmacyInfo;
        intent.putExtra("goBack", true);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The same image menu serves the image button; its items are handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.add_image_menu, menu);
    }

    public void sendPhoto(){
        Static.takingImage = true;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is fixed and lives in the first external files directory, so each capture
        // overwrites the previous one; the URI uses the package name plus ".provider" as its
        // FileProvider authority.
        photo = new File(ContextCompat.getExternalFilesDirs(this,null)[0], "cameraPic.jpg");
        imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, TAKE_PICTURE);
    }

    public void sendFromAlbum(){
        // Unlike sendPhoto, this sets takingImage to false before starting the picker.
        Static.takingImage = false;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser result returns with PICK_IMAGE and is read in onActivityResult.
        startActivityForResult(Intent.createChooser(intent,"Bild aus Album auswählen"),PICK_IMAGE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items other than the two image actions go to the default handling.
        switch (item.getItemId()) {
            case R.id.takePicture:
                this.sendPhoto();
                return true;
            case R.id.selectPicture:
                this.sendFromAlbum();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

}

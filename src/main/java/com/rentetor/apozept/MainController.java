/*
 * Holds the app-wide date helpers and the actions screens call to open product, tutorial and photo
 * screens, turn picked images into encrypted order items and react to pharmacy changes. initData
 * registers this instance in Static.mainController and then loads keys, profile, orders, login
 * data, prescriptions and pom data in a fixed order, starting the connection once login data is
 * loaded; a flag makes repeat calls return at once. Most methods read and write the shared
 * controllers on Static, chiefly orderController.actualOrderItems, which both the image import and
 * the order copy fill. The flags pharmacyDeletedViewShouldBeShown and shouldShowPaybackView record
 * a view for MainActivity when another activity is in front.
 */
package com.rentetor.apozept;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import com.rentetor.apozept.Activities.NewOrderOverviewActivity;
import com.rentetor.apozept.Activities.ProductDetailActivity;
import com.rentetor.apozept.Activities.ScannedProductActivity;
import com.rentetor.apozept.Activities.SizedCameraPhotoActivity;
import com.rentetor.apozept.Activities.TutorialActivity;
import com.rentetor.apozept.Activities.TutorialActivityAdg;
import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Controllers.Order.ShowPaybackView;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MainController {
    /**
     * The 'Z' is quoted, so it is matched as literal text, not read as a zone; it marks UTC, so
     * the standard parser is set to UTC below. SimpleDateFormat is not synchronized, so these
     * shared instances must be used from one thread at a time.
     */
    public static DateFormat standardDateFormatParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        standardDateFormatParser.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Used by parseDate only when the standard pattern fails; no zone is set on it, so it reads
     * text in the device's default time zone.
     */
    public static DateFormat fallbackDateFormatParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Request codes given to startActivityForResult by the album pickers; analyseActivityResult
     * checks the returned code against both and uses it to tag each image as a product or
     * prescription photo.
     */
    public static final int PICK_IMAGE = 101;
    public static final int PICK_PRESCRIPTION = 102;

    /**
     * Both display formats use the default locale and time zone, unlike standardDateFormatParser,
     * which is fixed to UTC.
     */
    public static DateFormat chatDateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
    public static DateFormat openOrdersDateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");

    /**
     * Set only at the end of initData, so the loading sequence runs at most once per instance.
     */
    boolean initialized = false;

    public boolean isInBackground = false;
    public boolean mainTutorial = false;

    /**
     * Static declares only static members, so this instance carries no state of its own.
     */
    Static holdStatic = new Static();

    public boolean checkedReferrerFile = false;
    public boolean shownTutorial = false;

    public boolean pharmacyDeletedViewShouldBeShown = false;
    /**
     * Payback view waiting for MainActivity, set by checkPharmacyChanges when another activity is
     * in front; NO means nothing is waiting.
     */
    public ShowPaybackView shouldShowPaybackView = ShowPaybackView.NO;

    public long timeDiffToServer = 0;

    /**
     * Order matters: the RSA and AES keys come first, then profile and orders, then login data
     * before connect(), so the connection starts with that data loaded; prescriptions and pom data
     * load after connect() returns.
     */
    void initData() {
        if (initialized == true) {
            return;
        }

        // Set before any load below, so code run by those loads can already reach this instance
        // through Static.mainController.
        Static.mainController = this;

        // Let create a key, if it wasn't created yet
        Static.securityController.loadOrCreateRSAKey();

        FileController.loadOrCreateAesKey();

        // Loading basic profile data before starting connection controller
        Static.profileController.loadOwnProfile();

        Static.orderController.loadOrders();

        Static.connectionController.loadLoginData();
        Static.connectionController.connect();

        Static.ePrescriptionController.loadPrescriptions();

        Static.pomController.loadPomData();

        // Reached only if every load returns; if one throws, the flag stays false and the next
        // call starts the whole sequence again.
        initialized = true;
    }

    // Static helper stuff
    public static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        try {
            return standardDateFormatParser.parse(dateString);
        } catch (Exception e) {
            try {
                return fallbackDateFormatParser.parse(dateString);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Writes the same pattern the first parser in parseDate reads, always with milliseconds and a
     * literal Z, in UTC, so parseDate turns the result back into the same instant.
     */
    public static String formatDateOrNull(Date date) {
        if (date == null) {
            return null;
        }

        return standardDateFormatParser.format(date);
    }

    /**
     * Builds a German label by age: up to 60 seconds 'jetzt', up to an hour whole minutes rounded
     * down, then 'heute' or 'gestern' by calendar day, then a weekday name for about four days,
     * then day and month, adding the year only when it differs. For example 150 seconds gives
     * floor(2.5) = 'vor 2 min'. The date must not be null.
     */
    public static String standardDateString(Date date) {
        Date currentDate = new Date();

        // A date in the future makes this negative, so seconds is at most 60 and the label is
        // 'jetzt'.
        long diff = currentDate.getTime() - date.getTime();

        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        if (seconds <= 60) {
            return "jetzt";
        } else if (seconds <= 3600)  {
            return "vor " + (int)Math.floor((double)seconds / 60) + " min";
        }

        Calendar currentCalendar = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);
        dateCalendar.setTime(date);

        // Day of year and year must both match; day of year alone would also match the same day in
        // another year.
        if ((currentCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) &&
                (currentCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR))) {
            return "heute " + new SimpleDateFormat("HH:mm").format(date);
        }

        // Calendar.add rolls over month and year ends, so on the first day of a year 'yesterday'
        // is the last day of the previous year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, -1);

        if ((cal.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) &&
                (cal.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR))) {
            return "gestern " + new SimpleDateFormat("HH:mm").format(date);
        }

        // Seconds from the date's own midnight to its time; adding four days gives the cutoff. A
        // date at 06:00 gives 21600 + 345600 = 367200, so it is shown by weekday while less than
        // 367200 seconds old.
        long secondsFromMidnight = (dateCalendar.get(Calendar.HOUR_OF_DAY) * 3600) + (dateCalendar.get(Calendar.MINUTE) * 60) + dateCalendar.get(Calendar.SECOND);
        long secondsDiffToMidnight = secondsFromMidnight + 86400 * 4;
        if (seconds < secondsDiffToMidnight) {
            // Locale.GERMANY makes the weekday name German like the other labels; the remaining
            // patterns hold only digits.
            return new SimpleDateFormat("EEEE HH:mm", Locale.GERMANY).format(date);
        }

        if (currentCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)) {
            return new SimpleDateFormat("dd.MM. HH:mm").format(date);
        }

        return new SimpleDateFormat("dd.MM.yy HH:mm").format(date);
    }

    /**
     * NO_WRAP keeps the output on one line without line breaks, as needed for the key and IV
     * extras in showScannedProduct.
     */
    public static String base64EncodeOrNull(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes with the same flag as base64EncodeOrNull; malformed input makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public static byte[] base64DecodeOrNull(String string) {
        if (string == null) {
            return null;
        }

        return Base64.decode(string, Base64.NO_WRAP);
    }

    /**
     * Scales by the activity's display density, e.g. 16 dp on a screen with density 2.0 gives 32.0
     * px.
     */
    public static float getPXFromDP(int dp, Activity activity) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * Opens the scanned-product screen in view-only mode, passing the item's file name together
     * with its AES key and IV as Base64 strings.
     */
    public void showScannedProduct(Activity activity, OrderItem orderItem) {
        Intent scanProductIntent = new Intent(activity, ScannedProductActivity.class);

        // Keeps everything after the first 'Name: ' label and strips newlines, e.g. 'PZN:
        // 123\nName: Foo\n' gives 'Foo'. Without the label indexOf returns -1, so the cut starts
        // at index 5.
        String name = orderItem.text.substring(orderItem.text.indexOf("Name: ") + 6);
        name = name.replaceAll("\n", "");

        scanProductIntent.putExtra("onlyView", true);
        scanProductIntent.putExtra("pzn", orderItem.metaInfoPzn);
        scanProductIntent.putExtra("name", name);
        scanProductIntent.putExtra("fileName", orderItem.fileName);
        scanProductIntent.putExtra("aesKey", base64EncodeOrNull(orderItem.aesKey));
        scanProductIntent.putExtra("iv", base64EncodeOrNull(orderItem.iv));

        activity.startActivity(scanProductIntent);
        activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void showProductDetail(Activity activity, OrderItem orderItem) {
        Intent productDetailIntent = new Intent(activity, ProductDetailActivity.class);

        // The whole item travels as one extra, so OrderItem must be Serializable or Parcelable for
        // putExtra to accept it.
        productDetailIntent.putExtra("orderItem", orderItem);

        activity.startActivity(productDetailIntent);
        activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Reads a pid from a query-style referrer such as 'a=b&pid=42' and, only when no last pharmacy
     * is stored, fetches that pharmacy and saves it. Pairs that do not split into exactly two
     * parts are skipped, and a later pid pair overrides an earlier one.
     */
    public void checkReferrer(String referrer) {
        Log.d("MainController", "CheckReferrer");
        Log.d("MainController", referrer);

        // An existing last pharmacy is never replaced by a referrer.
        if (Static.orderController.lastPharmacy != null) {
            return;
        }

        String[] tokens = referrer.split("&");
        String pid = "";

        for (int i = 0; i < tokens.length; i++) {
            String[] data = tokens[i].split("=");
            if (data.length == 2) {
                if (data[0].equals("pid")) {
                    pid = data[1];
                }
            }
        }

        // No request is made when no usable pid pair was found.
        if (pid.length() > 0) {
            Static.connectionController.getPharmacyInfo(pid, new CCPharmacyInfoCallback() {
                @Override
                public void onCallback(Integer errorCode, PharmacyInfo pharmacyInfo) {
                    // With no pharmacy info nothing is stored, and the error code is not used.
                    if (pharmacyInfo != null) {
                        Static.orderController.lastPharmacy = pharmacyInfo;
                        Static.orderController.saveOrders();
                    }
                }
            });
        }
    }

    /**
     * LINDA and ADG each get their own tutorial activity and any other type the default one; all
     * three start with tutorialIndex 0.
     */
    public void showTutorialIn(Activity activity, Boolean noBackOnFirstScreen) {
        Intent tutorialIntent;
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            tutorialIntent = new Intent(activity, TutorialActivityLinda.class);
        } else if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            tutorialIntent = new Intent(activity, TutorialActivityAdg.class);
        } else {
            tutorialIntent = new Intent(activity, TutorialActivity.class);
        }

        tutorialIntent.putExtra("tutorialIndex", 0);
        tutorialIntent.putExtra("noBackOnFirstScreen", noBackOnFirstScreen);

        activity.startActivity(tutorialIntent);
        activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * From API 21 the builder uses the platform Material alert theme; older versions get the
     * builder's default theme.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        }

        return new AlertDialog.Builder(activity);
    }

    /**
     * Lets the user pick one or more images; the result comes back to the activity with
     * PICK_PRESCRIPTION and is handled by analyseActivityResult when the activity forwards it.
     */
    public void uploadPrescriptionAlbum(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent,"Bild aus Album auswählen"), PICK_PRESCRIPTION);
    }

    /**
     * Starts the camera screen without a request code, so its result does not pass through
     * analyseActivityResult; the prescription extra is the only difference from uploadImagePhoto.
     */
    public void uploadPrescriptionPhoto(Activity activity, Boolean goBackOnSave) {
        Intent intent = new Intent(activity, SizedCameraPhotoActivity.class);
        intent.putExtra("prescription", true);
        intent.putExtra("goBackOnSave", goBackOnSave);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void uploadImageAlbum(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent,"Bild aus Album auswählen"), PICK_IMAGE);
    }

    public void uploadImagePhoto(Activity activity, Boolean goBackOnSave) {
        Intent intent = new Intent(activity, SizedCameraPhotoActivity.class);
        intent.putExtra("goBackOnSave", goBackOnSave);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Turns picked images into new order items: each bitmap goes through resizeBitmap with 1200 by
     * 1200, gets a 196 by 196 thumbnail, is compressed as JPEG at quality 80, encrypted with the
     * item's aesKey and iv, saved under a random UUID file name and added to actualOrderItems with
     * quantity 1.
     */
    public void analyseActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Boolean goBackOnSave) {
        // Other request codes, cancelled picks and a null intent fall through with no effect.
        if ((requestCode == PICK_IMAGE || requestCode == PICK_PRESCRIPTION) && resultCode == Activity.RESULT_OK && data != null) {
            try {
                ArrayList<Uri> uriList = new ArrayList<>();

                // Several picks arrive in ClipData, while a single pick may only set getData, so
                // both are checked, ClipData first when it has items.
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        uriList.add(uri);
                    }
                } else {
                    if (data.getData() != null) {
                        uriList.add(data.getData());
                    }
                }

                for (int index = 0; index < uriList.size(); index++) {
                    Uri uri = uriList.get(index);

                    // Any failure here, such as an unreadable URI, jumps to the catch: items
                    // already added stay in the list and the navigation below is skipped.
                    Bitmap fullImage = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);

                    OrderItem orderItem = new OrderItem();
                    orderItem.type = "jpg";

                    fullImage = DesignController.resizeBitmap(fullImage, 1200, 1200);

                    orderItem.fileName = UUID.randomUUID().toString();
                    // The thumbnail is made from the already scaled image, not the original
                    // bitmap.
                    orderItem.thumbnail = DesignController.resizeBitmap(fullImage, 196, 196);
                    if (requestCode == PICK_PRESCRIPTION) {
                        orderItem.metaInfoImageType = "prescriptionPhoto";
                    } else {
                        orderItem.metaInfoImageType = "productPhoto";
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    fullImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] byteArray = baos.toByteArray();
                    // Only the encrypted bytes are written to the file; the thumbnail stays in
                    // memory on the item.
                    byteArray = Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.iv, byteArray);

                    FileController.saveFile(orderItem.fileName, byteArray);

                    orderItem.quantity = 1;
                    Static.orderController.actualOrderItems.add(orderItem);
                }

                // goBackOnSave returns to the previous screen; otherwise the order overview opens
                // on top of it.
                if (goBackOnSave) {
                    activity.onBackPressed();
                } else {
                    activity.startActivity(new Intent(activity, NewOrderOverviewActivity.class));
                    activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares stored and fresh pharmacy info: deleted going from 0 to 1, or linda being 0 in the
     * new info, asks for the deleted view, and a change in the payback field asks for the payback
     * view. Each view is shown at once when MainActivity is current, otherwise only its flag is
     * set. LINDA compares payback, every other type paybackEnabled.
     */
    public void checkPharmacyChanges(PharmacyInfo oldInfo, PharmacyInfo info) {
        if ((oldInfo.deleted == 0 && info.deleted == 1) || (info.linda == 0)) {
            if (Static.actualActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)Static.actualActivity;
                mainActivity.showPharmacyDeletedView();
            } else {
                Static.mainController.pharmacyDeletedViewShouldBeShown = true;
            }
        }

        boolean payback = false;
        boolean paybackChanged = false;

        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            // Only a change counts; a new value of 1 means payback on, any other value off.
            if (oldInfo.payback.equals(info.payback)) {
                paybackChanged = false;
            } else {
                paybackChanged = true;

                if (info.payback == 1) {
                    payback = true;
                } else {
                    payback = false;
                }
            }
        } else {
            if (oldInfo.paybackEnabled.equals(info.paybackEnabled)) {
                paybackChanged = false;
            } else {
                paybackChanged = true;

                if (info.paybackEnabled == 1) {
                    payback = true;
                } else {
                    payback = false;
                }
            }
        }

        if (paybackChanged) {
            if (Static.actualActivity instanceof MainActivity) {
                // The pending value is reset to NO because the view is shown directly, so an
                // earlier pending state is cleared.
                Static.mainController.shouldShowPaybackView = ShowPaybackView.NO;
                MainActivity mainActivity = (MainActivity) Static.actualActivity;
                mainActivity.showPharmacyPaybackView(payback);
            } else {
                if (payback) {
                    Static.mainController.shouldShowPaybackView = ShowPaybackView.ACTIVATED;
                } else {
                    Static.mainController.shouldShowPaybackView = ShowPaybackView.DEACTIVATED;
                }
            }
        }
    }

    /**
     * Returns true at the first item that is not a prescription photo, counting items with no
     * image type; an order of only prescription photos, or with no items, gives false. The id must
     * be present in ordersById.
     */
    public boolean checkIfAtLeastOneValidOrderItem(int orderId) {
        OrderData orderData = Static.orderController.ordersById.get(orderId);

        for (int index = 0; index < orderData.orderItems.size(); index++) {
            OrderItem orderItem = orderData.orderItems.get(index);

            if (orderItem.metaInfoImageType == null || !orderItem.metaInfoImageType.equals("prescriptionPhoto")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the current items with copies of the order's items, leaving out prescription photos
     * and setting the flag instead. A copy gets its own copy of the item's file, so deleting the
     * stored order leaves the new one intact. This method only ever sets the flag to true.
     */
    public void copyOrderAsNewOrder(int orderId) {
        OrderData orderData = Static.orderController.ordersById.get(orderId);

        // Current items are dropped before copying; their stored files are not deleted here.
        Static.orderController.actualOrderItems.clear();

        for (int index = 0; index < orderData.orderItems.size(); index++) {
            OrderItem orderItem = orderData.orderItems.get(index);

            if (orderItem.metaInfoImageType != null && orderItem.metaInfoImageType.equals("prescriptionPhoto")) {
                Static.orderController.actualOrderHadPrescriptionAfterCopy = true;
            } else {
                OrderItem newOrderItem = new OrderItem(orderItem);
                if (orderItem.fileName != null) {
                    newOrderItem.fileName = UUID.randomUUID().toString();
                    FileController.saveFile(newOrderItem.fileName, FileController.loadFile(orderItem.fileName));
                }
                Static.orderController.actualOrderItems.add(newOrderItem);
            }
        }
    }
}

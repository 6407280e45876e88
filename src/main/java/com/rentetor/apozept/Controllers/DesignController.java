/*
 * Builds the on-screen list of order items and provides bitmap helpers for scaling, rotating and
 * reading EXIF rotation. addOrderItemsToScrollView creates one OrderItemView per item. It first
 * sets each view to a known visibility state, then shows the sub-views that match the item's type
 * ("text" or "jpg") and its data, then toggles the delete controls and the bottom divider.
 * Thumbnails are loaded into the OrderItem only when missing, so they are reused on later calls.
 * exifToDegrees turns an EXIF orientation into the angle that rotateBitmap takes.
 */
package com.rentetor.apozept.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.Views.OrderItemView;
import com.rentetor.apozept.Views.OrderItemViewDelegate;

import java.util.ArrayList;

public class DesignController {
/**
 * Appends the new views after any children already in containerView and gives each view the same
 * delegate. Every item's type must be non-null, because compareTo is called on it.
 */
public static void addOrderItemsToScrollView (
    Activity activity,
    ArrayList<OrderItem> orderItems,
    LinearLayout containerView,
    boolean showDeleteButtons,
    final boolean showDoneButton,
    OrderItemViewDelegate callback
) {
    //Add items
    int i = 0;
    // The counter i lets the loop tell which item is last, so that item's divider line can be
    // hidden.
    for (OrderItem oi : orderItems) {
        final OrderItemView oiv = new OrderItemView(activity);
        oiv.delegate = callback;
        oiv.orderItem = oi;
        oiv.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Each view starts with only textView showing. An item whose type is neither "text" nor
        // "jpg" keeps that state, and its text is never set here.
        oiv.textView.setVisibility(View.VISIBLE);
        oiv.productNameTextView.setVisibility(View.GONE);
        oiv.productPznTextView.setVisibility(View.GONE);
        oiv.productEanTextView.setVisibility(View.GONE);
        oiv.productUnitTextView.setVisibility(View.GONE);
        oiv.imageView.setVisibility(View.GONE);
        oiv.quantityLayout.setVisibility(View.GONE);
        oiv.quantityOnlyLayout.setVisibility(View.GONE);

        if (oi.type.compareTo("text") == 0) {
            // A product name switches the view from free text to product lines. The PZN, EAN and
            // unit lines each appear only when their own data is present.
            if (!TextUtils.isEmpty(oi.productName)) {
                oiv.textView.setVisibility(View.GONE);
                oiv.productNameTextView.setText(oi.productName);
                oiv.productNameTextView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(oi.metaInfoPzn)) {
                    oiv.productPznTextView.setText("PZN: " + oi.metaInfoPzn);
                    oiv.productPznTextView.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(oi.metaInfoEan)) {
                    oiv.productEanTextView.setText("EAN: " + oi.metaInfoEan);
                    oiv.productEanTextView.setVisibility(View.VISIBLE);
                }
                // The unit line needs both values, e.g. quantity "2" and unit "Stk" give "2 Stk".
                // If either value is empty, the line stays hidden.
                if (!TextUtils.isEmpty(oi.productQuantity) && !TextUtils.isEmpty(oi.productUnit)) {
                    oiv.productUnitTextView.setText(oi.productQuantity + " " + oi.productUnit);
                    oiv.productUnitTextView.setVisibility(View.VISIBLE);
                }
            } else {
                oiv.textView.setText(oi.text);
                oiv.textView.setVisibility(View.VISIBLE);
            }

            // A text item with an attached file also shows its thumbnail as a 64dp square.
            if (oi.fileName != null) {
                if (oi.thumbnail == null) {
                    oi.loadThumbnail();
                }
                oiv.imageView.setImageBitmap(oi.thumbnail);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)oiv.imageView.getLayoutParams();
                layoutParams.height = (int)MainController.getPXFromDP(64, activity);
                layoutParams.width = (int)MainController.getPXFromDP(64, activity);
                oiv.imageView.setLayoutParams(layoutParams);

                oiv.imageView.setVisibility(View.VISIBLE);
            }
            // Searched or scanned products get editable quantity controls when the list is
            // editable (delete buttons shown), otherwise a read-only quantity.
            if (oi.isSearchedProduct || oi.isScannedProduct) {
                if (showDeleteButtons) {
                    oiv.quantityLayout.setVisibility(View.VISIBLE);
                } else {
                    oiv.quantityOnlyLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (oi.type.compareTo("jpg") == 0) {
            if (oi.thumbnail == null) {
                oi.loadThumbnail();
            }
            oiv.textView.setVisibility(View.GONE);
            oiv.imageView.setImageBitmap(oi.thumbnail);
            // Portrait images, taller than they are wide, are held to a 120dp height. Landscape
            // images keep the layout's own height. The thumbnail must be non-null after loading,
            // or getHeight throws.
            if (oi.thumbnail.getHeight() > oi.thumbnail.getWidth()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)oiv.imageView.getLayoutParams();
                layoutParams.height = (int)MainController.getPXFromDP(120, activity);
                oiv.imageView.setLayoutParams(layoutParams);
            }
            oiv.imageView.setVisibility(View.VISIBLE);
            // Only photos with a type set that is not "prescriptionPhoto" get quantity controls. A
            // null type gets none.
            if (oi.metaInfoImageType != null && !oi.metaInfoImageType.equals("prescriptionPhoto")) {
                if (showDeleteButtons) {
                    oiv.quantityLayout.setVisibility(View.VISIBLE);
                } else {
                    oiv.quantityOnlyLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Each close control is toggled only when the view has it.
        if (showDeleteButtons) {
            if (oiv.closeButton != null) {
                oiv.closeButton.setVisibility(View.VISIBLE);
            }
            if (oiv.closeImageView != null) {
                oiv.closeImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (oiv.closeButton != null) {
                oiv.closeButton.setVisibility(View.GONE);
            }
            if (oiv.closeImageView != null) {
                oiv.closeImageView.setVisibility(View.GONE);
            }
        }

        oiv.showQuantity();

        containerView.addView(oiv);

        //Remove line from the last item
        i++;
        // For three items, i reaches 3 on the third pass, so only that view loses its divider.
        if (i == orderItems.size()) {
            if (oiv.bottomLineView != null) {
                oiv.bottomLineView.setVisibility(View.GONE);
            }
        } else {
            if (oiv.bottomLineView != null) {
                oiv.bottomLineView.setVisibility(View.VISIBLE);
            }
        }
    }
}

/**
 * Non-positive bounds return the input unchanged. A wide box (ratioMax > 1) keeps maxHeight and
 * derives the width; otherwise maxWidth is kept and the height derived. E.g. 200x400 into 300x200
 * gives 100x200, and 400x200 into 200x300 gives 200x100.
 */
public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
    if (maxHeight > 0 && maxWidth > 0) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioBitmap = (float) width / (float) height;
        float ratioMax = (float) maxWidth / (float) maxHeight;

        int finalWidth = maxWidth;
        int finalHeight = maxHeight;
        if (ratioMax > 1) {
            finalWidth = (int) ((float)maxHeight * ratioBitmap);
        } else {
            finalHeight = (int) ((float)maxWidth / ratioBitmap);
        }
        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }
    return bitmap;
}

/**
 * An angle of 0 returns the same instance. Any other angle builds a new filtered bitmap, and
 * createBitmap sizes it to the rotated bounds.
 */
public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
    if (rotationAngleDegree == 0) {
        return bitmap;
    }

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Rotate by the given angle
    Matrix mtx = new Matrix();
    mtx.postRotate(rotationAngleDegree);
    return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
}

/**
 * Maps the EXIF rotation tags to clockwise degrees. Every other value, including normal and
 * flipped orientations, gives 0.
 */
public static int exifToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
    return 0;
}
}

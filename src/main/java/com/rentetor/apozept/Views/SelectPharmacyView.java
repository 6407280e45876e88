/*
 * Renders one pharmacy row: name, address, distance, opening state, badge icons and an optional
 * remotely loaded icon. Layout and styling vary with Static.customizeController.pharmacyType. init
 * inflates select_pharmacy_view, binds the required children by R.id and looks up the optional
 * ones by name, so those fields stay null when the inflated layout lacks them; setPharmacyInfo
 * therefore null-checks them. setPharmacyInfo stores the info, fills the views and attaches click
 * listeners that start the delivery-service and PayPal.me info activities through
 * Static.actualActivity. The icon bytes come from Static.cachedDownloader and are applied on the
 * UI thread.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Activities.DeliveryServiceActivity;
import com.rentetor.apozept.Activities.PayPalMeInfoActivity;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.OpeningInfo;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import java.text.DecimalFormat;

public class SelectPharmacyView extends LinearLayout {
    public TextView nameTextView;
    public TextView addressTextView;
    public TextView cityTextView;
    public TextView distanceValueTextView;
    public TextView distanceUnitTextView;
    public TextView openingInfoTextView;
    public LinearLayout linearLayout;
    public LinearLayout distanceLayout;
    public ImageView paybackImageView;
    public ImageView deliveryServiceImageView;
    public ImageView paypalMeImageView;
    public ImageView pharmacyImageView;
    public View bottomLine;
    /**
     * The info passed to the most recent setPharmacyInfo call; it is null until that method runs.
     */
    public PharmacyInfo pharmacyInfo;
    /**
     * Looked up by name in init, so it can be null; only the ADG branch of setPharmacyInfo reads
     * it.
     */
    LinearLayout mainView;

    public SelectPharmacyView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SelectPharmacyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SelectPharmacyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.select_pharmacy_view, this);

        linearLayout = findViewById(R.id.linearLayout);
        nameTextView = findViewById(R.id.textViewName);
        addressTextView = findViewById(R.id.textViewAddress);
        distanceUnitTextView = findViewById(R.id.textViewDistanceUnit);
        distanceValueTextView = findViewById(R.id.textViewDistanceValue);
        openingInfoTextView = findViewById(R.id.openingInfoTextView);

        // getIdentifier returns 0 when the package has no id with that name, and the field then
        // stays null, which lets the same class work with layouts that lack some of these
        // children.
        int id = getResources().getIdentifier("textViewCity", "id", context.getPackageName());
        if (id != 0)
            cityTextView=findViewById(id);

        id = getResources().getIdentifier("distanceLayout", "id", context.getPackageName());
        if (id != 0)
            distanceLayout=findViewById(id);

        id = getResources().getIdentifier("paybackImageView", "id", context.getPackageName());
        if (id != 0)
            paybackImageView= findViewById(id);

        id = getResources().getIdentifier("deliveryServiceImageView", "id", context.getPackageName());
        if (id != 0)
            deliveryServiceImageView= findViewById(id);

        id = getResources().getIdentifier("pharmacyImageView", "id", context.getPackageName());
        if (id != 0)
            pharmacyImageView= findViewById(id);

        id = getResources().getIdentifier("bottomLine", "id", context.getPackageName());
        if (id != 0)
            bottomLine= findViewById(id);

        id = getResources().getIdentifier("mainView", "id", context.getPackageName());
        if (id != 0)
            mainView= findViewById(id);

        id = getResources().getIdentifier("paypalMeImageView", "id", context.getPackageName());
        if (id != 0)
            paypalMeImageView= findViewById(id);
    }

    /**
     * Must be called after construction; it assumes nameTextView and addressTextView exist. It
     * sets the address first, because the LINDA branch below reads the address text back.
     */
    public void setPharmacyInfo(final PharmacyInfo pharmacyInfo) {
        this.pharmacyInfo=pharmacyInfo;
        nameTextView.setText(pharmacyInfo.name);
        // Without a separate city view, the whole address goes on one line as "<street>, <zip>
        // <city>"; otherwise the street and "<zip> <city>" are split across two views.
        if (cityTextView == null)
            addressTextView.setText(pharmacyInfo.street + ", " + pharmacyInfo.zip + " " + pharmacyInfo.city);
        else {
            addressTextView.setText(pharmacyInfo.street);
            cityTextView.setText(pharmacyInfo.zip + " " + pharmacyInfo.city);
        }

        // For LINDA the distance is not put in the distance views; it is prepended to the address
        // text, and nothing is added when distance is null.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            if (pharmacyInfo.distance != null) {
                String unit, dist;
                // Values above 99 are divided by 1000 and formatted with one decimal as km, so
                // 1234 becomes "1.2 km" and 100 becomes "0.1 km". Values of 99 or less stay as
                // metres, for example "99 m". The decimal separator follows the default locale.
                if (pharmacyInfo.distance > 99) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    dist = decimalFormat.format(pharmacyInfo.distance / 1000.0);
                    unit = "km";
                } else {
                    dist = pharmacyInfo.distance.toString();
                    unit = "m";
                }
                String distanceString = dist + " " + unit;
                // Produces "<distance>, <address>" and applies 1.2x size and bold only to the span
                // from 0 to the end of the distance text, leaving the address unstyled.
                SpannableString str = new SpannableString(distanceString + ", " + addressTextView.getText());
                str.setSpan(new RelativeSizeSpan(1.2f), 0, distanceString.length(), 0);
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, distanceString.length(), 0);
                addressTextView.setText(str);
            }
        } else {
            // For the other types the distance block is hidden when there is no distance.
            // Otherwise the value and unit are split when both views exist, the unit is appended
            // to the value when only the value view exists, and nothing is shown when the value
            // view is missing.
            if (pharmacyInfo.distance == null) {
                if (distanceLayout != null)
                    distanceLayout.setVisibility(GONE);
            } else {
                if (distanceLayout != null)
                    distanceLayout.setVisibility(VISIBLE);

                if (pharmacyInfo.distance > 99) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    if (distanceUnitTextView != null && distanceValueTextView != null) {
                        distanceUnitTextView.setText("km");
                        distanceValueTextView.setText(decimalFormat.format(pharmacyInfo.distance / 1000.0));
                    } else if (distanceValueTextView != null) {
                        distanceValueTextView.setText(decimalFormat.format(pharmacyInfo.distance / 1000.0) + " km");
                    }
                } else {
                    if (distanceUnitTextView != null && distanceValueTextView != null) {
                        distanceUnitTextView.setText("m");
                        distanceValueTextView.setText(pharmacyInfo.distance.toString());
                    } else if (distanceValueTextView != null)
                        distanceValueTextView.setText(pharmacyInfo.distance.toString() + " m");
                }
            }
        }

        // The colour comes from the resource id in openingInfo.openingInfoColor; without opening
        // times the line is hidden.
        if (openingInfoTextView != null) {
            if (pharmacyInfo.hasOpeningTimes) {
                openingInfoTextView.setVisibility(VISIBLE);
                OpeningInfo openingInfo = pharmacyInfo.getOpeningInfo(false, true);
                openingInfoTextView.setText(openingInfo.openingInfo);
                openingInfoTextView.setTextColor(getResources().getColor(openingInfo.openingInfoColor));
            } else
                openingInfoTextView.setVisibility(GONE);
        }

        // For LINDA the payback icon is shown only when payback is 1. For ADG the active icon
        // shows when paybackEnabled is 1, the deactivated icon when only payback is 1, and
        // otherwise the icon is hidden. Other types leave the icon untouched.
        if (paybackImageView != null) {
            if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                paybackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payback_small));
                paybackImageView.setVisibility(pharmacyInfo.payback == 1 ? VISIBLE : GONE);
            } else if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                if (pharmacyInfo.paybackEnabled == 1) {
                    paybackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payback_small));
                    paybackImageView.setVisibility(VISIBLE);
                } else if (pharmacyInfo.payback == 1) {
                    paybackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payback_small_deactivated));
                    paybackImageView.setVisibility(VISIBLE);
                } else
                    paybackImageView.setVisibility(GONE);
            }
        }

        if (deliveryServiceImageView != null)
            deliveryServiceImageView.setVisibility(pharmacyInfo.deliveryService ? VISIBLE : GONE);

        if (paypalMeImageView != null)
            paypalMeImageView.setVisibility(pharmacyInfo.paypalMe ? VISIBLE : GONE);

        // Type-specific styling: for ADG, a positive linda value switches mainView to the linda
        // corner background; for APOZEPT the name, background, bottom line and distance unit are
        // recoloured and the distance value gets a rounded background. Other types keep the
        // layout's styling.
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            if (pharmacyInfo.linda != null && pharmacyInfo.linda > 0)
                mainView.setBackground(getResources().getDrawable(R.drawable.corner_background_ul_bl_linda));
        } else if (Static.customizeController.pharmacyType == PharmacyType.APOZEPT) {
            nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNewOrderText));
            linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSelectPharmacyBackground));

            if (bottomLine != null)
                bottomLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorNewOrderText));

            distanceValueTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_button));

            if (distanceUnitTextView != null)
                distanceUnitTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNewOrderText));
        }

        // The icon is fetched only when finderIcon is non-empty, is not the literal text "null",
        // and the image view exists. The cache name is the part after the last "/": "a/b/icon.png"
        // gives "icon.png", and a value with no slash is used whole, because lastIndexOf returns
        // -1 and -1 + 1 is 0.
        if (pharmacyInfo.finderIcon != null && !pharmacyInfo.finderIcon.isEmpty() && !pharmacyInfo.finderIcon.equals("null") && pharmacyImageView != null) {
            final String fileName = pharmacyInfo.finderIcon.substring(pharmacyInfo.finderIcon.lastIndexOf("/") + 1);
            Static.cachedDownloader.getCachedFileFromURL(fileName, pharmacyInfo.finderIcon,
                    new CachedDownloaderCallback() {
                        @Override
                        public void onCallback(final byte[] file) {
                            // A null byte array leaves the image view unchanged. Otherwise the
                            // bytes are decoded, given 40 px rounded corners and shown, on the UI
                            // thread of the current activity.
                            if (file != null) {
                                Static.actualActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
                                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                        drawable.setCornerRadius(40f);
                                        pharmacyImageView.setImageDrawable(drawable);
                                        pharmacyImageView.setVisibility(VISIBLE);
                                    }
                                });
                            }
                        }
                    });
        }

        // Opens DeliveryServiceActivity in info-only mode with this pharmacy's delivery zip codes.
        // The values are read from the final parameter captured at click time, and the custom
        // open/close animations are applied.
        if (deliveryServiceImageView != null)
            deliveryServiceImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Static.actualActivity, DeliveryServiceActivity.class);
                    intent.putExtra("onlyInfo", true);
                    intent.putExtra("zipCodes", pharmacyInfo.deliveryZipCodes);
                    Static.actualActivity.startActivity(intent);
                    Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            });

        // Opens PayPalMeInfoActivity from the current activity with the same transition animations
        // as the delivery-service icon.
        if (paypalMeImageView != null)
            paypalMeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Static.actualActivity, PayPalMeInfoActivity.class);
                    Static.actualActivity.startActivity(intent);
                    Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            });
    }

    public void paypalMeClicked(View view) {

    }
}

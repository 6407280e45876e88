/*
 * Displays one pharmacy's name, address, opening state, distance and icon inside a LinearLayout
 * whose layout can be swapped per instance. Construction inflates the layout and binds whichever
 * optional children it contains. It then applies the showChangeButton attribute and the app-wide
 * single-pharmacy setting to the change controls. setPharmacyInfo later fills the bound views from
 * a PharmacyInfo and shows or hides the branch, opening-time and distance parts from its flags. It
 * also starts a cached download of the icon, which is applied on the UI thread when it arrives.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.OpeningInfo;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import java.text.DecimalFormat;

public class PharmacyInfoView extends LinearLayout {

    public LinearLayout pharmacyLinearLayout;
    public LinearLayout buttonsLayout;
    public TextView nameTextView;
    public TextView streetTextView;
    public TextView cityTextView;
    public TextView addressTextView;
    public TextView changeBranchTextView;
    public TextView openingInfoTextView;
    public TextView titleTextView;
    public TextView distanceUnitTextView;
    public TextView distanceValueTextView;
    public LinearLayout distanceLayout;
    public View topLineView;
    public ImageView markImageView;
    public ImageView pharmacyImageView;
    public Button branchButton;
    public Button changeButton;

    /**
     * The pharmacy last passed to setPharmacyInfo; it stays null until that call.
     */
    public PharmacyInfo pharmacyInfo;

    /**
     * Color resource id that replaces the opening-info color chosen by PharmacyInfo; null keeps
     * that color.
     */
    private Integer openingTimesColor = null;
    /**
     * Layout that init inflates. It must hold its final value before init runs, which is why the
     * custom constructor assigns it ahead of that call.
     */
    private Integer layout = R.layout.pharmacy_info_view;

    public PharmacyInfoView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Lets a caller pick another layout and opening-times color. The color is stored only together
     * with a non-null layout, so passing null for layoutResId keeps both defaults even when a
     * color is given.
     */
    public PharmacyInfoView(Context context, Integer layoutResId, Integer openingTimesColor) {
        super(context);
        if (layoutResId != null) {
            layout = layoutResId;
            this.openingTimesColor = openingTimesColor;
        }
        init(context, null, 0);
    }

    public PharmacyInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PharmacyInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Only textViewName is looked up by its generated id, so it must exist in every layout used
     * here. All other children are resolved by name and stay null when getIdentifier returns 0.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, layout, this);

        nameTextView = (TextView) findViewById(R.id.textViewName);

        int changeButtonResourceId = this.getResources().getIdentifier("changeButton", "id", context.getPackageName());
        if (changeButtonResourceId != 0) {
            changeButton = (Button) findViewById(changeButtonResourceId);
        }

        int textViewStreetResourceId = this.getResources().getIdentifier("textViewStreet", "id", context.getPackageName());
        if (textViewStreetResourceId != 0) {
            streetTextView = (TextView) findViewById(textViewStreetResourceId);
        }

        int textViewCityResourceId = this.getResources().getIdentifier("textViewCity", "id", context.getPackageName());
        if (textViewCityResourceId != 0) {
            cityTextView = (TextView) findViewById(textViewCityResourceId);
        }

        int textViewAddressResourceId = this.getResources().getIdentifier("textViewAddress", "id", context.getPackageName());
        if (textViewAddressResourceId != 0) {
            addressTextView = (TextView) findViewById(textViewAddressResourceId);
        }

        int pharmacyLinearLayoutResourceId = this.getResources().getIdentifier("pharmacyLinearLayout", "id", context.getPackageName());
        if (pharmacyLinearLayoutResourceId != 0) {
            pharmacyLinearLayout = (LinearLayout) findViewById(pharmacyLinearLayoutResourceId);
        }

        int changeBranchTextViewResourceId = this.getResources().getIdentifier("changeBranchTextView", "id", context.getPackageName());
        if (changeBranchTextViewResourceId != 0) {
            changeBranchTextView = (TextView) findViewById(changeBranchTextViewResourceId);
        }

        int openingInfoTextViewResourceId = this.getResources().getIdentifier("openingInfoTextView", "id", context.getPackageName());
        if (openingInfoTextViewResourceId != 0) {
            openingInfoTextView = (TextView) findViewById(openingInfoTextViewResourceId);
        }

        int titleTextViewResourceId = this.getResources().getIdentifier("titleTextView", "id", context.getPackageName());
        if (titleTextViewResourceId != 0) {
            titleTextView = (TextView) findViewById(titleTextViewResourceId);
        }

        int topLineViewResourceId = this.getResources().getIdentifier("topLineView", "id", context.getPackageName());
        if (topLineViewResourceId != 0) {
            topLineView = (View) findViewById(topLineViewResourceId);
        }

        int markImageViewResourceId = this.getResources().getIdentifier("markImageView", "id", context.getPackageName());
        if (markImageViewResourceId != 0) {
            markImageView = (ImageView) findViewById(markImageViewResourceId);
        }

        int textViewDistanceUnitResourceId = this.getResources().getIdentifier("textViewDistanceUnit", "id", context.getPackageName());
        if (textViewDistanceUnitResourceId != 0) {
            distanceUnitTextView = (TextView) findViewById(textViewDistanceUnitResourceId);
        }

        int textViewDistanceValueResourceId = this.getResources().getIdentifier("textViewDistanceValue", "id", context.getPackageName());
        if (textViewDistanceValueResourceId != 0) {
            distanceValueTextView = (TextView) findViewById(textViewDistanceValueResourceId);
        }

        int distanceLayoutResourceId = this.getResources().getIdentifier("distanceLayout", "id", context.getPackageName());
        if (distanceLayoutResourceId != 0) {
            distanceLayout = (LinearLayout) findViewById(distanceLayoutResourceId);
        }

        int branchButtonResourceId = this.getResources().getIdentifier("branchButton", "id", context.getPackageName());
        if (branchButtonResourceId != 0) {
            branchButton = (Button) findViewById(branchButtonResourceId);
        }

        int buttonsLayoutResourceId = this.getResources().getIdentifier("buttonsLayout", "id", context.getPackageName());
        if (buttonsLayoutResourceId != 0) {
            buttonsLayout = (LinearLayout) findViewById(buttonsLayoutResourceId);
        }

        int pharmacyImageViewResourceId = this.getResources().getIdentifier("pharmacyImageView", "id", context.getPackageName());
        if (pharmacyImageViewResourceId != 0) {
            pharmacyImageView = (ImageView) findViewById(pharmacyImageViewResourceId);
        }

        // The showChangeButton attribute toggles the change button and its container,
        // and defaults to visible when absent. Views built in code have no attrs and keep the
        // layout's own visibility.
        if (attrs != null) {
            // The TypedArray is recycled in finally, so it is released even when reading the
            // attribute throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PharmacyInfoView, 0, 0);
            try {
                if (a.getBoolean(R.styleable.PharmacyInfoView_showChangeButton, true)) {
                    if (changeButton != null) {
                        changeButton.setVisibility(View.VISIBLE);
                    }
                    if (buttonsLayout != null) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (changeButton != null) {
                        changeButton.setVisibility(View.GONE);
                    }
                    if (buttonsLayout != null) {
                        buttonsLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        }
        // Runs after the attribute check, so the single-pharmacy setting hides the change controls
        // even when showChangeButton asked for them.
        if (Static.customizeController.bindOnePharmacy) {
            if (changeButton != null) {
                changeButton.setVisibility(GONE);
            }
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Short form: with no branch list and every flag false, the branch controls, opening info and
     * distance are hidden. The icon download still runs when chatIcon is set.
     */
    public void setPharmacyInfo(PharmacyInfo pharmacyInfo) {
        setPharmacyInfo(pharmacyInfo, null, false, false, false);
    }

    /**
     * Fills the views for one pharmacy. pharmacies is the list of branches to choose from, and the
     * booleans turn the opening-time and distance parts on; views missing from the current layout
     * are skipped.
     */
    public void setPharmacyInfo(PharmacyInfo pharmacyInfo, PharmacyInfo[] pharmacies, boolean showOpeningTimes, boolean showDistance, boolean withIcon) {
        this.pharmacyInfo = pharmacyInfo;

        nameTextView.setText(pharmacyInfo.name);
        if (streetTextView != null) {
            streetTextView.setText(pharmacyInfo.street);
        }
        if (cityTextView != null) {
            // The address appears split over street and city lines, on one line, or both. For
            // example, zip 12345, city Town and street Main 1 give "12345 Town" and "12345, Town,
            // Main 1".
            cityTextView.setText(pharmacyInfo.zip + " " + pharmacyInfo.city);
        }
        if (addressTextView != null) {
            addressTextView.setText(pharmacyInfo.zip + ", " + pharmacyInfo.city + ", " + pharmacyInfo.street);
        }

        // Branch switching is offered only when there is more than one branch: two entries show
        // the controls, while one entry or null hides them.
        if (pharmacies != null && pharmacies.length > 1) {
            if (changeBranchTextView != null) {
                changeBranchTextView.setVisibility(VISIBLE);
            }
            if (branchButton != null) {
                branchButton.setVisibility(VISIBLE);
            }
        } else {
            if (changeBranchTextView != null) {
                changeBranchTextView.setVisibility(GONE);
            }
            if (branchButton != null) {
                branchButton.setVisibility(GONE);
            }
        }

        if (openingInfoTextView != null) {
            // Both the caller's flag and the pharmacy's own hasOpeningTimes must be true;
            // otherwise the line is hidden.
            if (showOpeningTimes == true && pharmacyInfo.hasOpeningTimes == true) {
                openingInfoTextView.setVisibility(VISIBLE);

                OpeningInfo oi = pharmacyInfo.getOpeningInfo(false, false);
                if (openingTimesColor != null) {
                    // The override is written into the returned OpeningInfo before its color is
                    // read below.
                    oi.openingInfoColor = openingTimesColor;
                }
                openingInfoTextView.setText(oi.openingInfo);

                // LINDA pharmacies always get white text, ignoring both the computed color and the
                // override.
                if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                    openingInfoTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                } else {
                    openingInfoTextView.setTextColor(getResources().getColor(oi.openingInfoColor));
                }
            } else {
                openingInfoTextView.setVisibility(GONE);
            }
        }

        if (distanceLayout != null) {
            if (showDistance == true && pharmacyInfo.distance != null) {
                distanceLayout.setVisibility(VISIBLE);
                // distance is treated as metres. Up to 99 it is shown whole in m, and above that
                // in km with one decimal, so 99 gives "99 m" and 1234 gives "1.2 km".
                if (pharmacyInfo.distance > 99) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    distanceUnitTextView.setText("km");
                    distanceValueTextView.setText(decimalFormat.format(pharmacyInfo.distance / 1000d));
                } else {
                    distanceUnitTextView.setText("m");
                    distanceValueTextView.setText(pharmacyInfo.distance.toString());
                }
            } else {
                distanceLayout.setVisibility(GONE);
            }
        }

        if (pharmacyImageView != null) {
            // chatIcon is skipped when it is null, empty or the literal text "null"; then the
            // image view keeps its current image and visibility.
            if (pharmacyInfo.chatIcon != null && pharmacyInfo.chatIcon.isEmpty() == false && pharmacyInfo.chatIcon.equals("null") == false) {
                String fileUrl = pharmacyInfo.chatIcon;
                // The cache key is the part after the last slash, so ".../icons/a.png" gives
                // "a.png". A value without a slash is used whole because lastIndexOf returns -1.
                String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                Static.cachedDownloader.getCachedFileFromURL(fileName, fileUrl, new CachedDownloaderCallback() {
                    @Override
                    public void onCallback(final byte[] file) {
                        if (file != null) {
                            // Views may only be changed on the UI thread, so decoding and the view
                            // update are posted there through Static.actualActivity rather than
                            // done in the callback.
                            Static.actualActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);

                                    // rounded image
                                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    // The radius is in pixels and rounds all four corners of the
                                    // icon.
                                    drawable.setCornerRadius(40.0f);

                                    pharmacyImageView.setImageDrawable(drawable);

                                    // The image view is made visible only once a downloaded icon
                                    // has been set; a null download result leaves it as it was.
                                    pharmacyImageView.setVisibility(VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Toggles the optional title and does nothing when the layout has none.
     */
    public void showTitle(boolean show) {
        if (titleTextView != null) {
            if (show) {
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Backgrounds go to the inner pharmacyLinearLayout rather than to this view, so the outer
     * container's own background is not changed through this method. Without that child the call
     * has no effect.
     */
    @Override
    public void setBackground(Drawable drawable) {
        if (pharmacyLinearLayout != null) {
            pharmacyLinearLayout.setBackground(drawable);
        }
    }
}

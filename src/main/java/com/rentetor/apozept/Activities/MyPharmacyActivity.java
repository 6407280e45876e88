/*
 * Shows the user's saved pharmacy (name, logo, map position, contact lines, opening-hours table
 * and service badges) or, when none is saved, a panel for entering a 3+3 character pharmacy code
 * or starting a search. onCreate binds the views, many of which exist only in some layouts,
 * renders the cached Static.orderController.lastPharmacy at once, then asks
 * Static.pharmacyController for fresh data. That fresh data replaces and saves the cached copy and
 * is rendered again through showPharmacyInfo. Static.customizeController.pharmacyType picks
 * branches for header title, map visibility and payback flags. The click handlers read
 * lastPharmacy again and open the dialer, a mail chooser, a browser, maps or other activities.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.OpeningInfo;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.ImageTextLine;
import com.rentetor.apozept.Views.StandardHeader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;


public class MyPharmacyActivity extends BaseActivity {

    /**
     * Every field from here to openingStatus except header is filled in onCreate only if the
     * inflated layout has a view with that name, so a null field means "this layout does not show
     * it".
     */
    TextView ownerTextView;
    TextView addressTextView;
    TextView phoneTextView;
    TextView mailTextView;
    TextView homepageTextView;
    /**
     * ImageTextLine variants of the address, phone, mail and homepage lines; a layout may carry
     * these, the plain TextViews, both, or neither, and showPharmacyInfo fills whichever exist.
     */
    ImageTextLine addressImageTextLine;
    ImageTextLine phoneImageTextLine;
    ImageTextLine mailImageTextLine;
    ImageTextLine homepageImageTextLine;
    ImageView logoImageView;
    /**
     * Container rows whose visibility is toggled as a whole. They come from
     * Helpers.getOptionalComponent and are null-checked before each use.
     */
    LinearLayout addressView;
    LinearLayout phoneView;
    LinearLayout mailView;
    LinearLayout homepageView;
    LinearLayout paybackView;
    LinearLayout paypalMeView;
    LinearLayout deliveryServiceView;
    LinearLayout mapLayout;
    StandardHeader header;
    TextView changePharmacyTextView;
    TextView searchTextLink;
    /**
     * The two halves of the pharmacy code; checkPublicIdClicked requires exactly 3 characters in
     * each.
     */
    EditText firstPartEditText;
    EditText secondPartEditText;
    TextView openingStatus;

    /**
     * Fields from here on are found by fixed ids and used without null checks in places, so the
     * layout must provide them (pharmacyNameTextView excepted, which is checked in the header
     * branch).
     */
    TextView pharmacyNameTextView;
    LinearLayout linearLayout;

    LinearLayout openingTimesLayout;
    TableLayout openingTimesTable;
    LinearLayout noPharmacyLayout;
    ScrollView pharmacyInfoScrollView;

    /**
     * Shared by the map marker setup in showPharmacyInfo and the height adjustment in
     * calculateMapHeight.
     */
    MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pharmacy);

        // These fixed-id lookups must come before the pharmacy branch below, which toggles
        // noPharmacyLayout and pharmacyInfoScrollView right away.
        noPharmacyLayout = (LinearLayout)findViewById(R.id.noPharmacyLayout);
        pharmacyInfoScrollView = (ScrollView)findViewById(R.id.pharmacyInfoScrollView);
        pharmacyNameTextView = (TextView)findViewById(R.id.pharmacyNameTextView);

        linearLayout = (LinearLayout)findViewById(R.id.pharmacyInfoLinearLayout);
        mapLayout = (LinearLayout)findViewById(R.id.mapLayout);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        header = (StandardHeader)findViewById(R.id.header);

        int identifier = 0;
        // getIdentifier returns 0 when the layout resources have no id of that name, so each block
        // assigns only when the view can exist; otherwise the field keeps its default of null.
        identifier = getResources().getIdentifier("ownerTextView", "id", getPackageName());
        if (identifier != 0) {
            ownerTextView = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("addressTextView", "id", getPackageName());
        if (identifier != 0) {
            addressTextView = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("phoneTextView", "id", getPackageName());
        if (identifier != 0) {
            phoneTextView = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("mailTextView", "id", getPackageName());
        if (identifier != 0) {
            mailTextView = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("homepageTextView", "id", getPackageName());
        if (identifier != 0) {
            homepageTextView = findViewById(identifier);
        }

        identifier = getResources().getIdentifier("addressImageTextLine", "id", getPackageName());
        if (identifier != 0) {
            addressImageTextLine = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("phoneImageTextLine", "id", getPackageName());
        if (identifier != 0) {
            phoneImageTextLine = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("mailImageTextLine", "id", getPackageName());
        if (identifier != 0) {
            mailImageTextLine = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("homepageImageTextLine", "id", getPackageName());
        if (identifier != 0) {
            homepageImageTextLine = findViewById(identifier);
        }

        identifier = getResources().getIdentifier("changePharmacyTextView", "id", getPackageName());
        if (identifier != 0) {
            changePharmacyTextView = findViewById(identifier);
            // Underline is added to the paint flags with OR, so flags already set on the view (for
            // example antialiasing) are kept.
            changePharmacyTextView.setPaintFlags(changePharmacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        identifier = getResources().getIdentifier("logoImageView", "id", getPackageName());
        if (identifier != 0) {
            logoImageView = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("searchTextLink", "id", getPackageName());
        if (identifier != 0) {
            searchTextLink = findViewById(identifier);
            searchTextLink.setPaintFlags(searchTextLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        identifier = getResources().getIdentifier("firstPartEditText", "id", getPackageName());
        if (identifier != 0) {
            firstPartEditText = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("secondPartEditText", "id", getPackageName());
        if (identifier != 0) {
            secondPartEditText = findViewById(identifier);
        }


        identifier = getResources().getIdentifier("openingTimesLayout", "id", getPackageName());
        if (identifier != 0) {
            openingTimesLayout = findViewById(identifier);
        }

        identifier = getResources().getIdentifier("openingTimesTable", "id", getPackageName());
        if (identifier != 0) {
            openingTimesTable = findViewById(identifier);
        }
        identifier = getResources().getIdentifier("openingStatus", "id", getPackageName());
        if (identifier != 0) {
            openingStatus = findViewById(identifier);
        }

        // Same optional lookup as above, done through a helper; the casts assume these views are
        // LinearLayouts whenever present.
        addressView = (LinearLayout)Helpers.getOptionalComponent("addressView", this);
        phoneView = (LinearLayout)Helpers.getOptionalComponent("phoneView", this);
        mailView = (LinearLayout)Helpers.getOptionalComponent("mailView", this);
        homepageView = (LinearLayout)Helpers.getOptionalComponent("homepageView", this);
        paybackView = (LinearLayout)Helpers.getOptionalComponent("paybackView", this);
        paypalMeView = (LinearLayout)Helpers.getOptionalComponent("paypalMeView", this);
        deliveryServiceView = (LinearLayout)Helpers.getOptionalComponent("deliveryServiceView", this);

        // With a cached pharmacy, the info panel is shown and filled from the cache first, so the
        // screen is usable before the network answer arrives.
        if (Static.orderController.lastPharmacy != null) {
            noPharmacyLayout.setVisibility(View.GONE);
            pharmacyInfoScrollView.setVisibility(View.VISIBLE);

            showPharmacyInfo(Static.orderController.lastPharmacy);

            try {
                final MyPharmacyActivity activity = this;

                // Refreshes the cached pharmacy by id. The callback is moved to the UI thread
                // because it touches views and shared controller state.
                Static.pharmacyController.loadPharmacyInfo(Static.orderController.lastPharmacy.pharmacyId, new PharmacyControllerLoadedPharmacyInfoCallback() {
                    @Override
                    public void onCallback(final PharmacyInfo pharmacyInfo) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result (for example a failed load) leaves the cached
                                // pharmacy and the already rendered view as they are.
                                if (pharmacyInfo != null) {
                                    if (Static.orderController.lastPharmacy != null) {
                                        // Must run before lastPharmacy is overwritten on the next
                                        // line, because it receives the old and the new info to
                                        // compare.
                                        Static.mainController.checkPharmacyChanges(Static.orderController.lastPharmacy, pharmacyInfo);
                                    }

                                    Static.orderController.lastPharmacy = pharmacyInfo;
                                    // Persisting right after the swap keeps the stored copy equal
                                    // to the one on screen; checkOldOrdersPharmacyInfo is then
                                    // given the same fresh info.
                                    Static.orderController.saveOrders();
                                    activity.showPharmacyInfo(pharmacyInfo);

                                    Static.orderController.checkOldOrdersPharmacyInfo(pharmacyInfo);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        } else {
            noPharmacyLayout.setVisibility(View.VISIBLE);
            pharmacyInfoScrollView.setVisibility(View.GONE);

            // For the LINDA type the map row is also hidden when no pharmacy is saved;
            // showPharmacyInfo makes it visible again once info is shown.
            if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                mapLayout.setVisibility(View.GONE);
            }
        }

        if (firstPartEditText != null) {
            firstPartEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Moves focus to the second field once the first holds 3 characters. Typing
                    // "ABC" jumps to the second field, and pasting a longer text does not jump
                    // because the length is then not exactly 3.
                    if (firstPartEditText.getText().length() == 3) {
                        secondPartEditText.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * For the ADG type only, stretches the map so the scroll content fills at least the visible
     * scroll view height, with 200 dp as the minimum map height.
     */
    void calculateMapHeight() {
        if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
            // The 20 ms delay lets the pending layout pass finish so the child and scroll view
            // heights are measured rather than 0 or stale.
            pharmacyInfoScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int childHeight = pharmacyInfoScrollView.getChildAt(0).getHeight();
                    int scrollViewHeight = pharmacyInfoScrollView.getHeight();
                    // Example at density 2: scroll view 1500 px, content 1100 px gives 1500 - 1100
                    // + 400 = 800 px of map. Content taller than the view falls to the else branch
                    // and keeps 400 px (200 dp).
                    if (scrollViewHeight > childHeight) {

                        ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                        params.height = scrollViewHeight - childHeight + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                        mapFragment.getView().setLayoutParams(params);
                    } else {
                        ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                        mapFragment.getView().setLayoutParams(params);
                    }
                }
            }, 20);
        }
    }

    /**
     * Renders one PharmacyInfo into whichever views this layout has. It runs once for the cached
     * info and again after the refresh, so each section sets its visibility in both directions and
     * the opening table is cleared before rebuilding.
     */
    private void showPharmacyInfo(final PharmacyInfo pharmacyInfo) {
        // Header
        if (pharmacyNameTextView != null) {
            pharmacyNameTextView.setText(pharmacyInfo.name);
        } else {
            header.setTitle(pharmacyInfo.name);
        }

        // LINDA always puts the name in the header, even when pharmacyNameTextView exists, and
        // keeps that text view only when a logo or banner URL is present.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            header.setTitle(pharmacyInfo.name);

            // The literal string "null" counts as missing, same as null or empty, here and in the
            // phone, mail and homepage checks below.
            if ((pharmacyInfo.appLogo == null || pharmacyInfo.appLogo.isEmpty() || pharmacyInfo.appLogo.equals("null")) && (pharmacyInfo.logoBanner == null || pharmacyInfo.logoBanner.isEmpty() || pharmacyInfo.logoBanner.equals("null"))) {
                pharmacyNameTextView.setVisibility(View.GONE);
            } else {
                pharmacyNameTextView.setVisibility(View.VISIBLE);
            }
        }

        if (logoImageView != null) {
            String imageUrl = null;
            String imageName = null;

            // appLogo wins over logoBanner. The cache key is the last path segment, so
            // ".../img/logo.png" is cached as "logo.png"; with neither set, no download starts and
            // the logo view keeps its layout state.
            if (pharmacyInfo.appLogo != null && !pharmacyInfo.appLogo.isEmpty() && !pharmacyInfo.appLogo.equals("null")) {
                imageUrl = pharmacyInfo.appLogo;
                imageName = pharmacyInfo.appLogo.substring(pharmacyInfo.appLogo.lastIndexOf("/") + 1);
            } else if (pharmacyInfo.logoBanner != null && !pharmacyInfo.logoBanner.isEmpty() && !pharmacyInfo.logoBanner.equals("null")) {
                imageUrl = pharmacyInfo.logoBanner;
                imageName = pharmacyInfo.logoBanner.substring(pharmacyInfo.logoBanner.lastIndexOf("/") + 1);
            }

            if (imageUrl != null && imageName != null) {
                final MyPharmacyActivity activity = this;
                // The downloader callback may arrive off the UI thread, so decoding and view
                // changes are posted with runOnUiThread; a null byte array ends here without
                // touching the view.
                Static.cachedDownloader.getCachedFileFromURL(imageName, imageUrl, new CachedDownloaderCallback() {
                    @Override
                    public void onCallback(final byte[] file) {
                        if (file != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bmp = BitmapFactory.decodeByteArray(file, 0, file.length);
                                    // Bytes that are no image leave the logo view untouched too.
                                    if (bmp == null) {
                                        return;
                                    }

                                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

                                    // screenRatio is the screen width in dp, and maxImageRatio is
                                    // the aspect ratio at which a 120 dp tall logo would exactly
                                    // fill that width.
                                    Float imageRatio = ((float)bmp.getWidth()) / ((float)bmp.getHeight());
                                    Float screenRatio = displayMetrics.widthPixels / displayMetrics.density;
                                    Float maxImageRatio = screenRatio / 120.0F;

                                    LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams)logoImageView.getLayoutParams();

                                    // Example at 1080 px and density 3: screenRatio 360,
                                    // maxImageRatio 3. A 600x100 logo (ratio 6) gets height
                                    // ceil(360/6) = 60 dp and weight 360 dp. A 200x100 logo (ratio
                                    // 2) gets height 120 dp and weight ceil(240) = 240 dp. Both
                                    // are converted through MainController.getPXFromDP.
                                    if (imageRatio > maxImageRatio) {
                                        newLayoutParams.height = (int)MainController.getPXFromDP((int)Math.ceil(screenRatio / imageRatio), activity);
                                        newLayoutParams.weight = (int)MainController.getPXFromDP((int)Math.ceil(screenRatio), activity);
                                    } else {
                                        newLayoutParams.height = (int)MainController.getPXFromDP(120, activity);
                                        newLayoutParams.weight = (int)MainController.getPXFromDP((int)Math.ceil(imageRatio * 120.0F), activity);
                                    }
                                    logoImageView.setLayoutParams(newLayoutParams);

                                    logoImageView.setImageBitmap(bmp);
                                    logoImageView.setVisibility(View.VISIBLE);

                                    // The logo changes the content height, so the map height is
                                    // computed again after it appears.
                                    calculateMapHeight();
                                }
                            });
                        }
                    }
                });
            }
        }

        // Both coordinates must be non-null; otherwise the map is left without camera move or
        // marker.
        if (pharmacyInfo.latitude != null && pharmacyInfo.longitude != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng pharmacyPositionLatLng= new LatLng(pharmacyInfo.latitude, pharmacyInfo.longitude);
                    // Zoom level 14 centers on the pharmacy. Each onMapReady adds a marker titled
                    // with the pharmacy name.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pharmacyPositionLatLng, 14));
                    googleMap.addMarker(new MarkerOptions().title(pharmacyInfo.name).position(pharmacyPositionLatLng));
                }
            });
        }

        if (ownerTextView != null) {
            // The owner line is built from first and last name with no check for missing parts.
            ownerTextView.setText("Inhaber: " + pharmacyInfo.ownerFirstname + " " + pharmacyInfo.ownerLastname);
        }
        if (addressTextView != null) {
            // Address is two lines: street, then zip and city separated by a space, for example
            // "Main St 1\n12345 Town".
            addressTextView.setText(pharmacyInfo.street + "\n" + pharmacyInfo.zip + " " + pharmacyInfo.city);
        }
        if (addressImageTextLine != null) {
            addressImageTextLine.setText(pharmacyInfo.street + "\n" + pharmacyInfo.zip + " " + pharmacyInfo.city);
        }

        // Phone, mail and homepage each follow the same pattern: a usable value shows the row and
        // fills any text or ImageTextLine view, and a missing one hides all three so stale data
        // from an earlier render does not stay visible.
        if (pharmacyInfo.phone != null && !pharmacyInfo.phone.isEmpty() && !pharmacyInfo.phone.equals("null")) {
            if (phoneView != null) {
                phoneView.setVisibility(View.VISIBLE);
            }
            if (phoneTextView != null) {
                phoneTextView.setText(pharmacyInfo.phone);
                phoneTextView.setVisibility(View.VISIBLE);
            }
            if (phoneImageTextLine != null) {
                phoneImageTextLine.setText(pharmacyInfo.phone);
                phoneImageTextLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (phoneView != null) {
                phoneView.setVisibility(View.GONE);
            }
            if (phoneTextView != null) {
                phoneTextView.setVisibility(View.GONE);
            }
            if (phoneImageTextLine != null) {
                phoneImageTextLine.setVisibility(View.GONE);
            }
        }

        if (pharmacyInfo.mail != null && !pharmacyInfo.mail.isEmpty() && !pharmacyInfo.mail.equals("null")) {
            if (mailView != null) {
                mailView.setVisibility(View.VISIBLE);
            }
            if (mailTextView != null) {
                mailTextView.setText(pharmacyInfo.mail);
                mailTextView.setVisibility(View.VISIBLE);
            }
            if (mailImageTextLine != null) {
                mailImageTextLine.setText(pharmacyInfo.mail);
                mailImageTextLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (mailView != null) {
                mailView.setVisibility(View.GONE);
            }
            if (mailTextView != null) {
                mailTextView.setVisibility(View.GONE);
            }
            if (mailImageTextLine != null) {
                mailImageTextLine.setVisibility(View.GONE);
            }
        }

        if (pharmacyInfo.homepage != null && !pharmacyInfo.homepage.isEmpty() && !pharmacyInfo.homepage.equals("null")) {
            if (homepageView != null) {
                homepageView.setVisibility(View.VISIBLE);
            }
            if (homepageTextView != null) {
                homepageTextView.setText(pharmacyInfo.homepage);
                homepageTextView.setVisibility(View.VISIBLE);
            }
            if (homepageImageTextLine != null) {
                homepageImageTextLine.setText(pharmacyInfo.homepage);
                homepageImageTextLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (homepageView != null) {
                homepageView.setVisibility(View.GONE);
            }
            if (homepageTextView != null) {
                homepageTextView.setVisibility(View.GONE);
            }
            if (homepageImageTextLine != null) {
                homepageImageTextLine.setVisibility(View.GONE);
            }
        }

        // openingTimesTable is used whenever openingTimesLayout exists, so layouts must provide
        // both ids together.
        if (openingTimesLayout != null) {
            // Clearing first keeps the second render (after the refresh) from adding its rows
            // below the first set.
            openingTimesTable.removeAllViews();

            ArrayList<String> leftTexts = new ArrayList<>();
            ArrayList<String> rightTexts = new ArrayList<>();

            // getOpeningStrings fills the two lists as parallel columns; row i pairs leftTexts[i]
            // with rightTexts[i], so rightTexts must be at least as long as leftTexts.
            pharmacyInfo.getOpeningStrings(leftTexts, rightTexts);

            // An empty result hides the whole opening-times block, including openingStatus, which
            // is then not updated.
            if (leftTexts.size() > 0) {
                openingTimesLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < leftTexts.size(); ++i) {
                    TableRow row = new TableRow(this);
                    TableRow.LayoutParams layoutRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(layoutRowParams);

                    //leftTV
                    TextView leftTV = new TextView(this);
                    TableRow.LayoutParams layoutLeftParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // The 30 dp minimum width keeps the left column aligned when its texts differ
                    // in length, and the 10 dp left margin below separates the right column from
                    // it.
                    leftTV.setMinWidth((int)MainController.getPXFromDP(30, this));
                    leftTV.setLayoutParams(layoutLeftParams);
                    leftTV.setText(leftTexts.get(i));
                    leftTV.setTextColor(ContextCompat.getColor(this, R.color.colorOpeningTimes));
                    leftTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                    //rightTV
                    TextView rightTV = new TextView(this);
                    TableRow.LayoutParams layoutRightParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    layoutRightParams.setMargins((int)MainController.getPXFromDP(10, this), 0, 0, 0);
                    rightTV.setLayoutParams(layoutRightParams);
                    rightTV.setText(rightTexts.get(i));
                    rightTV.setTextColor(ContextCompat.getColor(this, R.color.colorOpeningTimes));
                    rightTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                    if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                        // The font is looked up by name at run time, so the LINDA build must ship
                        // a font resource called opensansregular.
                        Typeface opensansregular = ResourcesCompat.getFont(this, getResources().getIdentifier("opensansregular", "font", getPackageName()));
                        leftTV.setTypeface(opensansregular);
                        rightTV.setTypeface(opensansregular);
                    }

                    row.addView(leftTV);
                    row.addView(rightTV);

                    openingTimesTable.addView(row);
                }

                if (openingStatus != null) {
                    // openingInfoColor is used as a color resource id and resolved through
                    // getResources().getColor.
                    OpeningInfo openingInfo = pharmacyInfo.getOpeningInfo(false, false);

                    openingStatus.setText(openingInfo.openingInfo);
                    openingStatus.setTextColor(this.getResources().getColor(openingInfo.openingInfoColor));
                }
            } else {
                openingTimesLayout.setVisibility(View.GONE);
            }
        }

        // Which flag controls the payback row depends on type: paybackEnabled for ADG, payback for
        // LINDA, and 1 means shown. Other types leave the row as the layout defines it.
        if (paybackView != null) {
            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                if (pharmacyInfo.paybackEnabled == 1) {
                    paybackView.setVisibility(View.VISIBLE);
                } else {
                    paybackView.setVisibility(View.GONE);
                }
            }

            if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                if (pharmacyInfo.payback == 1) {
                    paybackView.setVisibility(View.VISIBLE);
                } else {
                    paybackView.setVisibility(View.GONE);
                }
            }
        }

        // deliveryService and paypalMe are plain booleans, so their rows are toggled directly.
        if (deliveryServiceView != null) {
            if (pharmacyInfo.deliveryService) {
                deliveryServiceView.setVisibility(View.VISIBLE);
            } else {
                deliveryServiceView.setVisibility(View.GONE);
            }
        }

        if (paypalMeView != null) {
            if (pharmacyInfo.paypalMe) {
                paypalMeView.setVisibility(View.VISIBLE);
            } else {
                paypalMeView.setVisibility(View.GONE);
            }
        }

        // Re-shows the map row that onCreate hides for LINDA when no pharmacy was saved.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            mapLayout.setVisibility(View.VISIBLE);
        }

        // Called here for the layout without a logo; the logo callback calls it again once the
        // image changes the height.
        calculateMapHeight();
    }

    void setImageFromfile(byte[] imageFile) {
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * number comes from lastPharmacy at click time, which may be the refreshed copy.
     */
    public void phoneClicked(View view) {
        PharmacyInfo pharmacyInfo = Static.orderController.lastPharmacy;

        String uri = "tel:" + pharmacyInfo.phone;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void mailClicked(View view) {
        Intent Email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail, and EXTRA_EMAIL
        // must be a String array even for one recipient.
        Email.setType("message/rfc822");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{Static.orderController.lastPharmacy.mail});
        startActivity(Intent.createChooser(Email, "Email an " + Static.orderController.lastPharmacy.mail + " verschicken mit:"));
    }

    public void homepageClicked(View view) {
        String url = Static.orderController.lastPharmacy.homepage;

        if (!url.toLowerCase().startsWith("http"))
        {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void changePharmacyClicked(View view) {
        Intent intent = new Intent(MyPharmacyActivity.this, ScanPharmacyCodeActivity.class);
        // The extra tells the scan screen it was opened from here; the show/close animations match
        // the other navigation handlers.
        intent.putExtra("fromMyPharmacy", true);
        MyPharmacyActivity.this.startActivity(intent);
        MyPharmacyActivity.this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void selectPharmacyClicked(View view) {
        Intent nextActivity = new Intent(MyPharmacyActivity.this, SelectPharmacyActivity.class);
        nextActivity.putExtra("backToMyPharmacy", true);
        MyPharmacyActivity.this.startActivity(nextActivity);
        MyPharmacyActivity.this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void checkPublicIdClicked(View view) {
        // Both halves must hold exactly 3 characters, and any other case only shows a toast. Valid
        // input is sent as one 6-character code, for example "ABC" + "123" = "ABC123".
        if (firstPartEditText == null || firstPartEditText.getText().length() != 3 || secondPartEditText == null || secondPartEditText.getText().length() != 3) {
            Toast.makeText(this, "Bitte den 6 stelligen Code der Apotheke eingeben", Toast.LENGTH_SHORT).show();
        } else {
            showWaitView();

            final MyPharmacyActivity activity = this;
            Static.connectionController.getPharmacyInfo(firstPartEditText.getText().toString() + secondPartEditText.getText().toString(), new CCPharmacyInfoCallback() {
                @Override
                public void onCallback(Integer errorCode, PharmacyInfo lastPharmacy) {
                    // The wait view is closed first so every outcome (found, inactive, not found)
                    // removes it.
                    activity.closeWaitView();

                    if (lastPharmacy != null) {
                        // Only an explicit active value of 0 is rejected; null counts as active.
                        if (lastPharmacy.active != null && lastPharmacy.active == 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Die Apotheke ist noch nicht vollständig aktiviert. In Kürze wird diese verfügbar sein.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The new pharmacy is stored and saved before restarting this
                            // activity. FLAG_ACTIVITY_CLEAR_TOP brings it back through onCreate,
                            // which then takes the cached-pharmacy branch and shows the new info.
                            Static.orderController.lastPharmacy = lastPharmacy;
                            Static.orderController.saveOrders();

                            Intent intent = new Intent(activity, MyPharmacyActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MyPharmacyActivity.this.startActivity(intent);
                            MyPharmacyActivity.this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Apotheke nicht gefunden", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens the same selection screen as selectPharmacyClicked, but with the
     * firstPharmacyFromSearch extra instead of backToMyPharmacy.
     */
    public void searchPharmacyClicked(View view) {
        Intent nextActivity = new Intent(MyPharmacyActivity.this, SelectPharmacyActivity.class);
        nextActivity.putExtra("firstPharmacyFromSearch", true);
        MyPharmacyActivity.this.startActivity(nextActivity);
        MyPharmacyActivity.this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void routeViewClicked(View view) {
        PharmacyInfo pharmacyInfo = Static.orderController.lastPharmacy;
        //Opens the google maps application

        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + pharmacyInfo.latitude + "," + pharmacyInfo.longitude + "(" + Uri.encode(pharmacyInfo.name) + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        // Without an installed app that accepts this package-restricted intent, resolveActivity
        // returns null and the click does nothing.
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    public void deliveryServiceClicked(View view) {
        // Starts the activity from Static.actualActivity rather than this. onlyInfo and the
        // pharmacy's delivery zip codes are passed as extras.
        Intent nextActivity = new Intent(Static.actualActivity, DeliveryServiceActivity.class);
        nextActivity.putExtra("onlyInfo", true);
        nextActivity.putExtra("zipCodes", Static.orderController.lastPharmacy.deliveryZipCodes);
        Static.actualActivity.startActivity(nextActivity);
        Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void paypalMeClicked(View view) {
        // Opens the PayPalMeInfoActivity screen with no extras, again through
        // Static.actualActivity.
        Intent nextActivity = new Intent(Static.actualActivity, PayPalMeInfoActivity.class);
        Static.actualActivity.startActivity(nextActivity);
        Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}

/*
 * Lets the user find a pharmacy by typed text, by the device's current position or by a proposed
 * city, sends each query as a getPharmaciesV2 JSON request and lists the results as tappable rows.
 * Server results are kept in pharmacyList and cityList. applyFilters rebuilds the visible rows
 * from those lists whenever a filter switch changes, the filter panel is toggled or a response
 * arrives. The location path runs from locationButtonClicked through the runtime permission check,
 * then requestLocation's settings check (possibly via a system dialog that answers in
 * onActivityResult), then execLocationRequest, which reads the last known fix and searches by its
 * coordinates. Choosing a pharmacy stores it in the shared pharmacy controller and opens the terms
 * screen, while the location client is connected and disconnected with the start/stop lifecycle.
 */
package com.rentetor.apozept.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.CityInfoView;
import com.rentetor.apozept.Views.SelectPharmacyView;
import com.rentetor.apozept.models.CityInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPharmacyActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to startResolutionForResult so onActivityResult can recognise the answer
     * from the location settings dialog.
     */
    final int REQUEST_LOCATION = 100;
    final String TAG = "SELECTPHARMACY";

    LinearLayout pharmaciesLinearLayout;
    EditText searchEditText;
    SearchView searchView;

    /**
     * Holds only the pharmacies with a positive status from the latest response; applyFilters
     * draws every pharmacy row from it, so it must be refilled before applyFilters runs.
     */
    ArrayList<PharmacyInfo> pharmacyList = new ArrayList<>();
    /**
     * City proposals from the latest response; filled only when that response had no pharmacies
     * array at all.
     */
    ArrayList<CityInfo> cityList = new ArrayList<>();
    boolean fromMyPharmacy = false;
    /**
     * Makes onResume start the automatic location search once per activity instance rather than on
     * every return to this screen.
     */
    boolean firstAppear = true;
    /**
     * When true, the next search leaves controlsLayoutAdg visible; sendSearchRequest resets it
     * after that one use, and the location failure paths reset it as well.
     */
    boolean preventHideButton = false;

    // Apothekenfinderspezifisch
    LinearLayout controlsLayoutAdg;
    LinearLayout searchLinearLayout;
    LinearLayout filtersLinearLayout;
    ScrollView scrollView;
    TextView infoTextView;
    TextView textViewFilterCount;

    ImageView closeFilterImageView;

    SwitchCompat switchOpened;
    SwitchCompat switchDeliveryService;
    SwitchCompat switchPayback;
    SwitchCompat switchPayPalMe;
    /**
     * Chooses in applyFilters between the filter panel and the search/result panels; flipped by
     * toggleFilterClicked.
     */
    boolean showFilters = false;
    /**
     * Set as soon as any search starts, so applyFilters shows the "no pharmacies" notice only
     * after a real search and not on the untouched first screen.
     */
    boolean doneOneSearch = false;


    /**
     * Shared by the settings check in requestLocation and the last-location read in
     * execLocationRequest.
     */
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pharmacy);

        // Read from the launch intent and false when the extra is absent.
        fromMyPharmacy = this.getIntent().getBooleanExtra("fromMyPharmacy", false);

        scrollView = findViewById(R.id.scrollView);
        infoTextView = findViewById(R.id.infoTextView);

        pharmaciesLinearLayout = findViewById(R.id.pharmaciesLinearLayout);

        // Optionale Views je nach Layout-Variante
        int resID = getResources().getIdentifier("filtersLinearLayout", "id", getPackageName());
        // getIdentifier returns 0 when the current layout variant has no view with that name, so
        // each of these optional fields stays null in that case.
        if (resID!=0) filtersLinearLayout = findViewById(resID);
        resID = getResources().getIdentifier("searchLinearLayout", "id", getPackageName());
        if (resID!=0) searchLinearLayout = findViewById(resID);
        resID = getResources().getIdentifier("searchView", "id", getPackageName());
        if (resID!=0) searchView = findViewById(resID);
        resID = getResources().getIdentifier("searchEditText", "id", getPackageName());
        if (resID!=0) searchEditText = findViewById(resID);
        resID = getResources().getIdentifier("controlsLayoutAdg", "id", getPackageName());
        if (resID!=0) controlsLayoutAdg = findViewById(resID);
        resID = getResources().getIdentifier("textViewFilterCount", "id", getPackageName());
        if (resID!=0) textViewFilterCount = findViewById(resID);
        resID = getResources().getIdentifier("switchOpened", "id", getPackageName());
        if (resID!=0) switchOpened = findViewById(resID);
        resID = getResources().getIdentifier("switchDeliveryService", "id", getPackageName());
        if (resID!=0) switchDeliveryService = findViewById(resID);
        resID = getResources().getIdentifier("switchPayback", "id", getPackageName());
        if (resID!=0) switchPayback = findViewById(resID);
        resID = getResources().getIdentifier("switchPayPalMe", "id", getPackageName());
        if (resID!=0) switchPayPalMe = findViewById(resID);
        resID = getResources().getIdentifier("closeFilterImageView", "id", getPackageName());
        if (resID!=0) closeFilterImageView = findViewById(resID);

        if (searchView!=null) {
            // Wenn Text geschrieben wurde
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting searches by text with city proposals requested, then drops focus
                    // from the field.
                    sendSearchRequest(query, null, null, true, null);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false keeps the default handling; typing alone never starts a
                    // search.
                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the collapsed view expands it into an editable field.
                    searchView.setIconified(false);
                }
            });
        }

        if (searchEditText!=null){
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  // Wenn Enter gedrückt wurde
                  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                     // Only the search IME action with a non-empty field starts a search;
                     // returning false lets the editor continue its default handling of the key.
                     if (searchEditText.length()>0) sendSearchRequest(v.getText().toString(), null, null, true, null);
                  }
                  return false;
                }
            });
        }

        // The client is built only once per instance and is reused across the connect/disconnect
        // calls in onStart, onRestart and onStop.
        if (googleApiClient==null)
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

        // Used only to describe the needed settings to checkLocationSettings: high accuracy,
        // updates every 10000 ms and no faster than every 1000 ms.
        locationRequest=LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(1000);

        // EventListener
        CompoundButton.OnCheckedChangeListener eventListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyFilters();
            }
        };

        switchOpened.setOnCheckedChangeListener(eventListener);
        switchDeliveryService.setOnCheckedChangeListener(eventListener);
        switchPayback.setOnCheckedChangeListener(eventListener);
        switchPayPalMe.setOnCheckedChangeListener(eventListener);

        // The initial call sets panel visibility and the filter badge; with empty lists and
        // doneOneSearch still false, it hides infoTextView.
        applyFilters();
    }

    //Auf location-Button reagieren, dass direkt standort-button angewählt wird..
    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume only, ADG builds start a location search automatically, and
        // preventHideButton keeps controlsLayoutAdg visible through that automatic search.
        if (firstAppear) {
            firstAppear = false;

            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                preventHideButton=true;

                // Passing null works because locationButtonClicked never reads its view argument.
                locationButtonClicked(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed when the launch intent carries blockBack=true; otherwise normal back
        // navigation runs.
        boolean blockback = this.getIntent().getBooleanExtra("blockBack", false);
        if (!blockback) super.onBackPressed();
    }

    /**
     * Creates a row for one pharmacy, appends it to pharmaciesLinearLayout and returns it; the
     * click handler reads the pharmacy from the tapped view itself.
     */
    private SelectPharmacyView AddPharmacySelectView(PharmacyInfo pharmacyInfo){
        SelectPharmacyView returnView = new SelectPharmacyView(this);
        returnView.setPharmacyInfo(pharmacyInfo);
        final Activity activity = this;
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPharmacyView selectPharmacyView = (SelectPharmacyView) view;
                // Pharmacies flagged as test cannot be chosen; a toast is shown and nothing else
                // happens.
                if (selectPharmacyView.pharmacyInfo.test) {
                    Toast.makeText(activity, "Es tut uns leid. Während der Pilotphase ist es nicht möglich diese Apotheke auszuwählen", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(activity, PharmacyTermsActivity.class);
                    // Forwards this screen's launch extras, such as blockBack and fromMyPharmacy,
                    // so the terms screen receives the same flags.
                    intent.putExtras(activity.getIntent());

                    {
                        // The choice is handed over through the shared controller, so it has to be
                        // set before the terms activity starts.
                        Static.pharmacyController.scannedPharmacyInfo = selectPharmacyView.pharmacyInfo;

                        startActivity(intent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                }
            }
        });
        pharmaciesLinearLayout.addView(returnView);
        return returnView;
    }

    /**
     * Adds a row for a proposed city. Tapping it searches again by the city name with the city's
     * geoId and without asking for more proposals, then mirrors the name into whichever search
     * field this layout has.
     */
    private void AddCityInfoSelectView(CityInfo cityInfo)
    {
        CityInfoView returnView = new CityInfoView(this);
        returnView.setCityInfo(cityInfo);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendSearchRequest(cityInfo.city, null, null, false, cityInfo.geoId);

                if (searchView != null) searchView.setQuery(cityInfo.city, false);
                if (searchEditText != null) searchEditText.setText(cityInfo.city);
            }
        });

        pharmaciesLinearLayout.addView(returnView);
    }

    /**
     * Clears the current rows, shows "Suche...", builds and sends the request; the response
     * callback refills pharmacyList and cityList and calls applyFilters. Text wins over
     * coordinates: non-null text ignores lat/lng, and when text and either coordinate are null,
     * the request carries neither a search term nor a location. Example: sendSearchRequest(null,
     * 50.9, 6.9, true, null) sends location {latitude 50.9, longitude 6.9}, the pharmacy type and
     * withProposalList true, with no geoId.
     */
    public void sendSearchRequest(String text, Double lat, Double lng, boolean withProposalList, Integer geoId) {

        final Activity activity = this;

        // This method is also called from execLocationRequest's background thread, so all view
        // work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Definitiv eine Suchfunktion ausgelöst, daher ausblenden
                if (controlsLayoutAdg!=null) {
                    // Every search hides the ADG controls unless preventHideButton was set for
                    // this one search; the flag is reset right away so later searches hide them
                    // again.
                    if (!preventHideButton) controlsLayoutAdg.setVisibility(View.GONE);
                    preventHideButton = false;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doneOneSearch = true;
                            infoTextView.setVisibility(View.VISIBLE);
                            infoTextView.setText("Suche...");
                            // Old rows and results are dropped before sending, so earlier entries
                            // are not shown while the request is pending.
                            pharmaciesLinearLayout.removeAllViews();
                            pharmacyList.clear();

                            JSONObject jsonObject = new JSONObject();

                            if (text != null) {
                                // Surrounding whitespace is removed before sending.
                                jsonObject.put("searchString", text.trim());
                            } else if (lat != null && lng != null) {
                                JSONObject coordinatesObject = new JSONObject();
                                coordinatesObject.put("latitude", lat);
                                coordinatesObject.put("longitude", lng);
                                jsonObject.put("location", coordinatesObject);
                            }

                            // The build's pharmacy type is sent with every request, whatever the
                            // search mode.
                            jsonObject.put("pharmacyType", Static.customizeController.pharmacyType.getNumVal());
                            jsonObject.put("withProposalList", withProposalList);

                            if (geoId != null) {
                                jsonObject.put("geoId", geoId);
                            }

                            // The response is handled inside runOnUiThread because it touches
                            // views and the shared lists.
                            Static.connectionController.sendJson("getPharmaciesV2", jsonObject, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                                @Override
                                public void onCallback(final Integer errorCode, final JSONObject serverOutput) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Both lists are reset again so only this response's
                                                // data is drawn; cityList is only ever reset here.
                                                pharmacyList.clear();
                                                cityList.clear();

                                                // Only errorCode 0 with a body counts as success;
                                                // anything else replaces "Suche..." with the error
                                                // text and leaves the rows empty.
                                                if (errorCode == 0 && serverOutput != null) {
                                                    JSONArray pharmaciesJsonArray = serverOutput.optJSONArray("pharmacies");
                                                    JSONArray cityProposedList = serverOutput.optJSONArray("cityProposedList");

                                                    // When a pharmacies array is present, even an empty
                                                    // one, city proposals are not read.
                                                    if (pharmaciesJsonArray!=null) {

                                                        for (int i = 0; i < pharmaciesJsonArray.length(); i++) {
                                                            PharmacyInfo pharmacyInfo = new PharmacyInfo();
                                                            JSONObject apoJson = pharmaciesJsonArray.getJSONObject(i);
                                                            pharmacyInfo.setFromJson(apoJson);
                                                            // Pharmacies with a null, zero or negative status
                                                            // are parsed but not listed; the old-order check
                                                            // below still runs for each of them.
                                                            if (pharmacyInfo.status != null && pharmacyInfo.status > 0)
                                                                pharmacyList.add(pharmacyInfo);

                                                            // PharmacyInfo übernehmen wenn Bestellung mit gleicher ID geändert wurde
                                                            Static.orderController.checkOldOrdersPharmacyInfo(pharmacyInfo);
                                                        }
                                                    }
                                                    else {
                                                        // Nicht gefunden liefert vorschläge
                                                        if (cityProposedList!=null) {

                                                            for (int i = 0; i < cityProposedList.length(); i++) {

                                                                JSONObject cityJson = cityProposedList.getJSONObject(i);
                                                                CityInfo cityInfo = new CityInfo();
                                                                cityInfo.city = cityJson.optString("city", "");
                                                                cityInfo.state = cityJson.optString("state", null);

                                                                // optInt gives 0 when geoId is missing, so geoId is
                                                                // only assigned when the server sent a positive
                                                                // value.
                                                                Integer geo = cityJson.optInt("geoId", 0);
                                                                if (geo>0) {
                                                                    cityInfo.geoId = geo;
                                                                }

                                                                cityList.add(cityInfo);
                                                            }
                                                        }
                                                    }

                                                    // Rebuilds the visible rows from the new lists,
                                                    // which also hides "Suche..." or replaces it with
                                                    // the no-results notice.
                                                    applyFilters();
                                                }
                                                // A failed search replaces "Suche..." with a notice.
                                                else infoTextView.setText("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
                                            } catch (Exception ex) {
                                                // Parse errors are only logged, and applyFilters is
                                                // skipped for that response.
                                                ex.printStackTrace();
                                            }
                                        }
                                    });


                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the fused provider's last known location on a background thread and searches by its
     * coordinates. getLastLocation returns null when no fix is available, and that case shows a
     * toast on the UI thread instead.
     */
    public void execLocationRequest() {
        final Activity activity = this;
        AsyncTask.execute(
                new Runnable() {
                    public void run() {
                        try {
                            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            if (location != null) {
                                sendSearchRequest(null, location.getLatitude(), location.getLongitude(), true, null);
                            } else activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Positionsdaten können nicht gelesen werden", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (SecurityException ex) {
                            // Raised when location permission is missing at the moment of the
                            // call; it is only logged.
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Asks Play services whether the device settings satisfy locationRequest and branches on the
     * answer. Satisfied settings go straight to execLocationRequest. Fixable ones show the system
     * dialog, whose outcome arrives in onActivityResult under REQUEST_LOCATION. Unfixable ones
     * restore the ADG controls and show a toast.
     */
    public void requestLocation() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        final Activity activity = this;
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        execLocationRequest();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(activity, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        preventHideButton = false;
                        // Clearing the flag here lets the next search hide the controls normally,
                        // since no search ran to consume it, and the controls are shown again.
                        if (controlsLayoutAdg != null) controlsLayoutAdg.setVisibility(View.VISIBLE);

                        Toast.makeText(activity, "Positionsdaten können nicht gelesen werden", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parsed settings states are not kept; only requestCode and resultCode decide what
        // happens.
        LocationSettingsStates.fromIntent(data);
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    // All required changes were successfully made
                    case Activity.RESULT_OK:
                        execLocationRequest();
                        break;
                    case Activity.RESULT_CANCELED:
                        // A declined settings dialog is handled like unfixable settings: the flag
                        // is cleared, the controls are shown and a toast appears.
                        preventHideButton = false;
                        if (controlsLayoutAdg != null) controlsLayoutAdg.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Positionsdaten können nicht gelesen werden", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }


    /**
     * Hides the keyboard on ADG builds, then either asks for fine location permission with request
     * code 1, answered in onRequestPermissionsResult, or goes straight to the settings check.
     */
    public void locationButtonClicked(View view) {
        if (Static.customizeController.pharmacyType==PharmacyType.ADG) {
           InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
           imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            requestLocation();
        }
    }

    /**
     * Searches by the typed text after hiding the keyboard; an empty field, or a layout without
     * searchEditText, does nothing.
     */
    public void searchButtonClicked(View view){
        if (searchEditText!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

            if (searchEditText.length()>0) sendSearchRequest(searchEditText.getText().toString(), null, null, true, null);
        }
    }

    /**
     * Opens the code-scanning screen and passes on the same extras this screen received.
     */
    public void scanClicked(View view) {
        Intent intent = new Intent(this, ScanPharmacyCodeActivity.class);
        intent.putExtras(this.getIntent());
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }


    /**
     * Handles the answer to request code 1 from locationButtonClicked: a grant continues to
     * requestLocation, and a denial shows a dialog offering the app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    MainController.getAlertDialogBuilder(this)
                            .setTitle("Standort")
                            .setMessage("Ihre Standortdaten dürfen nicht benutzt werden. Sie müssen dies zulassen oder in den Android Einstellungen (Berechtigungen > Standort) freigeben.")
                            .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Posted through the activity held in Static.actualActivity,
                                    // while the intent is built with this activity's package name
                                    // and started from this activity.
                                    Static.actualActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Opens the system app-details page for this package,
                                            // where the location permission can be changed.
                                            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null));
                                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(localIntent);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Jetzt nicht", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and in onRestart pairs with the disconnect in onStop, so the client is
        // connected while the screen is started.
        googleApiClient.connect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection only logs; location work starts solely from locationButtonClicked or
        // onResume.
        Log.i(TAG, "Location services connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Location services suspended. Please reconnect.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed " + connectionResult.getErrorMessage());
    }

    /**
     * Recomputes the filter badge, switches between the filter panel and the search/result panels,
     * and rebuilds the rows from pharmacyList and cityList. A pharmacy is shown only if it passes
     * every checked switch, while cities are always added unfiltered. Example: with Opened and
     * Payback checked, the badge shows 2, and a pharmacy that is open but has payback 0 is
     * skipped.
     */
    public void applyFilters() {
        // Filteranzahl
        int filterCount = 0;
        if (switchOpened.isChecked()) filterCount++;
        if (switchDeliveryService.isChecked()) filterCount++;
        if (switchPayback.isChecked()) filterCount++;
        if (switchPayPalMe.isChecked()) filterCount++;

        textViewFilterCount.setVisibility(filterCount>0 ? View.VISIBLE : View.GONE);
        textViewFilterCount.setText(String.valueOf(filterCount));


        if (showFilters) {
            searchLinearLayout.setVisibility(View.GONE);
            pharmaciesLinearLayout.setVisibility(View.GONE);
            filtersLinearLayout.setVisibility(View.VISIBLE);
            closeFilterImageView.setVisibility(View.VISIBLE);
        }
        else {
            searchLinearLayout.setVisibility(View.VISIBLE);
            pharmaciesLinearLayout.setVisibility(View.VISIBLE);
            filtersLinearLayout.setVisibility(View.GONE);
            closeFilterImageView.setVisibility(View.GONE);
        }

        // Rows are rebuilt from scratch on every call, so filters can be toggled repeatedly
        // without duplicating entries.
        pharmaciesLinearLayout.removeAllViews();


        int count = 0;

        for(PharmacyInfo pharmacyInfo : pharmacyList) {
            boolean show = true;

            // Openfilter
            if (switchOpened.isChecked()) {
               // An isOpen() result below 1 counts as closed.
               if (pharmacyInfo.isOpen()<1) show = false;
            }

            // DeliveryService
            if (switchDeliveryService.isChecked()) {
                if (pharmacyInfo.deliveryService!=true) show = false;
            }

            // Payback
            if (switchPayback.isChecked()) {
                // Only a payback value of exactly 1 passes.
                if (pharmacyInfo.payback != 1) show = false;
            }

            // PayPal.me
            if (switchPayPalMe.isChecked()) {
                if (pharmacyInfo.paypalMe!=true) show = false;
            }

            if (show) {
                count++;
                AddPharmacySelectView(pharmacyInfo);
            }
        }

        // City proposals are appended after the pharmacy rows and ignore the switches.
        for(CityInfo cityInfo : cityList) {
            AddCityInfoSelectView(cityInfo);
        }

        // The notice appears only after a search, outside the filter panel, with no pharmacy shown
        // and no city proposal; in every other case the text, including "Suche...", is hidden.
        if (count==0 && cityList.size()==0 && !showFilters && doneOneSearch) {
            infoTextView.setText("Keine Apotheken gefunden");
            infoTextView.setVisibility(View.VISIBLE);
        }
        else infoTextView.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard only when an input is accepting text and the focused view has a window
     * token, then flips showFilters and redraws through applyFilters.
     */
    public void toggleFilterClicked(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText() && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }

        showFilters = !showFilters;
        applyFilters();
    }
}

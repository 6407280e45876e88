/*
 * Lists the branches of the current pharmacy and lets the user switch to one. A GoogleApiClient
 * for location services is connected in onStart and onRestart and disconnected in onStop. On the
 * first resume the activity asks for fine location permission or goes straight to requestLocation,
 * which checks the location settings and may show the system dialog. execLocationRequest reads the
 * last known location on a background thread and retries when there is none. With a location it
 * loads nearby branches into the shared order controller, and the list is then redrawn. Tapping a
 * branch loads its full info: with a stored consent it becomes the current pharmacy and the screen
 * closes, otherwise the terms screen opens.
 */
package com.rentetor.apozept.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyBranchesCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.PharmacyInfoView;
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

public class SelectBranchActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    final String TAG = "SELECTBRANCH";

    /**
     * Created once in onCreate; location settings checks and last-location reads go through it.
     */
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;

    LinearLayout scrollViewLayout;

    /**
     * Request code handed to startResolutionForResult for the location settings dialog, matched in
     * onActivityResult.
     */
    final int REQUEST_LOCATION_BRANCH = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_branch);

        scrollViewLayout = findViewById(R.id.scrollViewLayout);

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // High accuracy, a 10 s interval and a 1 s fastest interval; here this request is only
        // used to build the settings check in requestLocation.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(1 * 1000);
    }

    /**
     * Makes the permission request and location lookup happen on the first resume only; later
     * resumes just redraw the list.
     */
    boolean firstCall = true;
    @Override
    protected void onResume(){
        super.onResume();

        // Redrawing on every resume refreshes the check marks from the current pharmacy, for
        // example after returning from another screen.
        setScrollView();

        if (firstCall) {
            firstCall = false;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                requestLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If permission is denied, nothing happens and the stored branch list stays as
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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




    private void setScrollView() {
        // The list is rebuilt from scratch from orderController.pharmacyBranches each time.
        scrollViewLayout.removeAllViews();

        PharmacyInfo []pharmacyInfos = Static.orderController.pharmacyBranches;
        for (int i =0; i< pharmacyInfos.length; i++ ) {
            // Row style and opening-times color come from the shared customize controller.
            PharmacyInfoView pharmacyInfoView = new PharmacyInfoView(this, Static.customizeController.branchSelectLayout, Static.customizeController.branchSelectOpeningTimesColor);
            pharmacyInfoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            pharmacyInfoView.changeButton.setVisibility(View.GONE);
            pharmacyInfoView.setPharmacyInfo(pharmacyInfos[i], null, true, true, false);
            pharmacyInfoView.showTitle(false);

            // Every row after the first gets a white top line.
            if (i != 0) {
                if (pharmacyInfoView.topLineView != null) {
                    pharmacyInfoView.topLineView.setBackgroundColor(Color.WHITE);
                }
            }

            if (pharmacyInfoView.markImageView != null) {
                pharmacyInfoView.markImageView.setVisibility(View.VISIBLE);

                // The check mark goes on the branch whose id equals the current pharmacy's id; the
                // other rows get an empty mark.
                if (pharmacyInfos[i].pharmacyId.equals(Static.orderController.actualPharmacyInfo.pharmacyId)) {
                    pharmacyInfoView.markImageView.setImageResource(R.drawable.ic_checked_mark);
                } else {
                    pharmacyInfoView.markImageView.setImageResource(R.drawable.ic_unchecked_mark);
                }
            }



            scrollViewLayout.addView(pharmacyInfoView);



            SelectBranchActivity activity = this;

            pharmacyInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is the row, whose pharmacyInfo gives the id to load.
                    PharmacyInfoView pharmacyInfoView = (PharmacyInfoView) view;

                    // The wait view is closed in the callback whatever the load returns.
                    showWaitView();





                    Static.pharmacyController.loadPharmacyInfo(pharmacyInfoView.pharmacyInfo.pharmacyId, new PharmacyControllerLoadedPharmacyInfoCallback() {
                        @Override
                        public void onCallback(PharmacyInfo pharmacyInfo) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeWaitView();

                                    // A failed load (null) only closes the wait view.
                                    if (pharmacyInfo != null) {
                                        boolean openTermsWindow = true;

                                        // A stored consent for this pharmacy id lets the switch
                                        // happen without showing the terms again.
                                        if (Static.profileController.pharmacyConsents.get(pharmacyInfo.pharmacyId) != null) {
                                            Static.orderController.actualPharmacyInfo = pharmacyInfo;

                                            openTermsWindow = false;

                                            // Returns to the previous screen with the new pharmacy
                                            // already set as current.
                                            activity.onBackPressed();
                                        }

                                        if (openTermsWindow) {
                                            Intent pharmacyTermsActivity = new Intent(activity, PharmacyTermsActivity.class);
                                            pharmacyTermsActivity.putExtra("fromOrderProcess", true);

                                            // The terms screen receives the loaded info through
                                            // this shared field rather than through the intent.
                                            Static.pharmacyController.scannedPharmacyInfo = pharmacyInfo;
                                            startActivity(pharmacyTermsActivity);

                                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                        }
                                    }
                                }
                            });
                        }
                    });









                }
            });
        }
    }

    /**
     * Counts retries after a missing location across every call to execLocationRequest; it is
     * never reset, so at most five retries happen in the activity's lifetime.
     */
    int locationCalled = 0;

    public void execLocationRequest() {
        SelectBranchActivity activity = this;

        // getLastLocation runs on a background thread, and the results are posted back to the UI
        // thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (location != null) {
                        // Branches are looked up for the current pharmacy near the device's
                        // latitude and longitude.
                        Static.pharmacyController.loadPharmacyBranches(
                                Static.orderController.actualPharmacyInfo.pharmacyId,
                                location.getLatitude(),
                                location.getLongitude(),
                                new PharmacyControllerLoadedPharmacyBranchesCallback() {
                                    @Override
                                    public void onCallback(PharmacyInfo[] pharmacyInfos) {
                                        // A failed load (null) keeps the list shown.
                                        if (pharmacyInfos == null) {
                                            return;
                                        }
                                        // The shared branch list is replaced before the redraw,
                                        // since setScrollView reads it from there.
                                        Static.orderController.pharmacyBranches = pharmacyInfos;

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setScrollView();
                                            }
                                        });
                                    }
                                });
                    } else {
                        // With no last location yet, the next attempt is scheduled one second
                        // later; for example, after five misses in a row no further attempt is
                        // made.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler is created on the UI thread, so the delayed retry
                                // runs there and starts a new background read.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (locationCalled < 5) {
                                            locationCalled += 1;

                                            execLocationRequest();
                                        }
                                    }
                                }, 1000);
                            }
                        });
                    }
                } catch(SecurityException | IllegalStateException e) {
                    // IllegalStateException: a retry ran after onStop had disconnected the client.
                    e.printStackTrace();
                }
            }
        });
    }

    public void requestLocation() {
        // The settings check uses the high-accuracy request built in onCreate.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SelectBranchActivity activity = this;

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates state = locationSettingsResult.getLocationSettingsStates();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can
                        // initialize location requests here.
                        execLocationRequest();
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(activity, REQUEST_LOCATION_BRANCH);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user turned location on in the settings dialog, so the branches can be looked up now.
        if (requestCode == REQUEST_LOCATION_BRANCH && resultCode == RESULT_OK) {
            execLocationRequest();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection events are only logged; nothing here reacts to them.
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
}

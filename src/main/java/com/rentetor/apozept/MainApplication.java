/*
 * Sets up crash reporting with ACRA and, when the customization enables it, Adjust tracking, and
 * parses the deep-link query strings that MainActivity passes in. analyseUrlString splits the
 * string into key-value pairs, fetches the pharmacy for pid, and then either opens the terms
 * screen for a new pharmacy or jumps into a new order. In parallel it registers an external user
 * id. Screens are reached through Static.actualActivity, falling back to Static.mainActivity.
 */
package com.rentetor.apozept;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;
import org.json.JSONObject;

/**
 * Crash reports are sent by HTTP POST with basic authentication, after a dialog whose text comes
 * from acra_title.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraHttpSender(uri = "https://services.example/api/extern/bugReport",
                httpMethod = HttpSender.Method.POST,
                basicAuthLogin = "pharmacyFinder",
                basicAuthPassword = "BUG_REPORT_PASSWORD")
@AcraDialog(resText = R.string.acra_title)
public class MainApplication extends Application {

    @Override
    protected void attachBaseContext(Context base)
    {
        // ACRA is initialised in attachBaseContext, which runs before onCreate, so crashes during
        // the rest of startup are reported too.
        super.attachBaseContext(base);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    // receiving Intents from DeepLinks are processed here!
    public void analyseUrlString(String deepLinkString){

        // Only pid is required. The other values start as empty strings, which later code treats
        // as absent.
        String pid = null;
        String kid = "";                // optional
        String cs = "";                 // optional (0 or 1)
        String externUserId = "";       // optional
        String externPharmacyId = "";   // optional

        // split by '&'
        String[] keyValuePairs = deepLinkString.split("&");
        for(int i=0;i < keyValuePairs.length; i++){
            String[] keyValue = keyValuePairs[i].split("=");
            if(keyValue.length == 2){
                // we have a key and a value
                if(keyValue[0].equals("pid")){
                    pid = keyValue[1];
                } else if(keyValue[0].equals("kid")){
                    kid = keyValue[1];
                } else if(keyValue[0].equals("exuid")){
                    externUserId = keyValue[1];
                } else if(keyValue[0].equals("expid")){
                    externPharmacyId = keyValue[1];
                } else if(keyValue[0].equals("cs")){
                    cs = keyValue[1];
                }
            }
        }

        if(pid != null){

            // A wait view is shown on the current activity, if there is one, and closed when the
            // pharmacy lookup answers.
            if(Static.actualActivity != null)
                Static.actualActivity.showWaitView();

            // Final copies so the anonymous callback can read them.
            final String _cs = cs;
            final String _kid = kid;

            Static.connectionController.getPharmacyInfo(pid, new CCPharmacyInfoCallback() {
                @Override
                public void onCallback(final Integer resultCode, final PharmacyInfo tempPharmacyInfo) {

                    if(Static.actualActivity != null)
                        Static.actualActivity.closeWaitView();

                    // cs equal to 1 asks for a jump into the new order flow.
                    boolean switchToPharmacies = false;
                    if(_cs.equals("1"))
                        switchToPharmacies = true;

                    // Only result code 0 is acted on; any other code just closes the wait view.
                    if(resultCode == 0){

                        // An inactive pharmacy (active equal to 0) opens no screen, while a null
                        // active counts as active. With cs=1 the new order flow can still open
                        // further down.
                        if(tempPharmacyInfo.active != null && tempPharmacyInfo.active == 0){

                        } else {

                            // A pharmacy that is already the current or the last one opens no
                            // terms screen. Only a different pharmacy is stored in
                            // scannedPharmacyInfo and sent to the terms screen.
                            if(Static.orderController.actualPharmacyInfo != null && Static.orderController.actualPharmacyInfo.pharmacyId.equals(tempPharmacyInfo.pharmacyId)){

                            } else if(Static.orderController.lastPharmacy != null && Static.orderController.lastPharmacy.pharmacyId.equals(tempPharmacyInfo.pharmacyId)){

                            } else {
                                Static.pharmacyController.scannedPharmacyInfo = tempPharmacyInfo;

                                // none is set before MainActivity's first resume; MainActivity passed the link on
                                Activity activity = Static.actualActivity != null ? Static.actualActivity : Static.mainActivity;
                                Intent intent = new Intent(activity, PharmacyTermsActivity.class);
                                intent.putExtra("fromMyPharmacy", false);
                                intent.putExtra("kid", _kid);
                                // The terms screen takes over the cs request through
                                // jumpToNewOrder, so the direct jump below is cancelled.
                                switchToPharmacies = false;

                                if (_cs.equals("1")) {
                                    intent.putExtra("jumpToNewOrder", true);
                                }

                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);

                            }
                        }

                        // The direct jump happens only when MainActivity is the current activity.
                        if(switchToPharmacies && Static.actualActivity instanceof MainActivity){
                            ((MainActivity) Static.actualActivity).newOrderTapped(null);
                        }
                    }
                }
            });

            // The external ids are registered only when both are non-empty. The request goes out
            // right away, without waiting for the pharmacy lookup, and its response is ignored.
            if(externPharmacyId != null && externUserId != null && externPharmacyId.length() > 0 && externUserId.length() > 0){
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("externUserId", externUserId);
                    jsonObject.put("externPharmacyId", externPharmacyId);
                    jsonObject.put("publicId", pid);

                    Static.connectionController.sendJson("registrateExternUserId", jsonObject, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                        @Override
                        public void onCallback(Integer resultCode, JSONObject response) {

                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();
                }
            }




        }

    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Adjust is set up only for customizations that enable it.
        if(Static.customizeController.useAdjust) {
            // required for adjust tracking
            String appToken = "ADJUST_APP_TOKEN";
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(this, appToken, environment);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {

                }
            });

            Adjust.onCreate(config);

            // forward activity resume/pause to adjust
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

            // send the adjust event
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            // The event is tracked on every Application.onCreate, that is, once per process start.
            Adjust.trackEvent(adjustEvent);
        }

    }

    /**
     * Only resume and pause are forwarded to Adjust; the other lifecycle callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated (Activity activity, Bundle savedInstanceState){
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}

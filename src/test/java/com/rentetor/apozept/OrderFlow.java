/*
 * Drives a new user through the app's real screens to a sent text order, for tests that need one.
 * Each step waits with Screens.until for the expected activity, then clicks its view or calls its
 * click handler with a null view. choosePharmacy has to run first, because it resets the app
 * process and the stub server. sendTextOrder then starts from the home screen choosePharmacy
 * returns.
 */
package com.rentetor.apozept;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rentetor.apozept.Activities.DeliveryServiceOrderActivity;
import com.rentetor.apozept.Activities.DownloadDocumentActivity;
import com.rentetor.apozept.Activities.EnterTextActivity;
import com.rentetor.apozept.Activities.LindaInformationStartupActivity;
import com.rentetor.apozept.Activities.ManuelCodeEntryActivity;
import com.rentetor.apozept.Activities.NewOrderActivity;
import com.rentetor.apozept.Activities.NewOrderConfirmActivity;
import com.rentetor.apozept.Activities.NewOrderOverviewActivity;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Activities.ScanPharmacyCodeActivity;
import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Activities.SetProfileActivity;
import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.robolectric.RuntimeEnvironment;

/** Gets a new user to a sent text order through the app's own screens. */
class OrderFlow {

    /**
     * A new user opens the app, skips to the tutorial's last page, enters the pharmacy's code
     * (LND101), accepts its terms, gives a name and declines LINDA's news: the home screen.
     */
    static MainActivity choosePharmacy() throws Exception {
        // Restarting the app process before the stub server clears the state of any earlier test.
        AppProcess.restart();
        StubServerProcess.start();
        Context app = RuntimeEnvironment.getApplication();
        Screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screens.until(TutorialActivityLinda.class).findViewById(R.id.point8ImageView).performClick();
        Screens.until(TutorialActivityLinda.class).onClicked(null);
        Screens.until(SelectPharmacyActivity.class).scanClicked(null);
        Screens.until(ScanPharmacyCodeActivity.class).enterManuel(null);
        EditText code = Screens.until(ManuelCodeEntryActivity.class).findViewById(R.id.editText);
        code.setText("LND101");
        // The DONE editor action submits the code as the keyboard would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        PharmacyTermsActivity terms = Screens.until(PharmacyTermsActivity.class);
        // Each document opens in its own screen; accepting it returns to the terms screen for the
        // next one.
        terms.findViewById(R.id.termsOfUseButton).performClick();
        Screens.until(DownloadDocumentActivity.class).acceptClicked(null);
        Screens.until(PharmacyTermsActivity.class).findViewById(R.id.agreementButton).performClick();
        Screens.until(DownloadDocumentActivity.class).acceptClicked(null);
        Screens.until(PharmacyTermsActivity.class).findViewById(R.id.continueButton).performClick();
        SetProfileActivity profile = Screens.until(SetProfileActivity.class);
        ((EditText) profile.findViewById(R.id.userNameEditText)).setText("Erika Muster");
        profile.loginClicked(null);
        Screens.until(LindaInformationStartupActivity.class).declineClicked(null);
        return Screens.until(MainActivity.class);
    }

    /** Sends a text order from the home screen; returns the open orders screen it lands on. */
    static OpenOrdersActivity sendTextOrder(MainActivity main, String text) throws Exception {
        main.newOrderTapped(null);
        Screens.until(NewOrderActivity.class).enterTextClicked(null);
        EnterTextActivity enter = Screens.until(EnterTextActivity.class);
        ((EditText) enter.findViewById(R.id.editText)).setText(text);
        enter.saveClicked(null);
        Screens.until(NewOrderOverviewActivity.class).continueClicked(null);
        Screens.until(NewOrderConfirmActivity.class);
        // After one step the delivery question may or may not be on top, so the flow answers "no"
        // only when it is shown.
        Screens.step();
        if (Screens.top() instanceof DeliveryServiceOrderActivity) ((DeliveryServiceOrderActivity) Screens.top()).noClicked(null);
        // Continuing from the confirm screen sends the order and leads to the open orders list.
        Screens.until(NewOrderConfirmActivity.class).continueButtonClicked(null);
        return Screens.until(OpenOrdersActivity.class);
    }
}

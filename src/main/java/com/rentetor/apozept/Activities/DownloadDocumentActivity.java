/*
 * Loads a document picked by the "type" extra into a WebView. The type also sets the header title
 * and the base link, both taken from Static.customizeController. For every type except appInfo,
 * the link gets the pharmacy type's number and an optional pharmacy id. With "needAgreement",
 * accept and decline controls appear that record 1 or -1 in the pharmacy controller's
 * scanned-agreement or terms-of-use field and then go back. If the page itself fails to load, an
 * error page linking the URL replaces it, and a tap on that link opens the URL in an external
 * browser.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.StandardHeader;

public class DownloadDocumentActivity extends BaseActivity {

    WebView webView;
    String type;
    StandardHeader header;
    LinearLayout controlsLayout;
    /**
     * Set once the main frame fails to load; nothing on this screen clears it again.
     */
    boolean wasError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_document);
        webView = findViewById(R.id.webView);
        // The page opens at 150 percent scale, and the user can zoom with the built-in controls.
        webView.setInitialScale(150);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        header = findViewById(R.id.header);
        controlsLayout = findViewById(R.id.controlsLayout);
        type = getIntent().getStringExtra("type");
        // A pharmacyId of 0 means none was passed, and no pharmacyId parameter is added then.
        int pharmacyId = getIntent().getIntExtra("pharmacyId", 0);
        boolean needAgreement = getIntent().getBooleanExtra("needAgreement", false);

        // The "type" extra must be present, since each equals call runs on it. A type not in this
        // chain keeps the header's own title and an empty base link.
        String link = "";
        if (type.equals("agreement")) {
            header.setTitle(getResources().getString(R.string.agreementTitle));
            link = Static.customizeController.agreementBaseLink;
        } else if (type.equals("privacy")) {
            header.setTitle(getResources().getString(R.string.privacyTitle));
            link = Static.customizeController.privacyBaseLink;
        } else if (type.equals("termsOfUse")) {
            header.setTitle(getResources().getString(R.string.termsOfUseTitle));
            link = Static.customizeController.termsOfUseBaseLink;
        } else if (type.equals("imprint")) {
            header.setTitle(getResources().getString(R.string.imprintTitle));
            link = Static.customizeController.imprintBaseLink;
        } else if (type.equals("appInfo")) {
            header.setTitle(getResources().getString(R.string.appInfoTitle));
            link = Static.customizeController.appInfoBaseLink;
        }

        if (needAgreement) {
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            controlsLayout.setVisibility(View.GONE);
        }

        if (!type.equals("appInfo")) {
            // Parameters are appended with '&'. For privacy with pharmacyId 42, the link gains
            // "&mid=" plus the type's number and then "&pharmacyId=42".
            link += "&mid=" + Static.customizeController.pharmacyType.getNumVal();
            if (pharmacyId != 0) {
                link += "&pharmacyId=" + pharmacyId;
            }
        }

        // Final copies let the anonymous WebViewClient use the URL both in the error page and to
        // recognise a tap on its link.
        final String finalUrl = link;
        final DownloadDocumentActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         // Only the document itself failing shows the error page;
                                         // a missing image or script of it does not.
                                         if (!request.isForMainFrame()) {
                                             return;
                                         }
                                         activity.wasError = true;
                                         // Replaces the failed page with a short HTML message
                                         // whose link is the URL that failed.
                                         activity.webView.loadData("Die Seite kann nicht geladen werden. Sie finden sie unter <p><a href=\"" + finalUrl + "\">" + finalUrl + "</a>", "text/html", "utf-8");
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // after a load error, the link on the error page opens in an external browser
                                         if (activity.wasError) {
                                             // Only the failing URL is handed to an external
                                             // browser. Returning true stops the WebView from
                                             // loading it, or anything else, once an error has
                                             // occurred.
                                             if (url.equals(finalUrl)) {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                                 startActivity(intent);
                                             }
                                             return true;
                                         }
                                         // Before any error, false lets the WebView follow links
                                         // itself.
                                         return false;
                                     }
                                 });
        webView.loadUrl(link);
    }

    /**
     * Records -1 for the agreement or the terms of use; for any other type it only goes back.
     */
    public void declineClicked(View myView) {
        if (type.equals("agreement")) {
            Static.pharmacyController.scannedPharmacyAgreementAccepted = -1;
        } else if (type.equals("termsOfUse")) {
            Static.pharmacyController.scannedPharmacyTermsOfUseAccepted = -1;
        }
        onBackPressed();
    }

    /**
     * Records 1 for the agreement or the terms of use; for any other type it only goes back.
     */
    public void acceptClicked(View myView) {
        if (type.equals("agreement")) {
            Static.pharmacyController.scannedPharmacyAgreementAccepted = 1;
        } else if (type.equals("termsOfUse")) {
            Static.pharmacyController.scannedPharmacyTermsOfUseAccepted = 1;
        }
        onBackPressed();
    }
}

/*
 * Compares the installed app version, parsed once as a double, with the server's current and
 * minimum versions. It opens UpdateActivity as required or optional. The optional prompt is
 * limited to one per calendar day through an in-memory date, and that date resets with each new
 * controller.
 */
package com.rentetor.apozept.Controllers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import com.rentetor.apozept.Activities.UpdateActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import java.util.Date;

public class UpdateController {
public double ownVersion = 0.;
Date lastUpdateShownDate = null;

public UpdateController(AppCompatActivity activity) {
    //Get own version
    try {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        String version = pInfo.versionName;
        //Remove extended version information from version like "2.1.4-ee0123"
        if (version.indexOf("-") > 0) {
            version = version.substring(0, version.indexOf("-"));
        }
        ownVersion = Double.valueOf(version);
    } catch (Exception e) {
        e.printStackTrace();
    }
}

public void showUpdateWindow(boolean isUpdateNecessary, AppCompatActivity activity) {
    Intent intent = new Intent(activity, UpdateActivity.class);
    intent.putExtra("necessary", isUpdateNecessary);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
}

public void checkVersion(double currentVersion, double neededVersion, AppCompatActivity activity) {
    // The required check comes first, so a version below the minimum never gets the optional
    // prompt. E.g. own 2.0, needed 1.5, current 2.1 gives the optional window.
    if (ownVersion < neededVersion) {
        //Show not optional Update Window
        showUpdateWindow(true, activity);
    } else if (ownVersion < currentVersion) {
        //Show optional Update Window
        if (lastUpdateShownDate == null || !DateUtils.isToday(lastUpdateShownDate.getTime())) {
            lastUpdateShownDate = new Date();
            showUpdateWindow(false, activity);
        }
    }
}

public void callUpdateLink(AppCompatActivity activity) {
    //First try to open google play app
    try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opening the market: URI throws when no app handles it, which makes the code fall back to
        // the web store page.
        intent.setData(Uri.parse("market://details?id=" + Static.customizeController.updateId));
        activity.startActivity(intent);
    } catch (Exception e) {
        //Try to open google play webpage
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + Static.customizeController.updateId));
        activity.startActivity(intent);
    }
}
}

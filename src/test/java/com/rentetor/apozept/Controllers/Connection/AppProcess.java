package com.rentetor.apozept.Controllers.Connection;

import android.os.AsyncTask;

import com.rentetor.apozept.ComponentCallbacksController;
import com.rentetor.apozept.Controllers.Customize.CustomizeController;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Download.DownloadController;
import com.rentetor.apozept.Controllers.Order.OrderController;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyController;
import com.rentetor.apozept.Controllers.PomController;
import com.rentetor.apozept.Controllers.Profile.ProfileController;
import com.rentetor.apozept.EPrescription.EPrescriptionController;
import com.rentetor.apozept.HelperClasses.CachedDownloader;
import com.rentetor.apozept.Security.SecurityController;
import com.rentetor.apozept.Static;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app keeps its state in Static, which outlives a test in Robolectric's shared sandbox. This
 * ends the app's "process" the way Android would: the socket closes and Static starts anew, as
 * when the class loads; the app's files stay.
 */
public class AppProcess {

    public static boolean loggedIn() {
        return Static.connectionController.jsonSocket.loggedIn;
    }

    public static void restart() throws InterruptedException {
        // ACRA, set up by each test's application, ends the JVM on an uncaught exception: here it
        // is printed instead, as a plain JVM does.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
        // What the ending process handed to AsyncTask's one serial executor (downloads, socket
        // writes) finishes first, as it would before the process ends. Run later, a download's
        // callback meets the new Static's null actualActivity and throws while CachedDownloader
        // holds its only permit; its catch then waits for that permit for ever, and the executor,
        // which every later test shares, sends nothing again.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        // The disconnect and keep-alive timers would otherwise act on a later test's connection.
        Static.stopDisconnectTimer();
        if (Static.connectionController.keepAliveTimer != null) {
            Static.connectionController.keepAliveTimer.cancel();
        }
        Static.connectionController.selfCalledDisconnect = true;
        Static.connectionController.jsonSocket.disconnect(false);
        Static.mainController = null;
        Static.actualActivity = null;
        Static.mainActivity = null;
        Static.actualChatActivity = null;
        Static.actualOpenOrdersActivity = null;
        Static.connectionController = new ConnectionController();
        Static.securityController = new SecurityController();
        Static.orderController = new OrderController();
        Static.designController = new DesignController();
        Static.pharmacyController = new PharmacyController();
        Static.profileController = new ProfileController();
        Static.componentCallbacksController = new ComponentCallbacksController();
        Static.customizeController = new CustomizeController();
        Static.updateController = null;
        Static.cachedDownloader = new CachedDownloader();
        Static.ePrescriptionController = new EPrescriptionController();
        Static.downloadController = new DownloadController();
        Static.pomController = new PomController();
        Static.showOfflineView = false;
        Static.showNotificationView = false;
    }
}

/*
 * Keeps one JsonSocket connection to the server alive and speaks its JSON command protocol for the
 * rest of the app. The socket reports back through onConnected and onDisconnected. A successful
 * connect starts the keep-alive timer and then either logs in with stored credentials or registers
 * with the device's public key. A failed connect retries after a second, and a dropped connection
 * reconnects unless disconnect() asked for it. loginToken and userAccountId must be filled by
 * loadLoginData before connect(), or a returning user is registered anew instead of logged in.
 * Outgoing messages are handed to AsyncTask.execute, replies come back through callbacks, and
 * incoming "notification" commands go to the listener registered in the constructor.
 */
package com.rentetor.apozept.Controllers.Connection;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.rentetor.apozept.Activities.NewOrderConfirmActivity;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderMessage;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.Controllers.Profile.PharmacyConsentCallback;
import com.rentetor.apozept.DateUtils;
import com.rentetor.apozept.JsonSocket.ConnectionState;
import com.rentetor.apozept.JsonSocket.JsonRequest;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocket;
import com.rentetor.apozept.JsonSocket.JsonSocketDelegate;
import com.rentetor.apozept.JsonSocket.JsonSocketIncomingCommand;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.models.ProductInfo;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The socket calls onConnected and onDisconnected on this object, because the constructor sets it
 * as the delegate.
 */
public class ConnectionController implements JsonSocketDelegate {

    private static final String TAG = "ConnectionController";

    // constants
    private static final String userDataFileName = "user.dat";

    // data
    public String loginToken, userAccountId;

    /**
     * Set only by disconnect() and cleared in onDisconnected, so it suppresses the automatic
     * reconnect for exactly one disconnection.
     */
    public boolean selfCalledDisconnect = false;

    // objects
    JsonSocket jsonSocket;
    /**
     * Created on a successful connect, and cancelled and set to null on disconnect, so keep-alive
     * tasks do not pile up across connections.
     */
    Timer keepAliveTimer;

    /**
     * The delegate and the command listener are wired here, before any connect(), so the first
     * socket events already reach this object.
     */
    public ConnectionController() {
        jsonSocket = new JsonSocket();
        jsonSocket.server = "chat-server.example";
        jsonSocket.port = 3001;
        jsonSocket.delegate = this;

        // The listener only posts the real work to the UI thread and then acknowledges at once, so
        // the acknowledgement may be sent before the notification is processed.
        jsonSocket.registerIncomingCommand("notification", new JsonSocketIncomingCommand() {
            @Override
            public void onIncomingCommand(final JsonRequest request, final JSONObject json) {
                try {
                    // because of ui changes call it from ui thread
                    Static.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            JSONObject notification = json.optJSONObject("notification");
                            if (notification != null) {
                                // A missing orderId becomes -1. Only notifications whose id maps
                                // to an order in ordersById are processed; the rest are dropped,
                                // but they are still acknowledged.
                                int orderId = notification.optInt("orderId", -1);

                                final OrderData orderData = Static.orderController.ordersById.get(orderId);
                                if (orderData != null) {

                                    // An order can be known by id yet be absent from the visible
                                    // list; it is re-added and the list re-sorted before the
                                    // message is attached.
                                    if (!Static.orderController.orders.contains(orderData)) {
                                        Static.orderController.addOrder(orderData.orderId, orderData);
                                        Static.orderController.sortOrders();
                                    }

                                    OrderMessage orderMessage = new OrderMessage();
                                    orderMessage.isNew = true;
                                    // isNew is set before decrypting, and the order's own
                                    // aesChatKey is used to decrypt the message.
                                    orderMessage.setFromServerJsonAndDecrypt(notification, orderData.aesChatKey);
                                    // Attach the message, let the controller react to the change,
                                    // then persist, so the saved state includes the new message.
                                    Static.orderController.addMessageToOrder(orderData, orderMessage, false);
                                    Static.orderController.processOrderChanged(orderData);
                                    Static.orderController.saveOrders();

                                    // if no chat activity currently active showNotification
                                    if (Static.actualChatActivity == null || Static.actualChatActivity.orderData != orderData) {
                                        // Message types other than TEXT and ORDERSTATUS produce no
                                        // notification.
                                        switch (orderMessage.type) {
                                            case TEXT:
                                                Static.showNotification(orderData.pharmacyInfo.name, orderMessage.message, orderId);
                                                break;
                                            case ORDERSTATUS:
                                                // When the order state's number is 1 and the confirm
                                                // screen is in front, that screen is told through
                                                // orderSent. The system notification below is shown
                                                // in that case as well.
                                                if (orderMessage.orderState.getNumVal() == 1 && Static.actualActivity instanceof NewOrderConfirmActivity) {
                                                    // order received
                                                    Static.actualActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ((NewOrderConfirmActivity) Static.actualActivity).orderSent(orderData);
                                                        }
                                                    });
                                                }
                                                Static.showNotification(orderData.pharmacyInfo.name, orderMessage.orderState.getDescription(), orderId);
                                                break;
                                        }
                                    }

                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // send just ok anyway
                Static.connectionController.sendResponse(request, 0, null);
            }
        });
    }

    /**
     * Reads the encrypted user file. If the file is absent, nothing changes. If a key is missing,
     * getString throws after any earlier field was already set, and the exception is only printed.
     */
    public void loadLoginData() {
        try {
            JSONObject loginData = FileController.loadEncryptedJson(userDataFileName);
            if (loginData != null) {
                loginToken = loginData.getString("loginToken");
                userAccountId = loginData.getString("userAccountId");
                if (userAccountId != null) {
                    // Tags later crash reports with the account id.
                    ACRA.getErrorReporter().putCustomData("userAccountId", userAccountId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // helpers
    public void connect() {
        // Each call runs the socket's loop on a fresh thread; connectIfNotConnected adds a guard
        // so this happens only when the socket is offline.
        new Thread(jsonSocket).start();
    }

    public void connectIfNotConnected() {
        // Any state other than OFFLINE leaves the socket alone.
        if (jsonSocket.connectionState == ConnectionState.OFFLINE) {
            connect();
        }
    }

    public void disconnect() {
        // Acts only when CONNECTED. The flag is set before the asynchronous disconnect so that
        // onDisconnected sees it and skips the reconnect.
        if (jsonSocket.connectionState == ConnectionState.CONNECTED) {
            selfCalledDisconnect = true;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    jsonSocket.disconnect(false);
                }
            });
        }
    }

    /**
     * AsyncTask.execute runs on AsyncTask's shared serial executor. The caller returns at once,
     * and sends and responses go out one at a time in the order they were submitted.
     */
    public void sendResponse(final JsonRequest request, final int errorNumber, final JSONObject data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                jsonSocket.sendResponse(request, errorNumber, data);
            }
        });
    }

    /**
     * login and registrate use CONNECTED, because a successful login is what sets loggedIn; later
     * commands use LOGGEDIN.
     */
    public void sendJson(final String command, final JSONObject data, final JsonRequestSendMode sendMode, final String clientTransactionId, final JsonSocketResponseCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                jsonSocket.sendJson(command, data, sendMode, clientTransactionId, callback);
            }
        });
    }

    public void sendJson(final String command, final JSONObject data, final JsonRequestSendMode sendMode, final JsonSocketResponseCallback callback) {
        // A null clientTransactionId is passed when the caller has none.
        sendJson(command, data, sendMode, null, callback);
    }

    // login / registrate
    public void login() {

        // If building the payload throws, nothing is sent and no retry happens until the next
        // connect.
        try {

            JSONObject loginData = new JSONObject();

            loginData.put("loginToken", loginToken);
            // The server receives the numeric pharmacy type, the app's own version, and a fixed
            // featureVersion of 1.
            loginData.put("pharmacyType", Static.customizeController.pharmacyType.getNumVal());
            loginData.put("os", "android");
            loginData.put("version", Static.updateController.ownVersion);
            loginData.put("featureVersion", 1);

            sendJson("login", loginData, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {

                    if (errorCode == 0) {
                        // successfully logged in
                        jsonSocket.loggedIn = true;
                        jsonSocket.sendOpenToSendRequests();

                        String date = data.optString("serverTime");
                        if (date != null) {
                            Date srvDate = DateUtils.parseIso8601DateTime(date);
                            Date nowDate = new Date();

                            // The offset is server time minus device time in milliseconds. For
                            // example, a server at 12:00:05 and a device at 12:00:00 give +5000,
                            // so a positive value means the device clock is behind.
                            Static.mainController.timeDiffToServer = srvDate.getTime() - nowDate.getTime();
                        }

                        // get order overview
                        Static.orderController.getOrderOverview();

                        try {
                            final JSONObject tokenData = new JSONObject();
                            // The push token is re-sent on every successful login. Errors while
                            // building the request are printed, and the reply's error code is only
                            // logged.
                            final String token = FirebaseInstanceId.getInstance().getToken();
                            tokenData.put("deviceToken", token);
                            sendJson("saveGoogleNotificationToken", tokenData, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                                @Override
                                public void onCallback(Integer errorCode, JSONObject data) {
                                    Log.d(TAG, "SetToken errorCode: " + errorCode);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // check app version
                        JSONObject appVersions = data.optJSONObject("appVersions");
                        if (appVersions != null) {
                            JSONObject androidVersions = appVersions.optJSONObject("android");
                            if (androidVersions != null) {
                                // Missing version values default to 0 before they are handed to
                                // checkVersion.
                                double currentVersion = androidVersions.optDouble("current", 0);
                                double leastVersion = androidVersions.optDouble("least", 0);
                                Static.updateController.checkVersion(currentVersion, leastVersion, Static.mainActivity);
                            }
                        }

                        // load consents if necessary
                        if (Static.profileController.loadConsentsOnceFromServer) {
                            Static.profileController.getConsents(new PharmacyConsentCallback() {
                                @Override
                                public void onCallback(Integer errorCode) {
                                    // sucess
                                    if (errorCode == 0) {
                                        Static.profileController.loadConsentsOnceFromServer = false;
                                        Static.profileController.saveOwnProfile();
                                    }
                                }
                            });
                        }

                        // get pharmacy information
                        PharmacyInfo lastPharmacy = Static.orderController.lastPharmacy;
                        if (lastPharmacy != null) {

                            if (lastPharmacy.pharmacyId != null) {
                                ACRA.getErrorReporter().putCustomData("pharmacyId", "" + lastPharmacy.pharmacyId);
                            }

                            // The stored pharmacy is compared with the freshly loaded one. The
                            // fresh one then replaces it, is saved, and is pushed into older
                            // orders. A null result leaves everything as it was.
                            Static.pharmacyController.loadPharmacyInfo(lastPharmacy.pharmacyId, new PharmacyControllerLoadedPharmacyInfoCallback(){
                                @Override
                                public void onCallback(PharmacyInfo loadedPharmacy) {
                                    if (loadedPharmacy != null) {
                                        Static.mainController.checkPharmacyChanges(lastPharmacy, loadedPharmacy);
                                        // save pharmacy
                                        Static.orderController.lastPharmacy = loadedPharmacy;
                                        Static.orderController.saveOrders();
                                        // update stale orders
                                        Static.orderController.checkOldOrdersPharmacyInfo(loadedPharmacy);
                                    }
                                }
                            });
                        }

                        // get pom data
                        Static.pomController.getPomData();
                    } else {
                        // disconnect after 1 second
                        java.util.Timer t = new java.util.Timer();
                        t.schedule(
                                new java.util.TimerTask() {
                                    @Override
                                    public void run() {
                                        jsonSocket.disconnect(true);
                                    }
                                }, 1000);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the public key, the device's ANDROID_ID and the pharmacy type. On a non-zero error, or
     * if building the request fails, nothing further happens and no callback is made.
     */
    public void registerWithPublicKey(String encodedPublicKey) {
        try {
            final ConnectionController controller = this;
            JSONObject data = new JSONObject();
            data.put("publicKey", encodedPublicKey);
            data.put("deviceId", Settings.Secure.getString(Static.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("pharmacyType", Static.customizeController.pharmacyType.getNumVal());

            sendJson("registrate", data, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {
                    try {
                        if (errorCode == 0) {
                            // write login data to file
                            controller.loginToken = data.getString("loginToken");
                            controller.userAccountId = data.getString("userAccountId");
                            if (controller.userAccountId != null) {
                                ACRA.getErrorReporter().putCustomData("userAccountId", controller.userAccountId);
                            }

                            JSONObject loginDataToSave = new JSONObject();
                            loginDataToSave.put("loginToken", controller.loginToken);
                            loginDataToSave.put("userAccountId", controller.userAccountId);
                            // Persisting the new credentials lets loadLoginData find them next
                            // time, so onConnected logs in rather than registering again.
                            FileController.saveEncryptedJson(userDataFileName, loginDataToSave);

                            // login after registration automatically
                            login();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // commands (basic)
    public void getPharmacyPublicKey(Integer pharmacyId, final CCPharmacyPublicKeyCallback callback) {
        // On a non-zero error, a missing key, or a failure to build the request, the callback gets
        // null and false. isApozept defaults to false when the reply lacks it.
        try {
            JSONObject data = new JSONObject();
            data.put("pharmacyId", pharmacyId);

            sendJson("getPharmacyPublicKey", data, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {
                    String publicKey = null;
                    boolean isApozept = false;

                    try {
                        if (errorCode == 0) {
                            publicKey = data.getString("publicKey");
                            isApozept = data.optBoolean("isApozept", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        callback.onCallback(publicKey, isApozept);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCallback(null, false);
        }

    }

    /**
     * On error 0, missing text fields come back as empty strings, and a missing "menge" becomes 0.
     * price, currency and availability stay null unless "additionalPharmacyInfo" is present.
     */
    public void getProductData(final String pznOrEan, Integer pharmacyId, final CCProductDataCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("value", pznOrEan);
            // Without a pharmacyId the key is left out of the request.
            if (pharmacyId != null) {
                data.put("pharmacyId", pharmacyId);
            }
            sendJson("findProduct", data, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {

                    String name = null, ean = null, pzn = null, currency = null, unit = null;
                    ArrayList<String> pictureUrls = new ArrayList<>();
                    Double price = null;
                    Integer availability = null, quantity = null;

                    try {
                        if (errorCode == 0) {
                            pzn = data.optString("pzn");
                            name = data.optString("name");
                            ean = data.optString("ean");
                            quantity = data.optInt("menge");
                            unit = data.optString("einheit");

                            JSONArray pictureUrlsData = data.optJSONArray("pictureUrl");
                            if (pictureUrlsData != null) {
                                for (int i = 0; i < pictureUrlsData.length(); i++) {
                                    pictureUrls.add(pictureUrlsData.optString(i));
                                }
                            }

                            JSONObject pharmacyInfoData = data.optJSONObject("additionalPharmacyInfo");
                            if (pharmacyInfoData != null) {
                                // optDouble yields NaN, not null, when "price" is absent inside
                                // "additionalPharmacyInfo"; a missing "availability" becomes 0.
                                price = pharmacyInfoData.optDouble("price");
                                currency = pharmacyInfoData.optString("currency", null);
                                availability = pharmacyInfoData.optInt("availability");
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The server's error code is passed through even when parsing threw, so a
                        // 0 can arrive with only the fields parsed before the exception.
                        callback.onCallback(errorCode, pzn, name, pictureUrls, availability, price, currency, ean, quantity, unit);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure while building the request reports -1; in that case pictureUrls is
            // null rather than an empty list.
            callback.onCallback(-1, null, null, null, null, null, null, null, null, null);
        }
    }

    public void searchProducts(String search, Integer pharmacyId, final CCProductSearchCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("value", search);
            if (pharmacyId != null) {
                data.put("pharmacyId", pharmacyId);
            }
            sendJson("searchProducts", data, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {
                    Log.d("output", String.valueOf(data));
                    ArrayList<ProductInfo> products = new ArrayList<>();

                    try {
                        if (errorCode == 0) {
                            // A reply with error 0 but no "products" array throws and ends in the
                            // catch below.
                            JSONArray productsArray = data.getJSONArray("products");
                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject productObject = productsArray.getJSONObject(i);
                                ProductInfo productInfo = new ProductInfo();
                                // name is required: a product without it throws and the whole
                                // result is reported as error -1; the other fields default to "".
                                productInfo.name = productObject.getString("name");
                                productInfo.ean = productObject.optString("ean", "");
                                productInfo.pzn = productObject.optString("pzn", "");
                                // quantity is kept as a string here, unlike getProductData, which
                                // reads it as an Integer.
                                productInfo.quantity = productObject.optString("quantity", "");
                                productInfo.unit = productObject.optString("unit", "");

                                productInfo.pictureUrls = new ArrayList<>();
                                JSONArray pictureUrl = productObject.optJSONArray("pictureUrl");

                                if (pictureUrl != null) {
                                    for (int j = 0; j < pictureUrl.length(); j++) {
                                        productInfo.pictureUrls.add(pictureUrl.getString(j));
                                    }
                                }

                                products.add(productInfo);
                            }
                            // getInt throws if "responseId" is missing, so a success without it is
                            // reported through the catch as -1.
                            callback.onCallback(errorCode, products, data.getInt("responseId"));
                        } else {
                            // An error answers with no products; without a reply there is no
                            // responseId, and searchId is 0.
                            callback.onCallback(errorCode, products, data != null ? data.optInt("responseId") : 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // optInt yields 0 when "responseId" is absent.
                        callback.onCallback(-1, new ArrayList<ProductInfo>(), data.optInt("responseId"));
                    }
                }

            });
        } catch (Exception e) {
            // A failure here only prints the stack trace; the callback is not called.
            e.printStackTrace();
        }
    }

    /**
     * Uses CONNECTED mode, so it can run before login. A missing "pharmacy" object or a parse
     * error turns into -1 with null info.
     */
    public void getPharmacyInfo(String idf, final CCPharmacyInfoCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("idf", idf);
            sendJson("getPharmacyInfo", data, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorCode, JSONObject data) {

                    PharmacyInfo pharmacyInfo = null;

                    try {
                        if (errorCode == 0) {
                            pharmacyInfo = new PharmacyInfo();
                            pharmacyInfo.setFromJson(data.getJSONObject("pharmacy"));
                        }
                    } catch (Exception e) {
                        errorCode = -1;
                        e.printStackTrace();
                    } finally {
                        callback.onCallback(errorCode, pharmacyInfo);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCallback(-1, null);
        }
    }

    // keep alive is sent periodically while connected
    public void sendKeepAlive() {
        // Sent with no data in CONNECTED mode, and the reply is ignored.
        sendJson("keepAlive", null, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
            @Override
            public void onCallback(Integer errorCode, JSONObject data) {
                // nothing happens here
            }
        });
    }


    // jsonSocket delegates
    @Override
    public void onConnected(JsonSocket jsonSocket, Boolean wasConnected) {
        Log.d(TAG, "onConnected " + wasConnected);

        // The true branch starts the session; the false branch marks the app offline and retries.
        if (wasConnected) {

            // The first keep-alive goes out 20 s after connecting, then every 55 s: at 20 s, 75 s,
            // 130 s and so on.
            if (keepAliveTimer == null) {
                keepAliveTimer = new Timer();
            }
            keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       Static.connectionController.sendKeepAlive();
                                                   }
                                               }
                            , 20000       // initial delay
                    ,
                    55000);  // subsequent rate

            // remove offline mode in every case
            Static.showOfflineView = false;
            if (Static.actualActivity != null) {
                Static.actualActivity.removeOfflineView();
            }

            // Both the token and the account id must be non-null to log in. A token without an
            // account id, for example, leads to a fresh registration.
            try {
                // we have a token and an account id, just login with those credentials
                if (loginToken != null && userAccountId != null) {
                    login();
                } else { // we don't have a login token and account id, register
                    registerWithPublicKey(Static.securityController.getOwnRSAKey().base64EncodedPublicKey());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            // show offline view
            Static.showOfflineView = true;
            if (Static.actualActivity != null) {
                Static.actualActivity.showOfflineViewIfNecessary();
            }
            // reconnect after 1 second
            final java.util.Timer t = new java.util.Timer();
            // Each failed attempt schedules one new attempt a second later, so retries continue
            // about once a second while the server cannot be reached.
            t.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // Ends this one-shot timer's thread; each retry makes its own.
                            t.cancel();
                            connect();
                        }
                    }, 1000);
        }
    }

    @Override
    public void onDisconnected(JsonSocket jsonSocket) {
        Log.d(TAG, "onDisconnected ");

        Static.showOfflineView = true;

        // Stops the keep-alive sends, and the reference is cleared so the next connect creates a
        // new timer.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        keepAliveTimer = null;

        if (Static.actualActivity != null) {
            Static.actualActivity.showOfflineViewIfNecessary();
        }

        // An unrequested drop reconnects at once with no delay. Resetting the flag afterwards
        // makes the next unrequested drop reconnect again.
        if (!selfCalledDisconnect) {
            connect();
        }
        selfCalledDisconnect = false;
    }

}
